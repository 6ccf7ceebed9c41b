/*
 * Swaps AnnotationParser.parseParameterAnnotations calls for
 * JdkMethodReflectHelper.transformMethodParameterAnnotation and passes the Method as a fourth
 * argument. It therefore fits only instance methods of java.lang.reflect.Method. Every other
 * instruction passes through unchanged.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.method;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Similar like MethodDeclaredAnnotationsModifier.
 */
public class MethodGetParameterAnnotationsModifier extends GeneratorAdapter {

    public MethodGetParameterAnnotationsModifier(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        if (opcode == Opcodes.INVOKESTATIC && owner.equals("sun/reflect/annotation/AnnotationParser")
                && name.equals("parseParameterAnnotations")
                && desc.equals("([BLsun/reflect/ConstantPool;Ljava/lang/Class;)[[Ljava/lang/annotation/Annotation;")) {

            //add this
            loadThis();

            // Emitted straight to mv, so the new call is not checked against the match again. The
            // replacement throws Exception, while the replaced call declares no checked
            // exceptions.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(JdkMethodReflectHelper.class),
                    "transformMethodParameterAnnotation",
                    "([BLsun/reflect/ConstantPool;Ljava/lang/Class;Ljava/lang/reflect/Method;)[[Ljava/lang/annotation/Annotation;");

        } else {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
    }

}
