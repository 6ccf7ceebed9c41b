/*
 * Makes XmlParserState ReInitializable, so the reinit that SqlMapConfigParserTransformer adds for
 * the state layout can clear the state's sqlIncludes.
 */
package norbetro.plugin.ibatis.transform;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

import norbetro.plugin.ibatis.reload.ReInitializable;
import norbetro.plugin.ibatis.transform.base.AbstractIBatisBytecodeTransformer;

public class XmlParserStateTransformer extends AbstractIBatisBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool,
                             CtClass ctClass) throws Throwable {
        ctClass.addInterface(classPool.get(ReInitializable.class.getName()));

        // The body needs a field named sqlIncludes with clear(). If it is missing, the compile
        // error leaves transform uncaught.
        ctClass.addMethod(CtNewMethod.make("public void reinit() { sqlIncludes.clear(); }",
                ctClass ));
    }
}
