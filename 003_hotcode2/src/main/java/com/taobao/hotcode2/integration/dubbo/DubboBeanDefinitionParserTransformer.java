package com.taobao.hotcode2.integration.dubbo;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.bytecode.BadBytecode;
import com.taobao.hotcode2.third.party.lib.javassist.bytecode.CodeAttribute;
import com.taobao.hotcode2.third.party.lib.javassist.bytecode.CodeIterator;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class DubboBeanDefinitionParserTransformer extends JavassistBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        patchParse(classPool, ctClass);
    }

    private void patchParse(ClassPool classPool, CtClass ctClass) {
        try {
            CtMethod method = ctClass.getMethod("parse", "(Lorg/w3c/dom/Element;"
                + "Lorg/springframework/beans/factory/xml/ParserContext;Ljava/lang/Class;Z)"
                + "Lorg/springframework/beans/factory/config/BeanDefinition;");
            // Only the first matching pair in parse is rewritten; later pairs stay as they are.
            this.replaceFirstExceptionCode(191, 183, new byte[]{87}, method, ctClass);
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(
                Tag.DU_BBO,
                "Failed to transform for DubboBeanDefinitionParser.parse()",
                e);
        }
    }

    /**
     * Scans instructions in order. At the first instruction with aheadOpcode directly followed by
     * one with opcode, it writes code over the start of the follower and stops. A frozen class is
     * left unchanged without error.
     */
    private void replaceFirstExceptionCode(int opcode, int aheadOpcode, byte[] code, CtMethod method, CtClass ctClass) throws CannotCompileException, BadBytecode {
        CodeAttribute ca = method.getMethodInfo().getCodeAttribute();
        if(ca == null) {
            throw new CannotCompileException("no method body");
        } else {
            if(ctClass.isFrozen()){
                return;
            }
            CodeIterator iterator = ca.iterator();

            while(iterator.hasNext()) {
                int index = iterator.next();
                int c = iterator.byteAt(index);
                // The last instruction has no follower, so it cannot begin a pair.
                if(!iterator.hasNext()) {
                    continue;
                }
                int next = iterator.lookAhead();

                int cNext = iterator.byteAt(next);
                if(c == aheadOpcode && cNext == opcode) {
                    iterator.write(code, next);
                    break;
                }
            }
        }
    }
}
