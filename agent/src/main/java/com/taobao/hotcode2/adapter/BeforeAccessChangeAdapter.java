package com.taobao.hotcode2.adapter;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

/**
 * First step of moving method bodies out of their class: a body that calls a private method of
 * its own class with invokespecial calls it with invokevirtual, which works from another class
 * once the loaded class made that method public.
 */
public class BeforeAccessChangeAdapter extends ClassVisitor {

    private String className;

    public BeforeAccessChangeAdapter(ClassVisitor cv) {
        super(Opcodes.ASM4, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // ASM calls visit before any visitMethod, so className is set before the method visitors
        // below read it.
        this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM4, super.visitMethod(access, name, desc, signature, exceptions)) {
            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                // Constructors must stay invokespecial. Calls whose owner is another class, such
                // as super calls, also stay as they are, because invokevirtual there would
                // dispatch back to the override.
                if (opcode == Opcodes.INVOKESPECIAL && owner.equals(className) && !name.equals("<init>")) {
                    opcode = Opcodes.INVOKEVIRTUAL;
                }
                super.visitMethodInsn(opcode, owner, name, desc);
            }
        };
    }
}
