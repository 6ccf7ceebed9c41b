/*
 * Builds an empty annotation interface with ASM under the name demo.Tag$$S$2 and defines it in a
 * throwaway class loader. It then checks that JdkAnnotationHelper gives back the name in front of
 * the $$ part for it, and null for a plain JDK annotation.
 */
package com.taobao.hotcode2.adapter.jdk.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassWriter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

import org.junit.Test;

public class JdkAnnotationHelperTest {

    @Test
    public void aManagedAnnotationTypeStandsForItsOrigin() {
        // Flag 0 means ASM computes neither frames nor stack sizes; none are needed because the
        // interface has no methods.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_ANNOTATION,
                "demo/Tag$$S$2", null, "java/lang/Object", new String[] { "java/lang/annotation/Annotation" });
        cw.visitEnd();
        final byte[] bytes = cw.toByteArray();
        // The anonymous subclass reaches the protected defineClass through a local method, so no
        // loader class needs to be declared.
        Class<?> shadowTag = new ClassLoader() {
            Class<?> define() {
                return defineClass("demo.Tag$$S$2", bytes, 0, bytes.length);
            }
        }.define();

        assertEquals("demo.Tag", JdkAnnotationHelper.getOriginAnnotationClassName(shadowTag));
        assertNull(JdkAnnotationHelper.getOriginAnnotationClassName(Deprecated.class));
    }
}
