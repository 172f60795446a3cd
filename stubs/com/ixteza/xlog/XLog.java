// Stand-in for the ixteza platform: the log. Prints one line a message to standard error at or
// above one level (internal, debug, info, warning, error, fatal); at debug and below it also
// prints the developer's rule and agent messages.
package com.ixteza.xlog;

import java.util.Arrays;
import java.util.List;

public class XLog {

    private static final List LEVELS =
        Arrays.asList("internal", "debug", "info", "warning", "error", "fatal");

    private final int level;

    public XLog(String level) {
        int index = LEVELS.indexOf(level);
        this.level = index < 0 ? LEVELS.indexOf("warning") : index;
    }

    public boolean isInternal(String agentId) {
        return enabled("internal");
    }

    public boolean isDebug(String agentId) {
        return enabled("debug");
    }

    public boolean isInfo(String agentId) {
        return enabled("info");
    }

    public boolean isWarning(String agentId) {
        return enabled("warning");
    }

    public boolean isError(String agentId) {
        return enabled("error");
    }

    public boolean isFatal(String agentId) {
        return enabled("fatal");
    }

    /**
     * Each detail is a {{name, value}} array, an exception, an XDocument or a request id. A
     * {{name, value}} array given alone arrives as the details themselves.
     */
    public void internal(String agentId, String key, Object... details) {
        log("internal", agentId, key, details);
    }

    public void debug(String agentId, String key, Object... details) {
        log("debug", agentId, key, details);
    }

    public void info(String agentId, String key, Object... details) {
        log("info", agentId, key, details);
    }

    public void warning(String agentId, String key, Object... details) {
        log("warning", agentId, key, details);
    }

    public void error(String agentId, String key, Object... details) {
        log("error", agentId, key, details);
    }

    public void fatal(String agentId, String key, Object... details) {
        log("fatal", agentId, key, details);
    }

    public boolean doRuleCheck(String agentId, String ruleId) {
        return isDebug(agentId);
    }

    public boolean doRuleMessage(String agentId, String ruleId) {
        return isDebug(agentId);
    }

    public boolean doRuleResultMessage(String agentId, String ruleId, String resultId) {
        return isDebug(agentId);
    }

    public boolean doAgentMessage(String agentId) {
        return isDebug(agentId);
    }

    public void logRuleCheck(String agentId, String ruleId, String clauseId, String[][] values,
        Object requestId) {
        print("rule", agentId, "check " + ruleId + "/" + clauseId, new Object[] {values, requestId});
    }

    public void logRuleMessage(String agentId, String ruleId, Object document, String label,
        Object requestId) {
        print("rule", agentId, "message " + ruleId + " " + label, new Object[] {document, requestId});
    }

    public void logRuleResultMessage(String agentId, String ruleId, String resultId,
        Object document, String label, Object requestId) {
        print("rule", agentId, "result " + ruleId + "/" + resultId + " " + label,
            new Object[] {document, requestId});
    }

    public void logAgentMessage(String agentId, Object document, String direction,
        Object requestId) {
        print("agent", agentId, direction, new Object[] {document, requestId});
    }

    private boolean enabled(String name) {
        return LEVELS.indexOf(name) >= level;
    }

    private void log(String name, String agentId, String key, Object[] details) {
        if (enabled(name)) {
            print(name, agentId, key, details);
        }
    }

    private void print(String name, String agentId, String key, Object[] details) {
        StringBuilder line = new StringBuilder("[" + name + "] " + agentId + " " + key);
        for (Object detail : details) {
            if (detail instanceof String[]) {
                detail = new String[][] {(String[]) detail};
            }
            if (detail instanceof String[][]) {
                for (String[] pair : (String[][]) detail) {
                    line.append(" ").append(pair[0]).append("=").append(pair[1]);
                }
            } else if (detail != null) {
                line.append(" | ").append(detail);
            }
        }
        System.err.println(line.toString().replaceAll("\\s*[\\r\\n]+\\s*", " "));
    }
}
