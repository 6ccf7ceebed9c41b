package com.taobao.hotcode2.adapter.jdk.reflect.constructor;

import com.taobao.hotcode2.adapter.jdk.reflect.common.CheckReloadModifier;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;

/**
 * Loads the newest version of the class before Class.getDeclaredConstructors and Class.getConstructors read it. A reload adds
 * no constructors to the loaded class, so the list itself is left as the JDK builds it.
 */
public class GetDeclaredConstructorsModifier extends CheckReloadModifier {

    /**
     * Adds nothing beyond the reload check, since the constructor list needs no filtering.
     */
    public GetDeclaredConstructorsModifier(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }
}
