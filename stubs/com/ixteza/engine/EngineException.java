// Stand-in for the ixteza platform: the unchecked exception an engine reports failures with.
package com.ixteza.engine;

public class EngineException extends RuntimeException {

    public EngineException() {
        super();
    }

    public EngineException(String msg) {
        super(msg);
    }

    public EngineException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }

    public EngineException(Throwable rootCause) {
        super(rootCause);
    }
}
