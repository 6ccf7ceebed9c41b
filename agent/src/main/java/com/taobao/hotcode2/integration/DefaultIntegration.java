/*
 * Runs registered bytecode transformers over a class's bytes, and loads classes and resources
 * through workspace mappings. Transformers sit at three levels: one table shared by all class
 * loaders and keyed by class name, and per class loader a list applied to every class plus lists
 * keyed by class name. The per-loader tables live in that loader's ClassLoaderContext under a
 * fixed key. applyTransformers chains the levels in that order, each transformer seeing the bytes
 * left by the one before, and dumps and returns the final bytes only if at least one transformer
 * succeeded. Class and resource lookups are delegated to the configuration singleton.
 */
package com.taobao.hotcode2.integration;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.integration.transforms.ClassLoaderBytecodeTransformers;
import com.taobao.hotcode2.integration.transforms.HotCodeGlobalBytecodeTransformers;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.impl.DummyResource;
import com.taobao.hotcode2.res.impl.URLResource;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.transformer.BytecodeTransformer;
import com.taobao.hotcode2.util.ClassDumper;
import com.taobao.hotcode2.util.ClassLoaderUtil;
import com.taobao.hotcode2.util.HotCodeEnv;

import java.io.File;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DefaultIntegration implements Integration {

    /**
     * Key under which each loader's ClassLoaderBytecodeTransformers is stored in its
     * ClassLoaderContext.
     */
    private static final String BYTECODE_TRANSFORMERS_KEY = "bytecodeTransformers";

    /**
     * hotcode global transforms
     */
    private static final HotCodeGlobalBytecodeTransformers hotcodeGlobalTransforms = new HotCodeGlobalBytecodeTransformers();

    /**
     * Holds only AllPermission and is given to the protection domain of every class defined from a
     * workspace class file, so those classes get all permissions.
     */
    public static final PermissionCollection PERMISSION_COLLECTION;

    static {
        AllPermission all = new AllPermission();
        PERMISSION_COLLECTION = all.newPermissionCollection();
        PERMISSION_COLLECTION.add(all);
    }

    /**
     * Returns the transformed bytes, or null when no transformer returned non-empty output.
     * Example: the shared transformer returns null, the first loader-wide one throws, and the
     * class-specific one returns 100 bytes; result ends with those 100 bytes and one recorded
     * name, and they are dumped and returned.
     */
    public static byte[] applyTransformers(ClassLoader targetClassLoader, String targetClass, byte[] bytecodes) {

        ClassLoaderBytecodeTransformers classLoaderBytecodeTransformers = getTransformers(targetClassLoader);

        // Mutable holder passed through all three stages, so each transformer receives the latest
        // bytes.
        TransformResult result = new TransformResult(bytecodes);

        // apply hotcode global transformer
        applyTransformer(targetClassLoader, targetClass, result,
                         hotcodeGlobalTransforms.getTransformer(targetClass));
        // apply global transformers
        applyTransformers(targetClassLoader, targetClass, result,
                          classLoaderBytecodeTransformers.getGlobalTransformers());

        // apply class transformers
        applyTransformers(targetClassLoader, targetClass, result,
                          classLoaderBytecodeTransformers.getTransformers(targetClass));

        // For the dump the dotted class name becomes slashed, e.g. a.b.C becomes a/b/C.
        if (result.isTransformed()) {
            // save transformed class if needed
            ClassDumper.dump(targetClass.replace('.', '/'), result.bytecodes, targetClassLoader);
            return result.bytecodes;
        }
        return null;
    }

    private static void applyTransformers(ClassLoader targetClassLoader, String targetClass,
                                          TransformResult result,
                                          List<BytecodeTransformer> bytecodeTransformers) {
        if (bytecodeTransformers == null || bytecodeTransformers.isEmpty()) {
            return;
        }

        for (BytecodeTransformer bytecodeTransformer : bytecodeTransformers) {
            applyTransformer(targetClassLoader, targetClass, result, bytecodeTransformer);
        }
    }

    /**
     * Failures never propagate: a null or empty return, or any Throwable, is logged and leaves
     * result as it was, so later transformers still run on the previous bytes.
     */
    private static void applyTransformer(ClassLoader targetClassLoader, String targetClass,
                                         TransformResult result, BytecodeTransformer bytecodeTransformer) {
        if (null == bytecodeTransformer) {
            return;
        }
        try {
            byte[] transformed = bytecodeTransformer.transform(targetClassLoader, targetClass,
                                                               result.bytecodes);
            if (null != transformed && transformed.length > 0) {
                HotCodeSDKLogger.getLogger().info(Tag.BCD_TRS,
                                                "Success to transform for class: " + targetClass
                                                        + " with transformer: "
                                                        + bytecodeTransformer + " under classLoader: "
                                                        + targetClassLoader);
                // Only a non-empty result replaces the bytes and records the transformer's class
                // name, which is what makes isTransformed true.
                result.bytecodes = transformed;
                result.addTransformName(bytecodeTransformer.getClass().getName());
            } else {
                HotCodeSDKLogger.getLogger().info(Tag.BCD_TRS,
                                                "Failed to transform(result is null) for class: "
                                                        + targetClass + " with transformer: "
                                                        + bytecodeTransformer + " under classLoader: "
                                                        + targetClassLoader);
            }
        } catch (Throwable e) {
            HotCodeSDKLogger.getLogger().error(Tag.BCD_TRS,
                                             "Failed to transform for class: " + targetClass
                                                     + " with transformer: " + bytecodeTransformer
                                                     + " under classLoader: " + targetClassLoader);
        }
    }

    /**
     * Creates the loader's table lazily on first use. Locking the context makes the get-then-put
     * atomic, so two threads cannot install different tables and lose transformers added to the
     * discarded one; there is one context per loader because getContext uses putIfAbsent. The
     * loader must be non-null, since the ConcurrentHashMap behind ClassLoaderContext rejects null
     * keys.
     */
    private static ClassLoaderBytecodeTransformers getTransformers(ClassLoader classLoader) {
        ClassLoaderContext context = ClassLoaderContext.getContext(classLoader);
        synchronized (context) {
            ClassLoaderBytecodeTransformers transformers = (ClassLoaderBytecodeTransformers) context.get(BYTECODE_TRANSFORMERS_KEY);
            if (transformers == null) {
                transformers = new ClassLoaderBytecodeTransformers();
                context.put(BYTECODE_TRANSFORMERS_KEY, transformers);
            }
            return transformers;
        }
    }

    @Override
    public void addBytecodeTransformer(BytecodeTransformer bytecodeTransformer, ClassLoader targetClassLoader) {
        // Registered loader-wide: applied to every class this loader transforms, after the shared
        // per-class transformer.
        getTransformers(targetClassLoader).addGlobalTransformer(bytecodeTransformer);
    }

    @Override
    public void addBytecodeTransformer(BytecodeTransformer bytecodeTransformer, ClassLoader targetClassLoader,
                                       String... targetClasses) {
        // Registers per class in this loader; an empty array registers nothing.
        for (String targetClass : targetClasses) {
            getTransformers(targetClassLoader).addTransformer(targetClass, bytecodeTransformer);
            HotCodeSDKLogger.getLogger().info(Tag.ADD_TRS,
                                            "Success to add Transformer: "+bytecodeTransformer+" for class: " + targetClass);
        }
    }

    @Override
    public void addBytecodeTransformer(BytecodeTransformer bytecodeTransformer, String... targetClasses) {
        // Goes into the table shared by all loaders, so it applies to these class names whatever
        // loader defines them, and runs before any per-loader transformer.
        for (String targetClass : targetClasses) {
            hotcodeGlobalTransforms.addTransformer(targetClass, bytecodeTransformer);
        }
    }

    @Override
    public Class<?> loadClassFromWorkspace(ClassLoader classLoader, String className) {
        // Returns null when no workspace file is mapped for the class, or when reading or defining
        // it fails, in which case the failure is logged with its exception.
        File result = ConfigurationFactory.getInstance().getMappedClassFile(className,
                                                                            classLoader);
        if (null == result) {
            return null;
        }
        try {
            // The class is defined with a code source pointing at the workspace file's URL, with
            // no certificates, and with PERMISSION_COLLECTION.
            return ClassLoaderUtil.defineClass(classLoader, className, FileUtils.readFileToByteArray(result),
                    new ProtectionDomain(new CodeSource(result.toURI().toURL(), (Certificate[]) null), PERMISSION_COLLECTION));
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.LAD_WKC, "Failed to loadClassFromWorkspace, className: " + className, e);
            // Should not throw out exception better to handle it
        }
        return null;
    }

    @Override
    public Resource findMappedResource(Resource src, String name, ClassLoader classLoader) {
        if (null == src) {
            return null;
        }
        java.net.URL result = ConfigurationFactory.getInstance().findMappedResource(src.toURL(),
                                                                                    name, classLoader);

        // A dummy URL from the configuration means no mapping, so null is returned instead of a
        // wrapped resource.
        if (DummyResource.isDummyURL(result)) {
            return null;
        }

        return new URLResource(result);
    }

    @Override
    public Enumeration<java.net.URL> findMappedResources(Enumeration<java.net.URL> srcs,
                                                         String name, ClassLoader classLoader) {
        return ConfigurationFactory.getInstance().findMappedResources(srcs,
                                                                                                  name, classLoader);
    }

    @Override
    public boolean isContainerStarted() {
        return HotCodeEnv.isStarted();
    }

    /**
     * Accumulates the current bytes and the class names of the transformers that succeeded, in the
     * order applied; isTransformed is true once any name is recorded.
     */
    static class TransformResult {
        public byte[]       bytecodes;
        public List<String> transformNames = new ArrayList<String>();

        public TransformResult(byte[] src) {
            this.bytecodes = src;
        }

        public void addTransformName(String name) {
            transformNames.add(name);
        }

        public boolean isTransformed() {
            return transformNames.size() > 0;
        }

    }
}
