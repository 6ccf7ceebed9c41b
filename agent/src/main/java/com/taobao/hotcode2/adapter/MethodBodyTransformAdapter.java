package com.taobao.hotcode2.adapter;

import com.taobao.hotcode2.classloader.ManageClassClassLoader.MethodSynchronizedType;
import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.Method;

/**
 * Rewrites the body of one method of a new version as a static method of its assist class. The
 * synchronized flag was cleared from the method, so the body takes the same lock itself: the
 * receiver (now the first argument) or the loaded class.
 */
public class MethodBodyTransformAdapter extends GeneratorAdapter {

    private final Long classReloaderManagerIndex;
    private final Long classReloaderIndex;
    private MethodSynchronizedType synchronizedType = MethodSynchronizedType.none;
    private int lock;
    private final Label start = new Label();
    private final Label end = new Label();
    private final Label handler = new Label();

    public MethodBodyTransformAdapter(int access, Method method, MethodVisitor mv, Long classReloaderManagerIndex,
                                      Long classReloaderIndex) {
        super(Opcodes.ASM4, mv, access, method.getName(), method.getDescriptor());
        this.classReloaderManagerIndex = classReloaderManagerIndex;
        this.classReloaderIndex = classReloaderIndex;
    }

    public void setInstanceMethodSynchronized(MethodSynchronizedType type) {
        this.synchronizedType = type;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        if (synchronizedType == MethodSynchronizedType.none) {
            return;
        }
        if (synchronizedType == MethodSynchronizedType.instanceMethod) {
            // the receiver is the first argument of the static method
            visitVarInsn(Opcodes.ALOAD, 0);
        } else {
            String className = CRMManager.getClassReloaderManager(classReloaderManagerIndex)
                    .getClassReloader(classReloaderIndex).getOriginClass().getClassName();
            push(Type.getObjectType(className.replace('.', '/')));
        }
        lock = newLocal(Type.getType(Object.class));
        dup();
        storeLocal(lock);
        monitorEnter();
        mark(start);
    }

    @Override
    public void visitInsn(int opcode) {
        if (synchronizedType != MethodSynchronizedType.none && opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
            loadLocal(lock);
            monitorExit();
        }
        super.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        if (synchronizedType != MethodSynchronizedType.none) {
            mark(end);
            mark(handler);
            loadLocal(lock);
            monitorExit();
            throwException();
            super.visitTryCatchBlock(start, end, handler, null);
        }
        super.visitMaxs(maxStack, maxLocals);
    }
}
