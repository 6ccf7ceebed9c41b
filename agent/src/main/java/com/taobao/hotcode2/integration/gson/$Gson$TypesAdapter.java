/*
 * Replaces the body of declaringClassOf so that, when a type variable is declared by a class whose
 * name contains "$$S$", the method returns the class named by the prefix before that marker
 * instead. For example, "a.Foo$$S$1" is cut to "a.Foo" and loaded with Class.forName. Any other
 * declaration is returned if it is a Class, and null otherwise.
 */
package com.taobao.hotcode2.integration.gson;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

public class $Gson$TypesAdapter extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		// Makes Class resolvable by its simple name when the Javassist compiler compiles the new
		// body.
		classPool.importPackage("java.lang.Class");
		patchDeclaringClassOf(ctClass);
	}

	private void patchDeclaringClassOf(CtClass ctClass) {
		try {
			CtMethod declaringClassOfMethod = ctClass.getDeclaredMethod("declaringClassOf");
			// $1 is the method's first parameter in Javassist source; Class.forName failures
			// inside this body propagate at run time.
			String mbody = "    {"
					+ "                                                                                            GenericDeclaration genericDeclaration = $1.getGenericDeclaration();                      if(genericDeclaration instanceof Class) {                                                    String className = ((Class) genericDeclaration).getName();                               if(className.contains(\"$$S$\")) {                                                           className = className.substring(0, className.indexOf(\"$$S$\"));                         genericDeclaration = Class.forName(className);                                       }                                                                                     }                                                                                       return genericDeclaration instanceof java.lang.Class                                       ? (java.lang.Class) genericDeclaration : null;                                  }";
			declaringClassOfMethod.setBody(mbody);
		} catch (Exception e) {
			// Reached if the method is missing or the body fails to compile, leaving the original
			// method in place.
			HotCodeSDKLogger.getLogger().error(Tag.GSON, "failed to transfer for $Gson$Types.declaringClassOf", e);
		}
	}
}
