/*
 * Wraps the server's doStart so that a start timestamp is recorded on entry and a finish timestamp
 * after it returns.
 */
package com.taobao.hotcode2.integration.jboss;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

public class ServerImplTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		try {
			CtMethod method = ctClass.getDeclaredMethod("doStart");
			method.insertBefore("HotCodeEnv.setStartingTime();");
			// Javassist's insertAfter without the finally flag runs only on a normal return, so no
			// started time is set if doStart throws.
			method.insertAfter("HotCodeEnv.setStartedTime();");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS, "Failed to transform for ServerImpl.doStart()", e);
		}
	}
}
