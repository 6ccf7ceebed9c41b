/*
 * Rewrites a method's bytecode so that its static call to AnnotationParser.parseAnnotations with
 * the (byte[], ConstantPool, Class) descriptor goes to
 * JdkClassReflectHelper.initAnnotationsIfNecessary instead. The replacement has the same
 * descriptor, so the operand stack needs no change. Every other call is handed to the
 * CheckReloadModifier superclass.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.klass;

import com.taobao.hotcode2.adapter.jdk.reflect.common.CheckReloadModifier;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;

public class ClassInitAnnotationsIfNecessaryModifier extends CheckReloadModifier{

	public ClassInitAnnotationsIfNecessaryModifier(MethodVisitor mv, int access,
			String name, String desc) {
		super(mv, access, name, desc);
	}
	
	// ([BLsun/reflect/ConstantPool;Ljava/lang/Class;)Ljava/util/Map;
	public void visitMethodInsn(int opcode, String owner, String name, String desc){
		if(opcode == Opcodes.INVOKESTATIC && owner.equals("sun/reflect/annotation/AnnotationParser") && 
				name.equals("parseAnnotations") && 
				desc.equals("([BLsun/reflect/ConstantPool;Ljava/lang/Class;)Ljava/util/Map;")){
			// Written straight to the wrapped visitor rather than through super, so the
			// replacement call bypasses the superclass's own visitMethodInsn handling.
			this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(JdkClassReflectHelper.class), "initAnnotationsIfNecessary", 
					"([BLsun/reflect/ConstantPool;Ljava/lang/Class;)Ljava/util/Map;");
		} else {
			super.visitMethodInsn(opcode, owner, name, desc);
		}
	}
}
