package com.taobao.hotcode2.integration.jboss;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;

/**
 * 
 * Add class path to JBoss ModuleClassLoader, which is customized as plugin
 * library for hotcode.
 * 
 */
public class JBossAS7ModuleClassLoaderTransformer extends JavassistBytecodeTransformer {
	@Override
	protected void transform(ClassLoader classLoader, ClassPool classPool, CtClass ctClass) throws Throwable {
		classPool.importPackage("com.taobao.hotcode2.adapter.jdk.classloader");
		classPool.importPackage("java.util.jar");
		classPool.importPackage("org.jboss.modules");

		/** optimize findClass for reloadable */
		CtField field = CtField.make("private static ConcurrentMap __$$hotcode_classes = new ConcurrentHashMap();",
				ctClass);
		// The map is static, so it is shared by every loader of this class and keyed by class name
		// only. Values are WeakReferences, so the cache alone does not keep a class reachable.
		ctClass.addField(field);
		// Prologue order: URLClassLoaderAdapter first, then the cache (entries whose referent was
		// cleared are removed), then the workspace load. Workspace exceptions are printed and
		// treated as a miss. Only a non-null workspace result is cached. When all three yield
		// null, the original findClass runs.
		ctClass.getDeclaredMethod("findClass")
				.insertBefore("           Class __$$clazz = URLClassLoaderAdapter.findClass($0, $1);                                     "
						+ "if (__$$clazz != null) return __$$clazz;                                                        "
						+ "WeakReference __$$clazzref = (WeakReference) __$$hotcode_classes.get($1);                            "
						+ "if(__$$clazzref != null) {                                                                                 "
						+ "__$$clazz = (Class) __$$clazzref.get();                                                              "
						+ "if(__$$clazz != null) return __$$clazz;                                                              "
						+ "else __$$hotcode_classes.remove($1);                                                             }                                                                                     "
						+ "try {                                                                                                      "
						+ "__$$clazz = IntegrationFactory.getInstance().loadClassFromWorkspace($0, $1);                     } catch(Exception e) {                                                                                   "
						+ "e.printStackTrace();                                                                             }                                                                                                    "
						+ "if(__$$clazz != null) {                                                                                  "
						+ "__$$hotcode_classes.put($1, new WeakReference(__$$clazz));                                      "
						+ "return __$$clazz;                                                                                }                                                                                 "
						+ "                                                                                               ");

		/** use hook to add JBoss ModuleLoader's jar file path */
		field = CtField.make("private List hotCode2PluginLibs = new ArrayList();", ctClass);
		// This collects plugin jar URLs and ignores nulls. Nothing changes the loader's paths
		// until finishHotCode2URL is called.
		ctClass.addField(field);
		CtMethod method = CtNewMethod
				.make("public void addHotCode2URL(URL url) { if (url != null) hotCode2PluginLibs.add(url); }", ctClass);
		ctClass.addMethod(method);

		// This rebuilds paths with the existing resource loaders first and one jar loader per
		// collected URL after them; i carries on from the copy loop. For example, 3 old entries
		// plus 2 URLs gives 5 entries. An empty list returns early and leaves paths unchanged. The
		// new Paths gets an empty map as its second argument. Each jar uses
		// BooleanPathFilter.TRUE, which JBossAS7BooleanPathFilterTransformer makes public.
		String code = "         public void finishHotCode2URL() {                                                                            "
				+ "if (hotCode2PluginLibs.isEmpty()) return;                                                                 "
				+ "org.jboss.modules.ResourceLoaderSpec[] oldSourceList = paths.getSourceList(NO_RESOURCE_LOADERS);          "
				+ " "
				+ "org.jboss.modules.ResourceLoaderSpec[] newSourceList =                                                    "
				+ " "
				+ "new org.jboss.modules.ResourceLoaderSpec[oldSourceList.length + hotCode2PluginLibs.size()];  "
				+ "int i =  0;                                                                                                "
				+ "for (;i < oldSourceList.length;i ++) {                                                                        "
				+ "newSourceList[i] = oldSourceList[i];                                                                  }                                                                                                         "
				+ "for (int j = 0;j < hotCode2PluginLibs.size();j ++) {                                                          "
				+ "String jarFileName = ((URL) hotCode2PluginLibs.get(j)).getFile();                                         File jarFile = new File(jarFileName);                                                                     "
				+ "JarFile jarFile = new JarFile(jarFile);                                                                   "
				+ "JarFileResourceLoader jarFileResourceLoader = new JarFileResourceLoader(jarFile.getName(), jarFile);      "
				+ "org.jboss.modules.ResourceLoaderSpec rls = ResourceLoaderSpec.createResourceLoaderSpec(jarFileResourceLoader, org.jboss.modules.filter.BooleanPathFilter.TRUE);      "
				+ "newSourceList[i ++] = rls;                                                                             }                                                                                                         paths = new Paths(newSourceList, Collections.emptyMap());                                               }";
		method = CtNewMethod.make(code, ctClass);
		ctClass.addMethod(method);

		// The resource hooks catch and log their own failures, so a failure there does not undo
		// the class-loading changes above.
		findResource(classPool, ctClass);
		findResources(classPool, ctClass);
	}

	private void findResource(ClassPool classPool, CtClass ctClass) {
		try {
			CtMethod findResourceMethod = ctClass.getDeclaredMethod("findResource");
			// Only a non-null original URL is remapped. A null mapping or any exception (printed)
			// keeps the original result.
			findResourceMethod.insertAfter("  if($_ != null) {                                                                                               "
					+ "try {                                                                                                          "
					+ "com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, $0);        "
					+ "if(result != null) $_ = result.toURL();                                                                } catch(Exception e) {                                                                                         "
					+ "e.printStackTrace();                                                                                   }                                                                                                      }");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS,
					"Failed to transform for JBoss ModuleClassLoader.findResource", e);
		}
	}

	private void findResources(ClassPool classPool, CtClass ctClass) {
		try {
			CtMethod findResourcesMethod = ctClass.getDeclaredMethod("findResources");
			// Only a non-null original enumeration is remapped. A null mapping or any exception
			// (printed) keeps the original result.
			findResourcesMethod.insertAfter("  if($_ != null) {                                                                                           "
					+ "    try {                                                                                                          "
					+ "        Enumeration result = IntegrationFactory.getInstance().findMappedResources($_, $1, $0);                     "
					+ "    if(result != null) $_ = result;                                                                        } catch(Exception e) {                                                                                         "
					+ "e.printStackTrace();                                                                                   }                                                                                                      }");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.JBOSS,
					"Failed to transform for JBoss ModuleClassLoader.findResources", e);
		}
	}
}
