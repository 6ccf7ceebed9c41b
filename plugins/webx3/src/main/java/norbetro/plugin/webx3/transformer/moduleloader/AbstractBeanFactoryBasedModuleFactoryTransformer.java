/*
 * Replaces the body of Webx's AbstractBeanFactoryBasedModuleFactory.getModule(type, name) so a
 * module name that has not been registered can still be created on request. The new body reads the
 * factory's modules map (type, then name, to ModuleInfo) and its beans factory. When the name is
 * missing but other modules of that type exist, it takes the first entry the map's iterator
 * returns. It substitutes the requested name into that entry's class name and bean name, loads the
 * resulting class, registers a generic bean definition for it, caches a new ModuleInfo and returns
 * the bean. Modules already in the map are fetched by bean name. If setBody fails, the error is
 * logged and no exception leaves transform.
 */
package norbetro.plugin.webx3.transformer.moduleloader;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

import norbetro.plugin.webx3.transformer.base.AbstractWebx3BytecodeTransformer;

public class AbstractBeanFactoryBasedModuleFactoryTransformer extends AbstractWebx3BytecodeTransformer {
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass)
            throws Throwable {
    	// These imports let the body use ModuleInfo, ModuleKey and ModuleLoaderException by short
    	// name.
    	classPool.importPackage("com.alibaba.citrus.service.moduleloader.impl");
    	classPool.importPackage("com.alibaba.citrus.service.moduleloader.impl.factory");
    	classPool.importPackage("com.alibaba.citrus.service.moduleloader");
        replaceGetModule(classPool, ctClass);
    }
    
    /**
     * Replaces getModule so that a missing module of a known type is registered on demand,
     * derived from an existing module of the same type (the last occurrence of its name in its
     * class and bean names becomes the missing module's name).
     */
    private void replaceGetModule(ClassPool classPool, CtClass ctClass) {
    	try {
			// The overload is selected by its two String parameters: $1 is the module type and $2
			// the module name in the body below.
			CtMethod method = ctClass.getDeclaredMethod("getModule",
					classPool.get(new String[] { String.class.getName(), String.class.getName() }));
			// Unknown type, or a type with no modules, returns null. Example: the first entry has
			// name "Index", source "a.screen.Index" and bean "screen.Index", and the request is
			// "Detail". Replacing the last "Index" gives source "a.screen.Detail" and bean
			// "screen.Detail". The name is copied verbatim, so a request of "detail" would look
			// for class "a.screen.detail". A missing class, a beans factory that is not a
			// BeanDefinitionRegistry, or any other Throwable is swallowed and yields null. Because
			// the new ModuleInfo is stored before beans.getBean, a failure in getBean leaves the
			// entry cached. The next call then takes the known-module path, which wraps getBean
			// failures in ModuleLoaderException.
			method.setBody("{                                                                                                                           Map typedModules = (Map)modules.get($1);                                                                                         if (typedModules == null) {                                                                                                          return null;                                                                                                                 } else {                                                                                                                             ModuleInfo module = (ModuleInfo) typedModules.get($2);                                                                           if(module == null ) {                                                                                                                if(typedModules.size() > 0 ) {                                                                                                       Iterator iter = typedModules.entrySet().iterator();                                                                              Map$Entry entry = (Map$Entry) iter.next();                                                                                       ModuleInfo m = (ModuleInfo) entry.getValue();                                                                                    ModuleKey targetModuleKey = new ModuleKey($1, $2);                                                                               String moduleName = m.getKey().getModuleName();                                                                                  int sourceAt = m.getSource().lastIndexOf(moduleName);                                                                            int beanAt = m.getBeanName().lastIndexOf(moduleName);                                                                            String targetSource = sourceAt < 0 ? m.getSource() : m.getSource().substring(0, sourceAt) + $2 + m.getSource().substring(sourceAt + moduleName.length());         String targetBeanName = beanAt < 0 ? m.getBeanName() : m.getBeanName().substring(0, beanAt) + $2 + m.getBeanName().substring(beanAt + moduleName.length());                                                 ModuleInfo targetModuleInfo = new ModuleInfo(targetModuleKey, targetBeanName, targetSource);                                     try {                                                                                                                                Class mClass = Class.forName(targetSource);                                                                                      BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(mClass);                                             BeanDefinition moduleCreator = builder.getBeanDefinition();                                                                      BeanDefinitionRegistry registry = (BeanDefinitionRegistry) beans;                                                                registry.registerBeanDefinition(targetBeanName, moduleCreator);                                                                  typedModules.put($2, targetModuleInfo);                                                                                          return beans.getBean(targetBeanName);                                                                                        } catch (Throwable e) {                                                                                                          }                                                                                                                            }                                                                                                                                return null;                                                                                                                 }                                                                                                                                if (!beans.containsBean(module.getBeanName())) {                                                                                     return null;                                                                                                                 }                                                                                                                                try {                                                                                                                                return beans.getBean(module.getBeanName());                                                                                  } catch (Exception e) {                                                                                                              throw new ModuleLoaderException(\"Failure loading module: \" + $1 + \":\" + $2, e);                                          }                                                                                                                            }                                                                                                                                }");
		} catch (Throwable e) {
			// Logging instead of throwing means a compile failure in the long body never stops the
			// class from loading.
			HotCodeSDKLogger.getLogger().error(Tag.WEBX_3,
					"Failed to process AbstractBeanFactoryBasedModuleFactory.getModule(String, String).",
					e);
		}
    }

    @Override
    public String toString() {
        // Uses the runtime class, so a subclass reports its own name.
        return this.getClass().getName();
    }
}
