/*
 * Before each static call to AnnotationParser.toArray(Map) in the visited method, inserts a call
 * to JdkClassReflectHelper.processAnnotations with a copy of the map, this and a Class field name.
 * The original toArray call is then emitted as usual, so it still receives the map that was on the
 * stack.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.klass;

import com.taobao.hotcode2.adapter.jdk.reflect.common.CheckReloadModifier;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;

public class GetXAnnotationsModifier extends CheckReloadModifier{

	/**
	 * Name of the Class field that the helper overwrites. It is set only for getAnnotations and
	 * getDeclaredAnnotations and is left null for any other method name.
	 */
	private String fieldName;
	
	public GetXAnnotationsModifier(MethodVisitor mv, int access, String name,
			String desc) {
		super(mv, access, name, desc);
		if(name.equals("getAnnotations")){
			fieldName = "annotations";
		} else if(name.equals("getDeclaredAnnotations")){
			fieldName = "declaredAnnotations";
		}
	}

		// sun/reflect/annotation/AnnotationParser.toArray(Ljava/util/Map;)[Ljava/lang/annotation/Annotation;
	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc){
		if(opcode == Opcodes.INVOKESTATIC && owner.equals("sun/reflect/annotation/AnnotationParser")){
			if(name.equals("toArray") && desc.equals("(Ljava/util/Map;)[Ljava/lang/annotation/Annotation;")){
				// dup keeps the map for toArray. The void helper consumes the copy together with
				// this and the field name, so the stack is the same as before the insertion.
				this.dup();
				this.loadThis();
				this.push(fieldName);
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(JdkClassReflectHelper.class), "processAnnotations", 
						"(Ljava/util/Map;Ljava/lang/Class;Ljava/lang/String;)V");
				
			}
		} 
		super.visitMethodInsn(opcode, owner, name, desc);
	}
}
