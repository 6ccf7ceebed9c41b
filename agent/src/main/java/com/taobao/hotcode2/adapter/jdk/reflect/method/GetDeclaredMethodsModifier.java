/*
 * Hooks every reference return of the rewritten method so that the Method array is filtered just
 * before it leaves; CheckReloadModifier supplies the reload check.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.method;

import com.taobao.hotcode2.adapter.jdk.reflect.common.CheckReloadModifier;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;

/**
 * Class.getDeclaredMethods and Class.getMethods: after the reload check, the array they return
 * goes through JdkMethodReflectHelper.filterHotCodeMethods, which hides the routers and
 * __hotcode_clinit__.
 */
public class GetDeclaredMethodsModifier extends CheckReloadModifier {

    public GetDeclaredMethodsModifier(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }

    @Override
    public void visitInsn(int opcode) {
        // Each ARETURN is covered, so a method with several return points filters at each one. The
        // array already on the stack becomes the call's argument, and the result takes its place,
        // so the stack depth is unchanged.
        if (opcode == Opcodes.ARETURN) {
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(JdkMethodReflectHelper.class),
                    "filterHotCodeMethods", "([Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Method;");
        }
        super.visitInsn(opcode);
    }
}
