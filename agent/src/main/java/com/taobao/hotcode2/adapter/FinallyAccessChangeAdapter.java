package com.taobao.hotcode2.adapter;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.util.HotCodeUtil;

/**
 * Last access change of a generated class: the class and its methods are public, so that the
 * loaded class, which lives in another class loader, can reach them.
 */
public class FinallyAccessChangeAdapter extends ClassVisitor {

    public FinallyAccessChangeAdapter(ClassVisitor cv) {
        super(Opcodes.ASM4, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The abstract, interface, annotation and enum flags are cleared so the result is a plain
        // concrete class whose methods can carry bodies. ACC_SUPER gives invokespecial its usual
        // class semantics.
        access = (access & ~(Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION | Opcodes.ACC_ENUM))
                | Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Every method, whatever its declared access, passes through changeAccToPublic.
        return super.visitMethod(HotCodeUtil.changeAccToPublic(access), name, desc, signature, exceptions);
    }
}
