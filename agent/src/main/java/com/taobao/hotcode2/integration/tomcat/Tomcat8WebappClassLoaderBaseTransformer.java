/*
 * Patches Tomcat 8's WebappClassLoaderBase so that a web application's class loader looks in the
 * workspace through IntegrationFactory. transform applies five independent edits to the same
 * class: a flag set after every constructor, a cached workspace lookup in front of findClass,
 * mapping of findResource and findResources results, and a rewrite of how getResourceAsStream
 * handles findLoadedResource. Each edit catches and logs its own failure, so a missing method
 * skips only that edit.
 */
package com.taobao.hotcode2.integration.tomcat;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class Tomcat8WebappClassLoaderBaseTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        // The edits touch separate members, so their order does not change the result. The
        // getResourceAsStream rewrite calls findResource and reaches its mapping hook because both
        // live in the same class.
        hasExternalRepositories(classPool, ctClass);
        findClass(classPool, ctClass);
        findResource(classPool, ctClass);
        findResources(classPool, ctClass);
        getResourceAsStream(classPool, ctClass);
    }

    private void hasExternalRepositories(ClassPool classPool, CtClass ctClass) {
        try {
            CtConstructor[] cs = ctClass.getConstructors();
            for (CtConstructor c : cs) {
                // insertAfter runs the assignment at the end of each constructor, after any value
                // the constructor itself set, so every instance ends up with
                // hasExternalRepositories true.
                c.insertAfter("hasExternalRepositories = true;");
            }
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoaderBase.<init>", e);
        }
    }

    private void findClass(ClassPool classPool, CtClass ctClass) {
        try {
            // Each loader instance has its own cache, keyed by class name, so a web application
            // never gets a class another application's loader defined. If addField throws, the
            // findClass hook below is skipped too.
            ctClass.addField(CtField.make("private ConcurrentMap __$$hotcode_classes = new ConcurrentHashMap();", ctClass));
            CtMethod ctMethod = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
            // Runs before the original findClass body. A live cached class is returned at once,
            // and a cleared weak reference is dropped from the cache. Otherwise
            // loadClassFromWorkspace is given this loader ($0) and the name ($1). A non-null
            // result is cached weakly, so the cache alone does not keep the class reachable, and
            // is then returned. A null result, or an exception that was printed, falls through to
            // Tomcat's own findClass.
            ctMethod.insertBefore("                                                                                                 " +
                    " Class __$$clazz = null;                                                                   " +
                    " WeakReference __$$clazzref = (WeakReference) __$$hotcode_classes.get($1);                 " +
                    " if(__$$clazzref != null)  {                                                                " +
                    "   __$$clazz = (Class) __$$clazzref.get();                                                     " +
                    "   if(__$$clazz != null) return __$$clazz;                                                     " +
                    "   else __$$hotcode_classes.remove($1);                                                        " +
                    " }                                                                                             " +
                    " try {                                                                                         " +
                    "   __$$clazz = IntegrationFactory.getInstance().loadClassFromWorkspace($0, $1);      " +
                    " } catch(Exception e) {                                                                        " +
                    "   e.printStackTrace();                                                                        " +
                    " }                                                                                             " +
                    " if(__$$clazz != null) {                                                                       " +
                    "   __$$hotcode_classes.put($1, new WeakReference(__$$clazz));                                  " +
                    "   return __$$clazz;                                                                           " +
                    " }                                                                                             " +
                    "                                                                                               ");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoaderBase.findClass", e);
        }
    }

    private void findResource(ClassPool classPool, CtClass ctClass) {
        try {
            // Only a non-null result is offered for mapping, with this loader as the third
            // argument. Unlike the ApplicationContext patches, there is no fallback for a resource
            // Tomcat did not find, and an exception keeps Tomcat's URL.
            CtMethod ctMethod = ctClass.getMethod("findResource", "(Ljava/lang/String;)Ljava/net/URL;");
            ctMethod.insertAfter("  if($_ != null) {                                                                                               " +
                    "     try {                                                                                                          " +
                    "          com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, $0);       " +
                    "          if(result != null) $_ = result.toURL();                                                                       " +
                    "     } catch(Exception e) {                                                                                  " +
                    "          e.printStackTrace();                                                                              " +
                    "     }                                                                                                     " +
                    "  }");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoaderBase.findResource", e);
        }
    }

    private void findResources(ClassPool classPool, CtClass ctClass) {
        try {
            CtMethod ctMethod = ctClass.getMethod("findResources", "(Ljava/lang/String;)Ljava/util/Enumeration;");
            // Tomcat's whole Enumeration goes to findMappedResources along with the name and the
            // loader. A non-null return replaces it; null or an exception keeps the original.
            ctMethod.insertAfter("  if($_ != null) {                                                                                               " +
                    "     try {                                                                                                          " +
                    "         Enumeration result = IntegrationFactory.getInstance().findMappedResources($_, $1, $0);                     " +
                    "         if(result != null) $_ = result;                                                                        " +
                    "     } catch(Exception e) {                                                                                  " +
                    "         e.printStackTrace();                                                                              " +
                    "     }                                                                                                     " +
                    "  }");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoaderBase.findResources", e);
        }
    }

    private void getResourceAsStream(ClassPool classPool, CtClass ctClass) {
        try {
            CtMethod ctMethod = ctClass.getMethod("getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;");
            // Rather than replacing the body, only the calls to findLoadedResource inside
            // getResourceAsStream are rewritten, and every other call is left as it is.
            ctMethod.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    if (m.getMethodName().equals("findLoadedResource")) {
                        // Inside replace, $1 is the argument of the findLoadedResource call and $_
                        // is its result. When that result is non-null, it is swapped for a stream
                        // opened on findResource's URL, which has already passed through the
                        // findResource hook above, so a mapped resource takes precedence. A null
                        // URL, or any exception, keeps the original value.
                        m.replace("  $_ = $proceed($$);                                                                                 " +
                                " if ($_ != null) {                                                                                     " +
                                " try {                                                                                                  " +
                                "            URL _url = findResource($1);                                                                        " +
                                "            if (_url != null) {                                                                                     " +
                                "                $_ = _url.openStream();                                                                        " +
                                "            }                                                                                              " +
                                " } catch (Exception e) { " +
                                "} " +
                                "}");
                    }
                }
            });
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoaderBase.getResourceAsStream", e);
        }
    }

}
