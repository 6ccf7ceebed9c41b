package norbetro.plugin.ibatis.transform.base;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.LoaderClassPath;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

/**
 * <p>
 * ibatis的插件基类，提供预导入的类
 */
public abstract class AbstractIBatisBytecodeTransformer extends JavassistBytecodeTransformer {
    /**
     * Add some imports into the class pool.
     *
     * @param classPool The class pool that you may wanna import some classes into.
     */
    @Override
    protected void addImports(ClassPool classPool) {
        // Keeps the imports the base transformer registers; the packages below are added on top of
        // them.
        super.addImports(classPool);

        // Lets Javassist resolve the plugin's own classes (monitor, reload) through the plugin's
        // class loader when compiling injected source.
        classPool.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
        classPool.importPackage("norbetro.plugin.ibatis.monitor");
        classPool.importPackage("norbetro.plugin.ibatis.reload");
        classPool.importPackage("norbetro.plugin.ibatis.reload.config");
        classPool.importPackage("com.ibatis.sqlmap.client");
        classPool.importPackage("com.ibatis.sqlmap.engine.builder.xml");
        classPool.importPackage("com.ibatis.sqlmap.engine.impl");
    }
}
