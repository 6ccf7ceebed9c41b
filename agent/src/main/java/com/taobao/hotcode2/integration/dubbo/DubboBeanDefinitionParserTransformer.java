/*
 * Rewrites the parse method with the (Element, ParserContext, Class, boolean) signature so that,
 * at the first place where an athrow directly follows an invokespecial, the athrow becomes a pop
 * and the exception object is discarded. transform delegates to patchParse, which finds the method
 * and calls replaceFirstExceptionCode to edit it in place; any failure is logged and the class
 * stays unchanged.
 */
package com.taobao.hotcode2.integration.dubbo;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.bytecode.BadBytecode;
import com.taobao.hotcode2.third.party.lib.javassist.bytecode.CodeAttribute;
import com.taobao.hotcode2.third.party.lib.javassist.bytecode.CodeIterator;
import com.taobao.hotcode2.third.party.lib.javassist.bytecode.Opcode;

/**
 * Patches DubboBeanDefinitionParser.parse so that the first exception thrown
 * right after an invokespecial is popped instead of thrown.
 */
public class DubboBeanDefinitionParserTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		patchParse(classPool, ctClass);
	}

	private void patchParse(ClassPool cp, CtClass ctClass) {
		try {
			// The lookup is by name plus full descriptor, so overloads with other signatures are
			// never touched; if this one is absent the exception is caught and logged below.
			CtMethod method = ctClass.getMethod("parse",
					"(Lorg/w3c/dom/Element;Lorg/springframework/beans/factory/xml/ParserContext;Ljava/lang/Class;Z)Lorg/springframework/beans/factory/config/BeanDefinition;");

			byte[] pop = new byte[] { Opcode.POP }; // pop
			// 183/invokespecial, 191/athrow
			replaceFirstExceptionCode(Opcode.ATHROW, Opcode.INVOKESPECIAL, pop, method, ctClass);
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.DU_BBO, "Failed to transform for DubboBeanDefinitionParser.parse()",
					e);
		}
	}

	/**
	 * Both opcodes here are single bytes, so writing one byte over the athrow keeps the code
	 * length and all branch offsets unchanged.
	 */
	private void replaceFirstExceptionCode(int opCode, int preOp, byte[] newRetBytes, CtMethod ctMethod,
			CtClass ctClass) throws CannotCompileException, BadBytecode {
		CodeAttribute ca = ctMethod.getMethodInfo().getCodeAttribute();
		if (ca == null)
			throw new CannotCompileException("no method body");

		// A frozen CtClass can no longer be modified, so the method returns silently without
		// editing anything.
		if (ctClass.isFrozen()) {
			return;
		}

		CodeIterator it = ca.iterator();
		while (it.hasNext()) {
			int index = it.next();
			int op = it.byteAt(index);
			// The last instruction has no successor to pair with.
			if (!it.hasNext())
				continue;

			// lookAhead gives the next instruction's index without advancing, so the loop still
			// visits every instruction in turn.
			int nextIndex = it.lookAhead();
			int nextOp = it.byteAt(nextIndex);
			if (op == preOp && nextOp == opCode) {
				it.write(newRetBytes, nextIndex);
				// Stop after the first match so that any later invokespecial/athrow pairs keep
				// their original behavior.
				break;
			}
		}
	}
}
