package com.taobao.hotcode2.adapter.loader;

import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.FieldVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

/**
 * Makes the assist class of a version: a class of its own name that holds only the version's
 * method bodies, as static methods, and its static initialiser as __hotcode_clinit__. Fields,
 * constructors and abstract methods stay with the loaded class.
 */
public class AssistClassAdapter extends ClassVisitor {

    private final String assistClassName;
    private final ClassReloader classReloader;

    public AssistClassAdapter(ClassVisitor cv, String assistClassName, ClassReloader classReloader) {
        super(Opcodes.ASM4, cv);
        // ASM works with internal names, so a dotted name such as a.b.C becomes a/b/C.
        this.assistClassName = assistClassName.replace('.', '/');
        this.classReloader = classReloader;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The generic signature and interfaces are dropped and the superclass is Object, because
        // only static bodies are kept.
        super.visit(version, access, assistClassName, null, "java/lang/Object", null);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // Returning null drops every field from the output.
        return null;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // An empty visitor swallows these methods, so constructors and bodiless methods never
        // reach the output.
        if (name.equals("<init>") || (access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {
            return new MethodVisitor(Opcodes.ASM4) {
            };
        }
        if (name.equals("<clinit>")) {
            // run by the reloader when the version adds static fields
            return super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, HotCodeConstant.HOTCODE_CLINIT, desc,
                    signature, exceptions);
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    /**
     * Nesting attributes are left out, so the output names no outer or inner classes.
     */
    @Override
    public void visitOuterClass(String owner, String name, String desc) {
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
    }
}
