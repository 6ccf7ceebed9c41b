/*
 * Sets up the Javassist class pool for Spring transformers so that code strings compiled into
 * Spring classes can name plugin and Spring types without package prefixes, while the parent's
 * imports stay in place.
 */
package norbetro.plugin.spring.transformer.base;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.LoaderClassPath;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

/**
 * spring 类字节码修改基类
 *
 */
public abstract class AbstractSpringBytecodeTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void addImports(ClassPool classPool) {
        super.addImports(classPool);
        // Lets the pool find classes through the loader that loaded this transformer, as well as
        // any paths the parent added.
        classPool.appendClassPath(new LoaderClassPath(this.getClass().getClassLoader()));
        // import packages;
        classPool.importPackage("norbetro.plugin.spring.support");
        classPool.importPackage("norbetro.plugin.spring.reload");
        classPool.importPackage("org.springframework.core.io");
        classPool.importPackage("org.springframework.beans");
        classPool.importPackage("org.springframework.beans.factory");
        classPool.importPackage("org.springframework.beans.factory.xml");
        classPool.importPackage("org.springframework.beans.factory.config");
        classPool.importPackage("org.springframework.beans.factory.parsing");
    }
}
