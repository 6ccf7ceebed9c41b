/*
 * Class visitor that swaps in a method rewriter for chosen methods of the visited class. The
 * methods are chosen by name and, for the annotation and generic-type accessors, also by exact
 * descriptor. The names are those of java.lang.Class's reflection accessors for fields,
 * constructors, methods, annotations, type parameters and generic supertypes. Each rewriter wraps
 * the MethodVisitor from super.visitMethod, so the rewritten bytecode still reaches the next
 * ClassVisitor in the chain.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.klass;

import com.taobao.hotcode2.adapter.jdk.reflect.common.CheckReloadModifier;
import com.taobao.hotcode2.adapter.jdk.reflect.constructor.GetDeclaredConstructorsModifier;
import com.taobao.hotcode2.adapter.jdk.reflect.constructor.PrivateGetDeclaredConstructorsModifier;
import com.taobao.hotcode2.adapter.jdk.reflect.field.GetDeclaredFieldsModifier;
import com.taobao.hotcode2.adapter.jdk.reflect.field.PrivateGetDeclaredFieldsModifier;
import com.taobao.hotcode2.adapter.jdk.reflect.method.GetDeclaredMethodsModifier;
import com.taobao.hotcode2.adapter.jdk.reflect.method.PrivateGetDeclaredMethodsModifier;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

public class JdkClassAdapter extends ClassVisitor{

	public JdkClassAdapter(ClassVisitor cv) {
		super(Opcodes.ASM4, cv);
	}
	
	// interfaces是目标接口
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces){
		super.visit(version, access, name, signature, superName, interfaces);
	}
	
	public MethodVisitor visitMethod(int access, String name, String desc,
	        String signature, String[] exceptions){
		// Obtained before any name test, so every branch, including the final fall-through, wraps
		// or returns the visitor of the next ClassVisitor.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if(name.equals("privateGetDeclaredFields")){
			return new PrivateGetDeclaredFieldsModifier(mv, access, name, desc);
		} else if(name.equals("privateGetPublicFields")){
			// privateGetPublicFields gets only the generic reload-checking wrapper, with no
			// field-specific rewrite.
			return new CheckReloadModifier(mv, access, name, desc);
		} else if(name.equals("getDeclaredFields")){
			return new GetDeclaredFieldsModifier(mv, access, name, desc);
		} else if(name.equals("getFields")){
			// Each public accessor reuses the rewriter of its declared counterpart: getFields uses
			// GetDeclaredFieldsModifier, and getConstructors and getMethods do the same below.
			return new GetDeclaredFieldsModifier(mv, access, name, desc);
		} else if(name.equals("privateGetDeclaredConstructors")){
			return new PrivateGetDeclaredConstructorsModifier(mv, access, name, desc);
		} else if(name.equals("getDeclaredConstructors")){
			return new GetDeclaredConstructorsModifier(mv, access, name, desc);
		} else if(name.equals("getConstructors")){
			return new GetDeclaredConstructorsModifier(mv, access, name, desc);
		} else if(name.equals("privateGetDeclaredMethods")){
			return new PrivateGetDeclaredMethodsModifier(mv, access, name, desc);
		} else if(name.equals("getDeclaredMethods")){
			return new GetDeclaredMethodsModifier(mv, access, name, desc);
		} else if(name.equals("getMethods")){
			return new GetDeclaredMethodsModifier(mv, access, name, desc);
		} else if(name.equals("initAnnotationsIfNecessary")){
			return new ClassInitAnnotationsIfNecessaryModifier(mv, access, name, desc);
		} else if(name.equals("getAnnotations")){
			// The descriptor check limits the rewrite to the no-argument overload returning
			// Annotation[]. A matching name with any other descriptor leaves the chain and reaches
			// the final return mv.
			if(desc.equals("()[Ljava/lang/annotation/Annotation;")){
				return new GetXAnnotationsModifier(mv, access, name, desc);
			}
		} else if(name.equals("getDeclaredAnnotations")){
			if(desc.equals("()[Ljava/lang/annotation/Annotation;")){
				return new GetXAnnotationsModifier(mv, access, name, desc);
			}
		} else if(name.equals("getAnnotation")){
			if(desc.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")){
				return new GetAnnotationModifier(mv, access, name, desc);
			}
		} else if(name.equals("getTypeParameters")){
			if(desc.equals("()[Ljava/lang/reflect/TypeVariable;")){
				return new GetTypeParametersModifier(mv, access, name, desc);
			}
		} else if(name.equals("getGenericSuperclass")){
			if(desc.equals("()Ljava/lang/reflect/Type;")){
				return new  GetGenericSuperclassModifier(mv, access, name, desc);
			}
		} else if(name.equals("getGenericInterfaces")){
			if(desc.equals("()[Ljava/lang/reflect/Type;")){
				return new GetGenericInterfacesModifier(mv, access, name, desc);
			}
		}
		// Methods with no matching name, or a matching name with another descriptor, are passed on
		// unmodified.
		return mv;
	}
}
