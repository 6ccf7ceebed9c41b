/*
 * Injects a prologue at the start of the visited method that passes this to
 * JdkClassReflectHelper.getGenericInterfaces and returns the result when it is non-null. On null
 * it pops the value and falls through to the method's own body.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.klass;

import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;

public class GetGenericInterfacesModifier extends GeneratorAdapter{

	public GetGenericInterfacesModifier(MethodVisitor mv, int access,
			String name, String desc) {
		super(mv, access, name, desc);
	}
	
	public void visitCode(){
		super.visitCode();
		Label old = new Label();
		this.loadThis();
		this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(JdkClassReflectHelper.class), "getGenericInterfaces", 
				"(Ljava/lang/Class;)[Ljava/lang/reflect/Type;");
		// The null test consumes the duplicate, which leaves one copy for returnValue or for the
		// pop at the old label, so the stack is empty when the original code begins.
		this.dup();
		this.ifNull(old);
		this.returnValue();
		this.mark(old);
		this.pop();
	}
}
