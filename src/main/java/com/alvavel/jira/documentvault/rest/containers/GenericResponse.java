/*
 * JSON body for the comment endpoints, which leave checkSuccessful false and errorMessage null.
 */
package com.alvavel.jira.documentvault.rest.containers;

public class GenericResponse {
  
  public boolean checkSuccessful;
  public String errorMessage;
  
}
