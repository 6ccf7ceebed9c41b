/*
 * Common base for the Webx 3 transformers. Before a subclass compiles Javassist source snippets,
 * addImports widens the class pool so that the short type names used in those snippets can be
 * resolved.
 */
package norbetro.plugin.webx3.transformer.base;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.LoaderClassPath;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public abstract class AbstractWebx3BytecodeTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void addImports(ClassPool classPool) {
        // The parent's imports are kept first; the ones below only add to them.
        super.addImports(classPool);
        // Appends the loader that loaded this transformer to the search path. Injected code can
        // then resolve classes visible to the plugin, such as the Spring support helpers, not only
        // those the pool already knows.
        classPool.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
        // importPackage works like a wildcard import for snippet compilation. It lets snippets
        // write names such as BeanFactory, DefaultListableBeanFactory or WebxApplicationContext
        // without qualification.
        classPool.importPackage("norbetro.plugin.spring.support");
        {
        	classPool.importPackage("norbetro.plugin.spring.reload");
            classPool.importPackage("org.springframework.beans");
            classPool.importPackage("org.springframework.core.io");
            classPool.importPackage("org.springframework.context");
            classPool.importPackage("org.springframework.web.context");
            classPool.importPackage("org.springframework.beans.factory");
            classPool.importPackage("org.springframework.beans.factory.xml");
            classPool.importPackage("org.springframework.beans.factory.config");
            classPool.importPackage("org.springframework.beans.factory.parsing");
            classPool.importPackage("org.springframework.beans.factory.support");
        }
        {
            classPool.importPackage("com.alibaba.citrus.webx");
            classPool.importPackage("com.alibaba.citrus.webx.context");
        }
        {
        	classPool.importPackage("com.alibaba.citrus.service.resource");
        	classPool.importPackage("com.alibaba.citrus.service.resource.impl");
        	classPool.importPackage("com.alibaba.citrus.springext.support.context");
        }
        
        {
        	// The form packages make FormServiceImpl and FormConfigImpl usable by short name in
        	// the form transformer's injected code.
        	classPool.importPackage("com.alibaba.citrus.service.form.impl");
        	classPool.importPackage("com.alibaba.citrus.service.form.impl.configuration");
        }
    }
}
