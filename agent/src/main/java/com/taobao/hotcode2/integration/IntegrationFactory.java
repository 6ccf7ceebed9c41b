/*
 * Holds the single Integration the agent uses, created at class initialization by reflectively
 * instantiating DefaultIntegration. If that fails for any reason, the error is logged and a no-op
 * implementation takes its place, so getInstance never returns null once initialization completes.
 */
package com.taobao.hotcode2.integration;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.transformer.BytecodeTransformer;

import java.net.URL;
import java.util.Enumeration;

/**
 * {@link Integration} 工厂.
 *
 *
 */
public class IntegrationFactory {

    private static final String INTEGRATION_IMPLEMENT_NAME = "com.taobao.hotcode2.integration.DefaultIntegration";

    private static Integration INSTANCE;

    static {
        try {
            // Class.forName resolves the name through the loader that defined IntegrationFactory,
            // and the cast requires the class to implement Integration. A missing class, a failing
            // constructor and a failed cast all end in the catch below.
            INSTANCE = (Integration) Class.forName(INTEGRATION_IMPLEMENT_NAME)
                .newInstance();
        } catch (Throwable e) {
            HotCodeSDKLogger.getLogger().error(
                "failed to create " + INTEGRATION_IMPLEMENT_NAME + " instance : " + e.getMessage(), e);
        }

        if (INSTANCE == null) {
            // 啥都不操作, 忽略掉与第三方库的集成
            INSTANCE = new Integration() {
                public void addBytecodeTransformer(BytecodeTransformer bytecodeTransformer,
                                                   ClassLoader classLoader, String... targetClassNames) {
                }

                public void addBytecodeTransformer(BytecodeTransformer bytecodeTransformer,
                                                   ClassLoader targetClassLoader) {
                }

                public void addBytecodeTransformer(BytecodeTransformer bytecodeTransformer,
                                                   String... targetClassNames) {
                }

                public Class<?> loadClassFromWorkspace(ClassLoader classLoader, String className) {
                    return null;
                }

                public Resource findMappedResource(Resource resource, String name, ClassLoader classLoader) {
                    return null;
                }

                public Enumeration<URL> findMappedResources(Enumeration<URL> resources, String name, ClassLoader classLoader) {
                    return null;
                }

                public boolean isContainerStarted() {
                    return false;
                }
            };
        }
    }

    public static Integration getInstance() {
        return INSTANCE;
    }

}
