package com.taobao.hotcode2.adapter;

import com.taobao.hotcode2.structure.HotCodeField;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

import java.util.Set;

/**
 * Gives the static fields of a new version their default values.
 */
public class StaticFieldDefaultValueAdapter extends ClassVisitor {

    private final Set<HotCodeField> fields;
    private final String originClassName;

    public StaticFieldDefaultValueAdapter(ClassVisitor cv, Set<HotCodeField> fields, String originClassName) {
        super(Opcodes.ASM4, cv);
        this.fields = fields;
        this.originClassName = originClassName;
    }
}
