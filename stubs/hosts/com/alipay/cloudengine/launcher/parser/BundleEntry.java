// Stand-in for CloudEngine's class of this name, only the members the agent patches or tests call.
package com.alipay.cloudengine.launcher.parser;

public class BundleEntry {
    public java.net.URI getURI() {
        return null;
    }
}
