/*
 * Adds constant-value stores to the __hotcode_clinit__ method of a generated class. visitMethod
 * wraps that method, if the class has one, so the stores come before its own code. It also sets
 * hasClinit, which visitEnd reads after ASM has visited every method. When no such method was
 * seen, visitEnd writes a new one that only does the stores.
 */
package com.taobao.hotcode2.adapter;

import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.structure.FieldsHolder;
import com.taobao.hotcode2.structure.HotCodeField;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.Method;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.lang.reflect.Modifier;
import java.util.Set;

/**
 * Gives the static fields of a new version their constant values (the ConstantValue attribute,
 * which no initialiser code sets): __hotcode_clinit__ of the assist class stores them in the
 * loaded class's FieldsHolder first.
 */
public class StaticFieldDefaultValueAdapter extends ClassVisitor {

    private final Set<HotCodeField> fields;
    private final String originClassName;
    /**
     * Set only when a method named HOTCODE_CLINIT passes through visitMethod; until then visitEnd
     * takes the class as having none.
     */
    private boolean hasClinit;

    public StaticFieldDefaultValueAdapter(ClassVisitor cv, Set<HotCodeField> fields, String originClassName) {
        super(Opcodes.ASM4, cv);
        this.fields = fields;
        this.originClassName = originClassName;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (!name.equals(HotCodeConstant.HOTCODE_CLINIT)) {
            return mv;
        }
        hasClinit = true;
        return new GeneratorAdapter(Opcodes.ASM4, mv, access, name, desc) {
            @Override
            public void visitCode() {
                super.visitCode();
                // The stores are emitted before the wrapped method's own instructions, so they run
                // first.
                storeConstants(this);
            }
        };
    }

    @Override
    public void visitEnd() {
        if (!hasClinit) {
            // The generated method is public and static with descriptor ()V, and has no generic
            // signature or exceptions; it is written straight to cv.
            GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                    new Method(HotCodeConstant.HOTCODE_CLINIT, "()V"), null, null, cv);
            ga.visitCode();
            storeConstants(ga);
            ga.returnValue();
            ga.endMethod();
        }
        super.visitEnd();
    }

    private void storeConstants(GeneratorAdapter ga) {
        String owner = HotCodeUtil.getInternalName(originClassName);
        for (HotCodeField field : fields) {
            // Instance fields and static fields without a ConstantValue are skipped. With no
            // constant left, the method holds only its return.
            if (!Modifier.isStatic(field.getAccess()) || field.getValue() == null) {
                continue;
            }
            // Stack after this is holder; the name and boxed value pushed next make holder, name,
            // value, the order addField(String, Object) takes as a virtual call.
            MethodBodyTransformAdapter.loadFieldsHolder(ga, owner, true);
            ga.push(field.getName());
            Type type = Type.getType(field.getDesc());
            Object value = field.getValue();
            if (value instanceof String) {
                ga.push((String) value);
            } else if (value instanceof Long) {
                ga.push((Long) value);
            } else if (value instanceof Double) {
                ga.push((Double) value);
            } else if (value instanceof Float) {
                ga.push((Float) value);
            } else {
                // Class files keep boolean, byte, char and short constants as Integer too, so they
                // land here. A boolean field with constant true pushes int 1, and box(Z) below
                // turns it into a Boolean.
                ga.push((Integer) value);
            }
            ga.box(type);
            ga.invokeVirtual(Type.getType(FieldsHolder.class), Method.getMethod("void addField(String, Object)"));
        }
    }
}
