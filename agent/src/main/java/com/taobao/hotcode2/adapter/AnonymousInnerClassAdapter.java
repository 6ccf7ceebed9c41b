package com.taobao.hotcode2.adapter;

import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.reloader.ClassReloaderManager;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

/**
 * Keeps the anonymous inner classes of a new version matched with the loaded ones.
 */
public class AnonymousInnerClassAdapter extends ClassVisitor {

    private final ClassReloaderManager classReloaderManager;
    private final ClassReloader classReloader;

    public AnonymousInnerClassAdapter(ClassVisitor cv, ClassReloaderManager classReloaderManager,
                                      ClassReloader classReloader) {
        super(Opcodes.ASM4, cv);
        this.classReloaderManager = classReloaderManager;
        this.classReloader = classReloader;
    }
}
