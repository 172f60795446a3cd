package com.ixteza.xengine.parser;

import org.apache.commons.lang.exception.NestableException;

/**
 * Exception thrown when an error occurs while trying to parse
 * an XML file.
 */
public class RulesParserException extends NestableException {

    /**
     * Every constructor only delegates, so NestableException keeps any cause for nested reporting.
     */
    public RulesParserException() {
        super();
    }

    public RulesParserException(String msg) {
        super(msg);
    }

    public RulesParserException(String msg, Throwable t) {
        super(msg, t);
    }

    public RulesParserException(Throwable t) {
        super(t);
    }
}
