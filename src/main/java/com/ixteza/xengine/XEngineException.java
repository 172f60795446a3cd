package com.ixteza.xengine;

import com.ixteza.engine.EngineException;

/**
 * An XEngineException is an EngineException thrown when an error occurs in an xEngines or
 * in processing a request.
 *
 **/
public class XEngineException extends EngineException {

	/**
	 * Constructs a new instance of XEngineException.
	 */ 
	public XEngineException() {
		super();
	}

	/**
	 * Constructs a new instance of XEngineException with the given message.
	 */ 
	public XEngineException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a new instance of XEngineException with the given message and root cause.
	 */ 
	public XEngineException(String msg,Throwable rootCause) {
		// Keeps the root cause so the underlying failure stays visible in traces.
		super(msg,rootCause);
	}

	/**
	 * Constructs a new instance of XEngineException with the given root cause.
	 */ 
	public XEngineException(Throwable rootCause) {
		// XEngine.init uses this form to wrap a RulesParserException.
		super(rootCause);
	}

}
