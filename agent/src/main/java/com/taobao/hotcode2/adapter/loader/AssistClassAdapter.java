package com.taobao.hotcode2.adapter.loader;

import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.FieldVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

/**
 * Makes the assist class of a version: a class of its own name that holds only the version's
 * method bodies, as static methods. Fields, constructors, the static initialiser and abstract
 * methods stay with the loaded class.
 */
public class AssistClassAdapter extends ClassVisitor {

    private final String assistClassName;
    private final ClassReloader classReloader;

    public AssistClassAdapter(ClassVisitor cv, String assistClassName, ClassReloader classReloader) {
        super(Opcodes.ASM4, cv);
        this.assistClassName = assistClassName.replace('.', '/');
        this.classReloader = classReloader;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, assistClassName, null, "java/lang/Object", null);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        return null;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if (name.equals("<init>") || name.equals("<clinit>") || (access & Opcodes.ACC_ABSTRACT) != 0
                || (access & Opcodes.ACC_NATIVE) != 0) {
            return new MethodVisitor(Opcodes.ASM4) {
            };
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
    }
}
