package com.ixteza.example;

import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xagent.XPlatformCallback;
import com.ixteza.xengine.XEngine;
import com.ixteza.xlog.XLog;

import java.io.File;

/**
 * An example host that plays the platform's part: RunAgent LOGICSHEET INPUT... [NAME=FILE...].
 * Each NAME=FILE is registered as a service agent running the logicsheet FILE. The agent runs
 * every INPUT in turn within one session and prints each return document. Settings: the system
 * properties xengine.log (the log level) and xengine.db.NAME (the JDBC URL of connection NAME).
 */
public final class RunAgent {

    private RunAgent() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: RunAgent LOGICSHEET INPUT... [NAME=SERVICE_LOGICSHEET...]");
            System.exit(2);
        }
        XPlatformCallback platform = new XPlatformCallback(new XLog(System.getProperty("xengine.log")));
        for (int i = 1; i < args.length; i++) {
            int split = args[i].indexOf('=');
            if (split > 0) {
                String name = args[i].substring(0, split);
                platform.registerService(name, start(args[i].substring(split + 1), name, platform));
            }
        }
        XEngine agent = start(args[0], null, platform);
        int request = 0;
        for (int i = 1; i < args.length; i++) {
            if (args[i].indexOf('=') <= 0) {
                XDocument result = new XDocument();
                agent.execute(new RequestIdentification(String.valueOf(++request), "session-1"),
                    new XDocument(new File(args[i])), result, "run");
                System.out.println(result.getDocument() == null ? "(no return document)"
                    : DOMUtils.getSerializer().serialize(result.getDocument()));
            }
        }
        agent.freeEngine();
    }

    /** An agent named after its logicsheet file unless a name is given, at home in its folder. */
    private static XEngine start(String logicsheet, String name, XPlatformCallback platform) {
        File file = new File(logicsheet).getAbsoluteFile();
        String agentName = name != null ? name : file.getName().replaceFirst("\\.[^.]*$", "");
        XEngine engine = new XEngine();
        engine.init(new XDocument(file),
            new XAgentCallback(agentName, file.getParent(), platform));
        return engine;
    }
}
