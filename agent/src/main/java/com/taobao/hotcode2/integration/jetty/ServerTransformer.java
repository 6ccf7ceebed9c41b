/*
 * Records server start timing by wrapping Jetty's Server.doStart: HotCodeEnv.setStartingTime runs
 * before the original body and setStartedTime after it.
 */
package com.taobao.hotcode2.integration.jetty;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class ServerTransformer extends JavassistBytecodeTransformer {

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
		try {
			CtMethod method = ctClass.getDeclaredMethod("doStart");
			method.insertBefore("HotCodeEnv.setStartingTime();");
			// insertAfter without the finally flag runs only on a normal return, so no started
			// time is recorded when doStart throws.
			method.insertAfter("HotCodeEnv.setStartedTime();");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JETTY, "Failed to transform for Server.doStart()", e);
		}
	}

}
