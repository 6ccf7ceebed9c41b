/*
 * Because this is pushed where the new target expects a Method, the rewriter fits only instance
 * methods of java.lang.reflect.Method. Each matching call is replaced one for one, and every other
 * instruction passes through unchanged.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.method;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Redirects AnnotationParser.parseAnnotations calls to JdkMethodReflectHelper.transformMethodAnnotation,
 * passing the Method itself as an extra argument.
 */
public class MethodDeclaredAnnotationsModifier extends GeneratorAdapter {

    public MethodDeclaredAnnotationsModifier(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        if (opcode == Opcodes.INVOKESTATIC && owner.equals("sun/reflect/annotation/AnnotationParser")
                && name.equals("parseAnnotations") && desc.equals("([BLsun/reflect/ConstantPool;Ljava/lang/Class;)Ljava/util/Map;")) {

            //add this
            loadThis();

            // Written straight to mv rather than through super, so the replacement call is not
            // matched again.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(JdkMethodReflectHelper.class), "transformMethodAnnotation",
                    "([BLsun/reflect/ConstantPool;Ljava/lang/Class;Ljava/lang/reflect/Method;)Ljava/util/Map;");

        } else {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
    }

}
