/*
 * Prints method entry and exit lines to System.out. visit records the dotted class name, and
 * visitMethod wraps each method in a GeneratorAdapter. That adapter emits a println at the start
 * of the code and before each return, depending on the two configuration flags.
 */
package com.taobao.hotcode2.adapter;

import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.Method;

/**
 * System.out 输出方式: prints each method of a reloadable class as it is entered
 * (hotcode.sysout.before) and left (hotcode.sysout.after).
 */
public class SysoutMethodInfoAdapter extends ClassVisitor {

    /**
     * This enum shadows ASM's Type in this class, which is why every ASM Type is written with its
     * full name.
     */
    public enum Type {
        before, after
    }

    private static final com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type PRINT_STREAM =
            com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type.getType(java.io.PrintStream.class);

    private String className;

    public SysoutMethodInfoAdapter(ClassVisitor cv) {
        super(Opcodes.ASM4, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name.replace('/', '.');
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // For example "a.Foo.run(I)V", built from the dotted class name, the method name and its
        // descriptor.
        final String method = className + "." + name + desc;
        // Both flags are read once per method while the class is transformed, so a later
        // configuration change affects only classes transformed after it.
        final boolean before = ConfigurationFactory.getInstance().isSysout(Type.before);
        final boolean after = ConfigurationFactory.getInstance().isSysout(Type.after);
        return new GeneratorAdapter(Opcodes.ASM4, mv, access, name, desc) {
            @Override
            public void visitCode() {
                super.visitCode();
                if (before) {
                    print("before " + method);
                }
            }

            @Override
            public void visitInsn(int opcode) {
                // IRETURN to RETURN covers every return opcode. A method left by a throw prints no
                // "after" line.
                if (after && opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                    print("after " + method);
                }
                super.visitInsn(opcode);
            }

            // Pushes System.out and the text, then calls println. Any return value already on the
            // stack stays beneath and is left in place.
            private void print(String text) {
                getStatic(com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type.getType(System.class), "out",
                        PRINT_STREAM);
                push(text);
                invokeVirtual(PRINT_STREAM, Method.getMethod("void println(String)"));
            }
        };
    }
}
