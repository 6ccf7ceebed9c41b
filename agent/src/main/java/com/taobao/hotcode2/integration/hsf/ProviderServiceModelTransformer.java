/*
 * Opens up initMethod of the HSF provider service model. Each run of that method first asks the
 * reloader to check the service instance's class and then empties methods, so the method starts
 * from an empty collection; a patching failure is logged.
 */
package com.taobao.hotcode2.integration.hsf;

import java.lang.reflect.Modifier;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class ProviderServiceModelTransformer extends JavassistBytecodeTransformer {

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool,CtClass ctClass) throws Throwable {
		patchInitMethod(classPool, ctClass);
	}
	
	private void patchInitMethod(ClassPool classPool, CtClass ctClass) {
		try {
			CtMethod m = ctClass.getDeclaredMethod("initMethod");
			// & binds tighter than |, so a private final method, 0x12, becomes 0x11, public final.
			m.setModifiers(m.getModifiers() & (~ Modifier.PRIVATE) | Modifier.PUBLIC);
			m.insertBefore("ReloaderFactory.getInstance().checkAndReload(serviceInstance.getClass());"
					+ " methods.clear();");
		}catch(Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.HSF2_0, "Failed to transform initMethod for ProviderServiceModel, ", e);
		}
	}
	
}
