package com.taobao.hotcode2.integration.jboss;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;

public class JBossAS7BootstrapListenerTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		try {
			CtConstructor[] cs = ctClass.getConstructors();

			for (CtConstructor c: cs) {
				// This runs after each constructor body and reads the class's startTime field. If
				// that field cannot be resolved, compilation fails and the catch only logs.
				c.insertAfter("HotCodeEnv.setStartingTime(startTime);");
			}
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS, "Failed to transform for BootstrapListener.<init>()", e);
		}

		// A separate try means the finish hook is still attempted when the constructor hooks fail.
		try {
			CtMethod method = ctClass.getDeclaredMethod("finish");
			method.insertAfter("HotCodeEnv.setStartedTime();");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS, "Failed to transform for BootstrapListener.finish()", e);
		}
	}
}
