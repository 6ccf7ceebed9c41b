package com.taobao.hotcode2.integration.jboss;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class ServerImplTransformer extends JavassistBytecodeTransformer {

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
		try {
			CtMethod method = ctClass.getDeclaredMethod("doStart");
			// The starting time is set before doStart's body runs. The started time is set only if
			// doStart returns normally.
			method.insertBefore("HotCodeEnv.setStartingTime();");
			method.insertAfter("HotCodeEnv.setStartedTime();");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS, "Failed to transform for ServerImpl.doStart()", e);
		}
	}

}
