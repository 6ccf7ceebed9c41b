package com.taobao.hotcode2.adapter.jdk.reflect;

import com.taobao.hotcode2.adapter.jdk.reflect.klass.JdkClassAdapter;
import com.taobao.hotcode2.adapter.jdk.reflect.method.JdkMethodAdapter;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.reloader.ClassRedefiner;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassWriter;

import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Rewrites java.lang.Class (JdkClassAdapter) and java.lang.reflect.Method (JdkMethodAdapter) at the
 * agent's start, so that reflection shows the newest version of a reloaded class. The rewritten
 * JDK classes call the Jdk*ReflectHelper classes, so the agent's classes must come from the boot
 * class path (the agent jar's Boot-Class-Path). The code targets the JDK 6/7 internals: where the
 * JDK's class files cannot be read or rewritten, the failure is logged and the JDK stays as it is.
 */
public class JdkReflectPatcher {

    private static final Logger logger = LoggerFactory.getLogger(JdkReflectPatcher.class);

    public static void patch() {
        try {
            // Both classes are rewritten before either is redefined, so a failure while reading or
            // rewriting leaves both JDK classes unchanged.
            byte[] klass = rewrite(Class.class);
            byte[] method = rewrite(Method.class);
            // The boot loader shows as null. Redefining with agent classes from another loader
            // would give the JDK classes calls they cannot resolve.
            if (JdkReflectPatcher.class.getClassLoader() != null) {
                throw new IllegalStateException("the agent's classes are not on the boot class path");
            }
            ClassRedefiner.redefine(Method.class, method);
            ClassRedefiner.redefine(Class.class, klass);
            logger.info(Tag.RDF_CLS, "Patched java.lang.Class and java.lang.reflect.Method");
        } catch (Throwable e) {
            logger.warn(Tag.RDF_CLS, "JDK reflection is not patched on Java " + System.getProperty("java.version")
                    + " (reflection shows reloaded classes as they were loaded): " + e);
        }
    }

    private static byte[] rewrite(Class<?> jdkClass) throws Exception {
        // A missing class file gives a null stream, and ClassReader then fails; patch() logs that
        // failure.
        InputStream in = ClassLoader.getSystemResourceAsStream(jdkClass.getName().replace('.', '/') + ".class");
        try {
            ClassReader cr = new ClassReader(in);
            // COMPUTE_FRAMES gives the inserted code valid stack map frames. Passing the reader
            // lets ASM reuse its constant pool.
            ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
            ClassVisitor adapter = jdkClass == Class.class ? new JdkClassAdapter(cw) : new JdkMethodAdapter(cw);
            // EXPAND_FRAMES is required by the GeneratorAdapter-based modifiers, which renumber
            // locals.
            cr.accept(adapter, ClassReader.EXPAND_FRAMES);
            return cw.toByteArray();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
