package com.taobao.hotcode2;

import com.taobao.hotcode2.adapter.jdk.reflect.JdkReflectPatcher;
import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.config.impl.RemoteResourceInitHelper;
import com.taobao.hotcode2.integration.DefaultIntegration;
import com.taobao.hotcode2.integration.HotCodeGlobalBytecodeTransfromFactory;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.plugin.PluginManager;
import com.taobao.hotcode2.reloader.ClassRedefiner;
import com.taobao.hotcode2.reloader.ReloadTransformer;
import com.taobao.hotcode2.util.HotCodeEnv;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * The agent's start (the jar's Premain-Class): reads the configuration, mirrors a remote
 * workspace, starts the enabled plug-ins, registers the built-in transformers, patches JDK
 * reflection where it can, and hands every class that an application loader loads to the
 * transformers and then to the reload transform.
 */
public class HotCodeAgent {

    private static final ReloadTransformer RELOAD_TRANSFORMER = new ReloadTransformer();

    public static void premain(String args, Instrumentation inst) {
        // The instrumentation is stored first because later steps, such as
        // JdkReflectPatcher.patch, redefine classes through ClassRedefiner.
        ClassRedefiner.setInstrumentation(inst);
        // Called for its side effect, so the configuration is created before any later step reads
        // it.
        ConfigurationFactory.getInstance();
        if (System.getProperty("hotcode.remote") != null) {
            RemoteResourceInitHelper.rsyncRemoteResource();
        }
        PluginManager.startPlugins(inst);
        HotCodeEnv.asyncPrintHotCodeInfo();
        HotCodeGlobalBytecodeTransfromFactory.processHotCodeGlobalBytecodeTransforms();
        JdkReflectPatcher.patch();
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                // classes of the boot loader are left alone
                if (loader == null || className == null) {
                    return null;
                }
                String name = className.replace('/', '.');
                // A null result means no integration changed the class, and the original bytes go
                // on to the reload transform.
                byte[] transformed = DefaultIntegration.applyTransformers(loader, name, classfileBuffer);
                try {
                    // The reload transform works on the output of the other transformers, so their
                    // changes are part of what becomes reloadable.
                    byte[] reloadable = RELOAD_TRANSFORMER.transform(loader, name,
                            transformed != null ? transformed : classfileBuffer);
                    // Null from both steps tells the JVM to keep the class file unchanged.
                    return reloadable != null ? reloadable : transformed;
                } catch (Throwable e) {
                    HotCodeSDKLogger.getLogger().error(Tag.RLD_CLS, "Failed to make " + name + " reloadable", e);
                    return transformed;
                }
            }
        });
    }
}
