/*
 * Records server boot timing. Every constructor of the bootstrap listener ends by passing its
 * startTime field to HotCodeEnv.setStartingTime, and finish ends by calling
 * HotCodeEnv.setStartedTime.
 */
package com.taobao.hotcode2.integration.jboss;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class JBossAS7BootstrapListenerTransformer extends JavassistBytecodeTransformer {

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool,CtClass ctClass) throws Throwable {
		try {
			CtConstructor[] cs = ctClass.getConstructors();
			for (CtConstructor c : cs) {
				c.insertAfter("HotCodeEnv.setStartingTime(startTime);");
			}
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS, "Failed to transform for BootstrapListener.<init>()", e);
		}
		// Separate try blocks let the finish patch proceed when constructor patching fails. Code
		// added with insertAfter runs only on a normal return, so a finish that throws records
		// nothing.
		try {
			CtMethod method = ctClass.getDeclaredMethod("finish");
			method.insertAfter("HotCodeEnv.setStartedTime();");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS, "Failed to transform for BootstrapListener.finish()", e);
		}
	}

}
