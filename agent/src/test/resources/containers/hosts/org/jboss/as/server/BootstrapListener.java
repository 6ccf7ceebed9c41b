package org.jboss.as.server;

public class BootstrapListener {
    private final long startTime = System.currentTimeMillis();

    public void finish() {
    }
}
