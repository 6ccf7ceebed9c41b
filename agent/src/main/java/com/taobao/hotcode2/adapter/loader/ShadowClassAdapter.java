/*
 * Renames the class to the shadow name but keeps its signature, superclass and interfaces. It
 * drops the static initialiser and the outer and inner class records. Every concrete method body
 * becomes code that throws, while declarations and annotations stay intact.
 */
package com.taobao.hotcode2.adapter.loader;

import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.reloader.ClassReloaderManager;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

/**
 * Makes the shadow class of a version: the version's declarations (fields, methods, annotations,
 * generic signatures) under the shadow name, for reflection. It is never run, so each body only
 * throws.
 */
public class ShadowClassAdapter extends ClassVisitor {

    private final String shadowClassName;

    public ShadowClassAdapter(ClassVisitor cv, String shadowClassName, ClassReloaderManager classReloaderManager,
                              ClassReloader classReloader) {
        super(Opcodes.ASM4, cv);
        this.shadowClassName = shadowClassName.replace('.', '/');
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, shadowClassName, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Returning null makes ASM drop the static initialiser, so the shadow carries none of the
        // version's static setup.
        if (name.equals("<clinit>")) {
            return null;
        }
        final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Abstract and native methods have no body and pass through as they are. A null visitor
        // means the next visitor dropped the method.
        if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            return mv;
        }
        // annotations pass on; the code is replaced by "throw null"
        return new MethodVisitor(Opcodes.ASM4, mv) {
            @Override
            public void visitCode() {
                // The whole replacement body is written here. Once this.mv is cleared, every later
                // call (the old instructions, visitMaxs, visitEnd) does nothing, because
                // MethodVisitor forwards only to a non-null mv. Annotations arrive before
                // visitCode, so they are still forwarded.
                mv.visitCode();
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitInsn(Opcodes.ATHROW);
                mv.visitMaxs(1, 0);
                mv.visitEnd();
                this.mv = null;
            }
        };
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
    }
}
