/*
 * Rewrites an afterPropertiesSet method so that a throw directly after an INVOKESPECIAL call no
 * longer happens. transform hands the class to patchAfterPropertiesSet, which finds the method and
 * calls replaceExceptionCode to overwrite each matching ATHROW with POP. Any failure is logged
 * rather than propagated, so the class then stays as it was.
 */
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
import com.taobao.hotcode2.third.party.lib.javassist.bytecode.Opcode;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class ServiceBeanTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        patchAfterPropertiesSet(classPool, ctClass);
    }

    private void patchAfterPropertiesSet(ClassPool classPool, CtClass ctClass) {
        // getDeclaredMethod throws when the class declares no such method; that, like any bytecode
        // error, ends in the catch below.
        try {
            CtMethod method = ctClass.getDeclaredMethod("afterPropertiesSet");
            this.replaceExceptionCode(Opcode.ATHROW, Opcode.INVOKESPECIAL, new byte[]{Opcode.POP}, method, ctClass);

        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(
                    Tag.DU_BBO,
                    "Failed to transform for ServiceBean.afterPropertiesSet", e);
        }
    }


    /**
     * Where aheadOpcode is directly followed by opcode, code is written over the second
     * instruction; swapping the one-byte ATHROW for the one-byte POP drops the reference from the
     * stack and lets execution fall through, with no offsets shifting.
     */
    private void replaceExceptionCode(int opcode, int aheadOpcode, byte[] code, CtMethod method, CtClass ctClass) throws CannotCompileException, BadBytecode {
        CodeAttribute ca = method.getMethodInfo().getCodeAttribute();
        if(ca == null) {
            throw new CannotCompileException("no method body");
        } else {
            // A frozen class can no longer be edited, so it is skipped without an error.
            if(ctClass.isFrozen()){
                return;
            }
            CodeIterator iterator = ca.iterator();

            while ( iterator.hasNext() ) {
                int index = iterator.next();
                int c = iterator.byteAt(index);

                // The last instruction has no successor, so lookAhead is only used when one
                // exists.
                if ( !iterator.hasNext() ) {
                    continue;
                }

                int next = iterator.lookAhead();

                final int cNext = iterator.byteAt(next);

                if ( (c == aheadOpcode) && (cNext == opcode) ) {
                    iterator.write(code, next);
                }
            }
        }
    }

}
