package com.ixteza.xengine.core;

/**
 * Exception thrown when incorrect parameters are passed in a rule or clause,
 * for example when Objects of the wrong type are found in the expression.
 *
 */
public class IncorrectParameterException extends Exception {

    // Empty constructor
    public IncorrectParameterException() {
        super();
    }

    // Constructor taking a string as the description for the exception
    public IncorrectParameterException(String e) {
        // Read.setParams passes the type or XPath error text through here.
        super(e);
    }
}
