// Stand-in for JBoss AS's class of this name, only the members the agent patches or tests call.
package org.jboss.system.server;

public class ServerImpl {
    public void doStart() {
    }
}
