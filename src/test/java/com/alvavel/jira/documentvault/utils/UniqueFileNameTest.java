package com.alvavel.jira.documentvault.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The zip's entry names: a clash gets ".1", a clash with a numbered name counts on. */
class UniqueFileNameTest {
    @Test
    void clashingNamesAreNumbered() {
        AttachmentZipFileCreator.UniqueFileNameGenerator names = new AttachmentZipFileCreator.UniqueFileNameGenerator();
        assertEquals("a.txt", names.getUniqueFileName("a.txt"));
        assertEquals("a.txt.1", names.getUniqueFileName("a.txt"));
        assertEquals("a.txt.2", names.getUniqueFileName("a.txt"));
        assertEquals("a.txt.3", names.getUniqueFileName("a.txt.1"));
        assertEquals("b.txt", names.getUniqueFileName("b.txt"));
    }
}
