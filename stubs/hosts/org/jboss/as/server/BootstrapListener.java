// Stand-in for JBoss AS's class of this name, only the members the agent patches or tests call.
package org.jboss.as.server;

public class BootstrapListener {
    private final long startTime = System.currentTimeMillis();

    public void finish() {
    }
}
