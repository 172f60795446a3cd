// Stand-in for the ixteza platform: the plug-in contract that the platform loads an engine by.
package com.ixteza.engine;

import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

public interface Engine {

    void init(XDocument logicsheet, XAgentCallback callback);

    void execute(RequestIdentification requestId, XDocument incomingMessage,
        XDocument returnMessage, String action);

    void freeEngine();
}
