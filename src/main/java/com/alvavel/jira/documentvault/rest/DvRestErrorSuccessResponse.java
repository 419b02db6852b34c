/*
 * Generic outcome carrier for REST calls that return no data. The flag and message are set either
 * through the constructors or later through setError. Both the message constructor and setError
 * also force wasSuccessful to false.
 */
package com.alvavel.jira.documentvault.rest;

/**
 * Used by REST classes to return a generic error or success message
 *
 */
public class DvRestErrorSuccessResponse {
    public boolean wasSuccessful;
    public String errorMessage;
    public Integer httpStatus;

    public DvRestErrorSuccessResponse() {
    }
    public DvRestErrorSuccessResponse(boolean wasSuccessful) {
        this.wasSuccessful = wasSuccessful;
    }
    public DvRestErrorSuccessResponse(String errorMessage) {
        this.errorMessage = errorMessage;
        this.wasSuccessful = false;
    }

    /**
     * Turns an existing response into a failure after construction, overwriting any earlier
     * message.
     */
    public void setError(String errorMessage) {
        this.errorMessage = errorMessage;
        this.wasSuccessful = false;
    }
}
