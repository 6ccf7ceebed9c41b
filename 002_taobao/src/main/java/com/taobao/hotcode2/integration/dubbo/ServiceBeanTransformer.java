package com.taobao.hotcode2.integration.dubbo;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;

/**
 * Patches ServiceBean.afterPropertiesSet so that every exception thrown right
 * after an invokespecial is popped instead of thrown.
 */
public class ServiceBeanTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		patchAfterPropertiesSet(classPool, ctClass);
	}

	private void patchAfterPropertiesSet(ClassPool cp, CtClass ctClass) {
		try {
			// getDeclaredMethod matches by name alone. A missing method throws, and the catch only
			// logs it.
			CtMethod method = ctClass.getDeclaredMethod("afterPropertiesSet");

			byte[] pop = new byte[] { 0x57 }; // pop
			// 183/invokespecial, 191/athrow
			replaceExceptionCode(191, 183, pop, method, ctClass);
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.DU_BBO, "Failed to transform for ServiceBean.afterPropertiesSet",
					e);
		}
	}

	private void replaceExceptionCode(int opCode, int preOp, byte[] newRetBytes, CtMethod ctMethod, CtClass ctClass)
			throws CannotCompileException, BadBytecode {
		CodeAttribute ca = ctMethod.getMethodInfo().getCodeAttribute();
		if (ca == null)
			throw new CannotCompileException("no method body");

		// A frozen class is left as it is, and no error is reported.
		if (ctClass.isFrozen()) {
			return;
		}

		CodeIterator it = ca.iterator();
		while (it.hasNext()) {
			int index = it.next();
			int op = it.byteAt(index);
			if (!it.hasNext())
				continue;

			int nextIndex = it.lookAhead();
			int nextOp = it.byteAt(nextIndex);
			if (op == preOp && nextOp == opCode) {
				// There is no break, so every invokespecial/athrow pair in the method is
				// rewritten. Each write is one byte over one byte, so later offsets stay valid.
				it.write(newRetBytes, nextIndex);
			}
		}
	}
}
