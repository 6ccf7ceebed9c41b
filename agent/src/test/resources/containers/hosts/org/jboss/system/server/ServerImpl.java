package org.jboss.system.server;

public class ServerImpl {
    public void doStart() {
    }
}
