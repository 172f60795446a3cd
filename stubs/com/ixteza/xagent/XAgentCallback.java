// Stand-in for the ixteza platform: what the platform tells an agent of itself, and the way to the
// platform's services.
package com.ixteza.xagent;

public class XAgentCallback {

    private final String name;

    private final String home;

    private final XPlatformCallback platform;

    public XAgentCallback(String name, String home, XPlatformCallback platform) {
        this.name = name;
        this.home = home;
        this.platform = platform;
    }

    public String getXAgentName() {
        return name;
    }

    public String getXAgentHome() {
        return home;
    }

    public XPlatformCallback getXPlatformCallback() {
        return platform;
    }
}
