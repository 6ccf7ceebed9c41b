package com.taobao.hotcode2.adapter.jdk.reflect.field;

import com.taobao.hotcode2.adapter.jdk.reflect.common.CheckReloadModifier;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;

/**
 * Loads the newest version of the class before Class.privateGetDeclaredFields read it. A reload adds
 * no fields to the loaded class, so the list itself is left as the JDK builds it.
 */
public class PrivateGetDeclaredFieldsModifier extends CheckReloadModifier {

    /**
     * All behavior comes from CheckReloadModifier, so the constructor only passes its arguments
     * through and adds nothing.
     */
    public PrivateGetDeclaredFieldsModifier(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }
}
