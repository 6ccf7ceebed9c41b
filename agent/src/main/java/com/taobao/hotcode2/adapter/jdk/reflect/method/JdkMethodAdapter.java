package com.taobao.hotcode2.adapter.jdk.reflect.method;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Rewrites java.lang.reflect.Method: its annotations are read from the newest version of a
 * reloaded class, and invoke runs the methods of reloadable classes through their routers, so
 * that methods added by a reload can be invoked. Every other method passes through unchanged.
 */
public class JdkMethodAdapter extends ClassVisitor {

    public JdkMethodAdapter(ClassVisitor cv) {
        super(Opcodes.ASM4, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The delegate is created first, so each modifier wraps the next visitor in the chain.
        // Unmatched methods get that visitor back unchanged.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Methods are matched by name alone, so every method with one of these names is rewritten,
        // whatever its descriptor.
        if (name.equals("declaredAnnotations")) {
            return new MethodDeclaredAnnotationsModifier(mv, access, name, desc);
        } else if (name.equals("getParameterAnnotations")) {
            return new MethodGetParameterAnnotationsModifier(mv, access, name, desc);
        } else if (name.equals("invoke")) {
            return new GeneratorAdapter(mv, access, name, desc) {
                @Override
                public void visitCode() {
                    super.visitCode();
                    // if (JdkMethodReflectHelper.isNewMethodAccess(this))
                    //     return JdkMethodReflectHelper.newMethodInvoke(this, obj, args);
                    String helper = Type.getInternalName(JdkMethodReflectHelper.class);
                    Label old = new Label();
                    loadThis();
                    this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, helper, "isNewMethodAccess",
                            "(Ljava/lang/reflect/Method;)Z");
                    // EQ jumps when the helper returned false, which is 0, and skips to the
                    // untouched original body.
                    ifZCmp(EQ, old);
                    loadThis();
                    // loadArgs pushes obj and the args array, which match the last two parameters
                    // of newMethodInvoke.
                    loadArgs();
                    this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, helper, "newMethodInvoke",
                            "(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
                    // For routed calls the method returns here, and the original body never runs.
                    returnValue();
                    // visitCode runs before any original instruction, so the label lands at the
                    // start of the original body.
                    mark(old);
                }
            };
        }
        return mv;
    }
}
