package com.taobao.hotcode2.adapter.jdk.reflect.klass;

import com.taobao.hotcode2.adapter.jdk.reflect.common.CheckReloadModifier;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;

/**
 * Class.getAnnotation(Class): after the reload check, the annotations map goes through
 * JdkClassReflectHelper.processAnnotations, as in GetXAnnotationsModifier, and the lookup then
 * reads the map that processAnnotations left in the field.
 */
public class GetAnnotationModifier extends CheckReloadModifier {

    public GetAnnotationModifier(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        // The original GETFIELD is emitted first, so the helper gets the map as it is stored right
        // now.
        super.visitFieldInsn(opcode, owner, name, desc);
        if (opcode == Opcodes.GETFIELD && owner.equals("java/lang/Class") && name.equals("annotations")
                && desc.equals("Ljava/util/Map;")) {
            // the map on the stack is handed to the helper, then read again from the field
            loadThis();
            // The field name is the helper's fieldName argument, so it writes back to this same
            // annotations field.
            push(name);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(JdkClassReflectHelper.class),
                    "processAnnotations", "(Ljava/util/Map;Ljava/lang/Class;Ljava/lang/String;)V");
            // The stack holds the map, this and the name, and the void helper pops all three.
            // Loading this and reading the field again leaves one Map on the stack, as the
            // unmodified code expects, now holding what processAnnotations wrote.
            loadThis();
            super.visitFieldInsn(opcode, owner, name, desc);
        }
    }
}
