// Stand-in for the ixteza platform: identifies one request, the session it belongs to and the
// thread that serves it.
package com.ixteza.utils;

public class RequestIdentification {

    private final String requestId;

    private final String sessionId;

    private final String threadId;

    public RequestIdentification(String requestId, String sessionId) {
        this(requestId, sessionId, null);
    }

    private RequestIdentification(String requestId, String sessionId, String threadId) {
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.threadId = threadId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public RequestIdentification cloneWithThreadId(String newThreadId) {
        return new RequestIdentification(requestId, sessionId, newThreadId);
    }

    public String toString() {
        return "request " + requestId + ", session " + sessionId
            + (threadId == null ? "" : ", thread " + threadId);
    }
}
