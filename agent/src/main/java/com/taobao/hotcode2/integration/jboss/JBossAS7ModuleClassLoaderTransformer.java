/*
 * Extends the JBoss Modules class loader so that classes and resources can come from the HotCode
 * workspace and from extra plugin jars. transform imports packages for the injected source and
 * adds a per-loader class cache. It puts lookups at the start of findClass that return early on a
 * hit, adds addHotCode2URL and finishHotCode2URL for attaching jars, then post-processes the
 * results of findResource and findResources. The field and findClass steps are not wrapped in a
 * try, so their failures leave transform; each resource patch catches and logs its own failure.
 * URLs must be added before finishHotCode2URL runs.
 */
package com.taobao.hotcode2.integration.jboss;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class JBossAS7ModuleClassLoaderTransformer extends JavassistBytecodeTransformer {
	
	@Override
	protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
		// These imports let the source strings below use short names such as
		// URLClassLoaderAdapter, JarFile and JarFileResourceLoader.
		classPool.importPackage("com.taobao.hotcode2.adapter.jdk.classloader");
		classPool.importPackage("java.util.jar");
		classPool.importPackage("org.jboss.modules");
		// Each loader instance has its own cache, keyed by class name, so a module never gets a
		// class another module's loader defined. Values are WeakReferences so that cached classes
		// can still be unloaded.
		ctClass.addField(CtField.make("private ConcurrentMap __$$hotcode_classes = new ConcurrentHashMap();", ctClass));
						
		// Lookup order is the adapter, then the cache, then the workspace, and the first non-null
		// class is returned. The original findClass body runs only when all three miss. A cache
		// entry whose class was collected is removed before the workspace is tried, and a
		// workspace exception is printed and treated as a miss.
		ctClass.getDeclaredMethod("findClass").insertBefore("" +
				"           Class __$$clazz = URLClassLoaderAdapter.findClass($0, $1); " +
				"           if (__$$clazz != null) return __$$clazz; " +
				"           WeakReference __$$clazzref = (WeakReference) __$$hotcode_classes.get($1); " +
				"           if(__$$clazzref != null) {                                                              " +
				"              __$$clazz = (Class) __$$clazzref.get();                                                             " +
				"              if(__$$clazz != null) return __$$clazz;                                                             " +
				"              else __$$hotcode_classes.remove($1);                                                             " +
				"           }" +
				"           try {                                                                                                 " +
				"               __$$clazz = IntegrationFactory.getInstance().loadClassFromWorkspace($0, $1);                    " +
				"           } catch(Exception e) {                                                                                  " +
				"               e.printStackTrace();                                                                            " +
				"           }                                                                                                   " +
				"           if(__$$clazz != null) {                                                                                 " +
				"               __$$hotcode_classes.put($1, new WeakReference(__$$clazz));                                          " +
				"               return __$$clazz;                                                                               " +
				"           }                                                                                                   " +
				"           ");
				
				
		// URLs passed to addHotCode2URL, which ignores null, wait here until finishHotCode2URL
		// applies them.
		ctClass.addField(CtField.make("private List hotCode2PluginLibs = new ArrayList();", ctClass));
		ctClass.addMethod(CtNewMethod.make("public void addHotCode2URL(URL url) { if (url != null) hotCode2PluginLibs.add(url); }", ctClass));
		// finishHotCode2URL returns at once when no URLs were collected. Otherwise it copies the
		// current specs into a larger array and appends one jar spec per URL, each using
		// BooleanPathFilter.TRUE, then installs the array with setResourceLoaders. With 3 specs
		// and 2 URLs, the array has 5 slots; i is left at 3 by the copy loop and fills slots 3 and
		// 4. The list is never cleared, so each call appends every URL collected so far.
		ctClass.addMethod(CtNewMethod.make(""
				+ "        public void finishHotCode2URL() {  "
				+ "           if (hotCode2PluginLibs.isEmpty()) return;  "
				+ "                org.jboss.modules.ResourceLoaderSpec[] oldSourceList = paths.getSourceList(NO_RESOURCE_LOADERS); "
				+ "                org.jboss.modules.ResourceLoaderSpec[] newSourceList = new org.jboss.modules.ResourceLoaderSpec[oldSourceList.length + hotCode2PluginLibs.size()]; "
				+ "                int i = 0;  "
				+ "                for (;i < oldSourceList.length;i ++) {  "
                + "                    newSourceList[i] = oldSourceList[i]; "
                + "                }  "
				+ "                for (int j = 0;j < hotCode2PluginLibs.size();j ++) {  "
                + "                    String jarFileName = ((URL) hotCode2PluginLibs.get(j)).getFile();   "
                + "                    File jarFile = new File(jarFileName);  "
                + "                    JarFile jarFile = new JarFile(jarFile);  "
                + "                    JarFileResourceLoader jarFileResourceLoader = new JarFileResourceLoader(jarFile.getName(), jarFile);   "
                + "                    org.jboss.modules.ResourceLoaderSpec rls = ResourceLoaderSpec.createResourceLoaderSpec(jarFileResourceLoader, org.jboss.modules.filter.BooleanPathFilter.TRUE); "
                + "                    newSourceList[i++] = rls; "
                + "                }  "
                + "                setResourceLoaders(newSourceList);  "
				+ "         }", ctClass));
		// Each resource patch is attempted even when the other fails, because each one catches and
		// logs its own exception.
		findResource(classPool, ctClass);
		findResources(classPool, ctClass);
	}
	
	private void findResource(ClassPool classPool, CtClass ctClass) {
		try {
			CtMethod findResourceMethod = ctClass.getDeclaredMethod("findResource");
			// $_ holds findResource's own result. A null result is returned unchanged. A found URL
			// is wrapped as a URLResource and offered to findMappedResource with the name and this
			// loader, and only a non-null mapping replaces it. An exception keeps the original
			// URL.
			String body = "  if($_ != null) {                                                                                "
				+ "             try {                                                                                                          "
				+ "                 com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, $0);        "
				+ "                 if(result != null) $_ = result.toURL();                                                                "
				+ "             } catch(Exception e) {                                                                                         "
				+ "                 e.printStackTrace();                                                                                   "
				+ "             }                                                                                                      "
				+ "         }";
			findResourceMethod.insertAfter(body);
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS, "Failed to transform for JBoss ModuleClassLoader.findResource", e);
		}
	}
	
	private void findResources(ClassPool classPool, CtClass ctClass) {
		try {
			CtMethod findResourcesMethod = ctClass.getDeclaredMethod("findResources");
			// Same rule as findResource: a null enumeration is kept, findMappedResources may
			// substitute another one, and an exception keeps the original.
			String body = "  if($_ != null) {                                                                                            "
				+ "             try {                                                                                                          "
				+ "                 Enumeration result = IntegrationFactory.getInstance().findMappedResources($_, $1, $0);                     "
				+ "                 if(result != null) $_ = result;                                                                        "
				+ "             } catch(Exception e) {                                                                                         "
				+ "                 e.printStackTrace();                                                                                   "
				+ "             }                                                                                                      "
				+ "         }";
			findResourcesMethod.insertAfter(body);
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS, "Failed to transform for JBoss ModuleClassLoader.findResources", e);
		}
	}
	
	
}
