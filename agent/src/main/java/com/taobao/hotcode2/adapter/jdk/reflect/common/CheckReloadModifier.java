package com.taobao.hotcode2.adapter.jdk.reflect.common;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Adds a prologue to a method of java.lang.Class that loads the newest version of the queried
 * class (this) before the method reads it.
 */
public class CheckReloadModifier extends GeneratorAdapter {

    public CheckReloadModifier(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }

    @Override
    public void visitCode() {
        super.visitCode();
        // Meant only for instance methods of Class, where this is the queried class.
        loadThis();
        // Written to the next visitor directly, so a subclass's visitMethodInsn override never
        // sees the injected call.
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(JdkReflectHelper.class), "checkAndReload",
                "(Ljava/lang/Class;)V");
    }
}
