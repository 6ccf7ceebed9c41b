/*
 * Patches a Tomcat-style webapp class loader class with Javassist so that its class and resource
 * lookups go through the hot-code integration layer. transform first decides whether to patch at
 * all. A declared field named hasExternalRepositories marks a loader to patch. If that field is
 * absent and the superclass is one of three listed names, the loader is left alone. When patching,
 * it forces that field to true in every constructor and puts a workspace lookup with a per-loader
 * weak cache in front of findClass. It also passes findResource and findResources results through
 * a mapping step, and makes getResourceAsStream reopen found resources through findResource. Each
 * patch step catches and logs its own failures, so one failing step does not stop the later ones.
 */
package com.taobao.hotcode2.integration.tomcat;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;

public class TomcatWebappClassLoaderTransformer extends JavassistBytecodeTransformer {

    /**
     * Set by each transform call and read right after it. It lives on the transformer instance, so
     * when the field is absent and the superclass matches none of the listed names, the value from
     * the previous call is kept.
     */
    private boolean isTomcat8;

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        try {
            // Javassist throws NotFoundException when the class itself declares no field of this
            // name, which sends control to the superclass check below.
            ctClass.getDeclaredField("hasExternalRepositories");
            isTomcat8 = false;
        } catch (Exception e) {
            String superClassName = ctClass.getSuperclass().getName();
            // Only these exact superclass names switch patching off; any other superclass leaves
            // isTomcat8 as it was.
            if(superClassName.equals("org.apache.catalina.loader.WebappClassLoaderBase") || superClassName.equals("com.taobao.catalina.loader.AliWebappClassLoaderBase") || 
                    superClassName.equals("com.taobao.tomcat.container.context.loader.AliWebappClassLoaderBase") ) {
                isTomcat8 = true;
            }
        }

        // Loaders that declare hasExternalRepositories get all five edits below; loaders flagged
        // here pass through without any change.
        if(!isTomcat8) {
            hasExternalRepositories(classPool, ctClass);

            findClass(classPool, ctClass);
            findResource(classPool, ctClass);
            findResources(classPool, ctClass);

            getResourceAsStream(classPool, ctClass);
        }
    }
    
    /**
     * insertAfter appends the assignment to the end of every constructor body. Each instance
     * therefore ends construction with hasExternalRepositories true, whatever the constructor set
     * earlier. A constructor that throws never reaches the inserted code.
     */
    private void hasExternalRepositories(ClassPool classPool, CtClass ctClass) {
        try {
            CtConstructor[] constructors = ctClass.getConstructors();
            for(CtConstructor constructor : constructors) {
                constructor.insertAfter("hasExternalRepositories = true;");
            }
        } catch(Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.<init>", e);
        }
    }


    private void findClass(ClassPool classPool, CtClass ctClass) {
        try {
            // One cache per loader instance, so a webapp never gets a class another webapp's
            // loader defined. The unqualified names here and in the injected code compile only if
            // the class pool imports their packages.
            ctClass.addField(CtField.make("private ConcurrentMap __$$hotcode_classes = new ConcurrentHashMap();", ctClass));
            // Looks the method up by name and JVM descriptor, findClass(String) returning Class.
            // If it is absent, Javassist throws NotFoundException and the catch below logs it.
            CtMethod findClassMethod = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
            // Inserted at the start of findClass, where $0 is the loader and $1 the requested
            // class name. The cache is tried first: a live WeakReference returns its class, and a
            // cleared one is removed. Then IntegrationFactory is asked for a workspace copy. A
            // non-null answer is cached and returned. A null answer, or an exception (printed, not
            // rethrown), falls through to the original findClass body. Two calls for one name with
            // a workspace hit reach the workspace once while the class stays reachable.
            findClassMethod.insertBefore("                                                                                                 " +
                    "Class __$$clazz = null;                                                                              " +
                    "WeakReference __$$clazzref = (WeakReference) __$$hotcode_classes.get($1);                            " +
                    "if(__$$clazzref != null) {                                                                               " +
                    "__$$clazz = (Class) __$$clazzref.get();                                                              " +
                    "if(__$$clazz != null) return __$$clazz;                                                              " +
                    "else __$$hotcode_classes.remove($1);                                                             }                                                                                                    " +
                    "try {                                                                                                    " +
                    "__$$clazz = IntegrationFactory.getInstance().loadClassFromWorkspace($0, $1);                     " +
                    "} catch(Exception e) {                                                                                   " +
                    "e.printStackTrace();                                                                             }                                                                                                    " +
                    "if(__$$clazz != null) {                                                                                  " +
                    "__$$hotcode_classes.put($1, new WeakReference(__$$clazz));                                           " +
                    "return __$$clazz;                                                                                " +
                    "}                                                                                                                                                                                                        ");
        } catch(Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.findClass", e);
        }
    }

    private void findResource(ClassPool classPool, CtClass ctClass) {
        try {
            CtMethod findResourceMethod = ctClass.getMethod("findResource", "(Ljava/lang/String;)Ljava/net/URL;");
            // The appended code runs after findResource returns normally, with $_ holding its
            // result. Only a non-null URL is offered to findMappedResource, wrapped as a
            // URLResource together with the name and the loader. A non-null mapped resource
            // replaces the return value with its URL; a null answer or an exception keeps the
            // original. A name the original lookup cannot find therefore still returns null.
            findResourceMethod.insertAfter(
                    "  if($_ != null) {                                                                                               " +
                            "try {                                                                                                          " +                           
                            "com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, $0);        " +
                            "if(result != null) $_ = result.toURL();                                                                " + 	
                            "} catch(Exception e) {                                                                                         " +
                            "e.printStackTrace();                                                                                   " +
                            "}                                                                                                      " +
                    "}");
        } catch(Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.findResource", e);
        }
    }

    private void findResources(ClassPool classPool, CtClass ctClass) {
        try {
            CtMethod findResourcesMethod = ctClass.getMethod("findResources", "(Ljava/lang/String;)Ljava/util/Enumeration;");
            // Same pattern as findResource, but the whole Enumeration goes to findMappedResources
            // and is replaced only by a non-null result.
            findResourcesMethod.insertAfter(
                    "  if($_ != null) {                                                                                               " +
                            "try {                                                                                                          " +                           
                            "Enumeration result = IntegrationFactory.getInstance().findMappedResources($_, $1, $0);                     " +                          
                            "if(result != null) $_ = result;                                                                        " + 	
                            "} catch(Exception e) {                                                                                         " +
                            "e.printStackTrace();                                                                                   " +
                            "}                                                                                                      " +
                    "}");
        } catch(Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.findResources", e);
        }

    }
	
	private void getResourceAsStream(ClassPool classPool, CtClass ctClass) {
		try {
            CtMethod getResourceAsStreamMethod = ctClass.getMethod("getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;");
            // 只对findLoadedResource需要修改(其它的findLoadedClass似乎不需要):
			getResourceAsStreamMethod.instrument(new ExprEditor() {  
				public void edit(MethodCall m) throws CannotCompileException {	
					if(m.getMethodName().equals("findLoadedResource")) {
						// $proceed($$) keeps the original call. When it yields a stream,
						// findResource is called with the same name ($1 here is the argument of
						// that findLoadedResource call), and the stream of a non-null URL replaces
						// the result. Any exception, including one from openStream, is swallowed,
						// and the stream from findLoadedResource stays in place.
						m.replace(
							"  $_ = $proceed($$);                                                                                 " +
							// 在findLoadedResource结束后添置
							"if ($_ != null) {                                                                                     " +
							// 如果不为null，要检查 reloadable中是否存在此资源
							"try {                                                                                                  " +                           
							"URL _url = findResource($1);                                                                       " +                          
							"if (_url != null) {                                                                                    " + 	
							"$_ = _url.openStream();                                                                        " +
							"}                                                                                              " +
							"} catch (Exception e) { }                                                                       }");
					}
				}
			});
        } catch(Exception e) {
        	HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.getResourceAsStream", e);
        }
	}
}
