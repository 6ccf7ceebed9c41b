/*
 * Makes SqlMapExecutorDelegate ReInitializable by adding a reinit that empties its
 * mappedStatements collection.
 */
package norbetro.plugin.ibatis.transform;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

import norbetro.plugin.ibatis.reload.ReInitializable;
import norbetro.plugin.ibatis.transform.base.AbstractIBatisBytecodeTransformer;

public class SqlMapExecutorDelegateTransformer extends AbstractIBatisBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool,
                             CtClass ctClass) throws Throwable {
        ctClass.addInterface(classPool.get(ReInitializable.class.getName()));

        // The body compiles only if the class has a field named mappedStatements with a clear()
        // method. Otherwise make throws, and nothing here catches it.
        ctClass.addMethod(CtNewMethod.make("public void reinit() { mappedStatements.clear(); }",
                ctClass ));
    }
}
