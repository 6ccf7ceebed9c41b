package com.taobao.hotcode2.adapter.jdk.reflect.method;

import com.taobao.hotcode2.adapter.jdk.reflect.common.CheckReloadModifier;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;

/**
 * After the reload check, Class.privateGetDeclaredMethods(boolean publicOnly) asks
 * JdkMethodReflectHelper.getDeclaredMethods0 first: for a reloaded class it answers with the
 * newest version's methods and the routers (so that lookups by name still find the routers),
 * without the JDK's cache. On null the original body runs.
 */
public class PrivateGetDeclaredMethodsModifier extends CheckReloadModifier {

    public PrivateGetDeclaredMethodsModifier(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }

    @Override
    public void visitCode() {
        super.visitCode();
        Label old = new Label();
        loadThis();
        loadArg(0);
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(JdkMethodReflectHelper.class),
                "getDeclaredMethods0", "(Ljava/lang/Class;Z)[Ljava/lang/reflect/Method;");
        // The result is duplicated so one copy can be tested and the other returned. On null the
        // leftover copy is popped at old, so the original body starts with an empty operand stack.
        dup();
        ifNull(old);
        returnValue();
        mark(old);
        pop();
    }
}
