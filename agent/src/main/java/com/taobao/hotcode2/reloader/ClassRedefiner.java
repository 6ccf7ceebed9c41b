package com.taobao.hotcode2.reloader;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;

/**
 * Replaces the class file of a loaded class through the Instrumentation the agent was started
 * with.
 */
public class ClassRedefiner {

    /**
     * Null until setInstrumentation is called; redefine needs it set first.
     */
    private static Instrumentation instrumentation;

    public static void setInstrumentation(Instrumentation inst) {
        instrumentation = inst;
    }

    public static void redefine(Class<?> klass, byte[] classfile) {
        try {
            instrumentation.redefineClasses(new ClassDefinition(klass, classfile));
        } catch (Exception e) {
            // Checked exceptions of redefineClasses, such as UnmodifiableClassException, and
            // runtime ones come out wrapped in one unchecked type.
            throw new IllegalStateException("Failed to redefine " + klass, e);
        }
    }
}
