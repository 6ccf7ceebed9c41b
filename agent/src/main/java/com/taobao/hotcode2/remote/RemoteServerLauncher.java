package com.taobao.hotcode2.remote;

import com.taobao.hotcode2.config.AutoRemoteUtil;
import com.taobao.hotcode2.util.RemoteHelper;

import java.lang.reflect.Method;

/**
 * The agent jar's Main-Class: the remote file server. {@code <root> [port]} (port 9999 by
 * default) serves the mappings of {@code <root>/workspace.xml}, or of the console that writes it;
 * {@code <root> mapping... <port>} is the older form that serves the mappings found under
 * {@code <root>} and prints a sample workspace.xml.
 */
public class RemoteServerLauncher {

    public static void main(String[] args) throws Exception {
        // More than two arguments is the older form: root, mappings and port.
        if (args.length > 2) {
            HotCode2RemoteServer.start(args);
            return;
        }
        Method autoconfig = null;
        try {
            // antx and its classes are in the jar's lib/ jars, loaded by a class loader of their own
            autoconfig = Class.forName("com.taobao.hotcode2.antx.AutoConfigExecution", true,
                    AutoRemoteUtil.AUTO_REMOTE_CLASSLOADER).getMethod("doAutoConfig",
                    String[].class, String[].class, String.class);
        } catch (Throwable e) {
            // without antx the server runs without autoconfig
            System.out.println("autoconfig is off: " + e);
            // This tells later code that autoconfig is off, and the server still starts.
            System.setProperty("hotcode.remoteAutoconfig", "false");
        }
        // autoconfig is null here when the lookup failed.
        RemoteHelper.start(args, autoconfig);
    }
}
