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

/**
 * Patches Tomcat's webapp class loader with Javassist so that class and resource lookups consult
 * IntegrationFactory. Workspace classes and mapped resources then take precedence over what Tomcat
 * itself finds.
 */
public class TomcatWebappClassLoaderTransformer extends JavassistBytecodeTransformer {

    private boolean isTomcat8;

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        // getDeclaredField throws when the field is absent. Its presence marks a loader that
        // receives all five patches.
        try {
            ctClass.getDeclaredField("hasExternalRepositories");
            isTomcat8 = false;
        }catch (Exception notFound) {
            // Without that field, a direct subclass of WebappClassLoaderBase is treated as Tomcat
            // 8 and is left unpatched.
            if(ctClass.getSuperclass().getName().equals("org.apache.catalina.loader.WebappClassLoaderBase")) {
                isTomcat8 = true;
            }
        }

        // WebAppClassLoader in Tomcat 8 does not have the hasExternalRepositories field
        if(!isTomcat8) {
            // Each patch catches and logs its own failure, so a missing method in one step does
            // not stop the remaining steps.
            hasExternalRepositories(classPool, ctClass);
            findClass(classPool, ctClass);
            findResource(classPool, ctClass);
            findResources(classPool, ctClass);
            getResourceAsStream(classPool, ctClass);
        }
    }

    private void hasExternalRepositories(ClassPool classPool, CtClass ctClass){
        try{
            CtConstructor[] cs = ctClass.getConstructors();
            for(CtConstructor c : cs){
                // Appended to the end of every constructor, so the flag is true on each new
                // instance whatever the constructor body assigned.
                c.insertAfter("hasExternalRepositories = true;");
            }
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.<init>", e);
        }
    }

    private void findClass(ClassPool classPool, CtClass ctClass){
        try{
            // Static cache keyed by class name. It holds WeakReferences so a cached class can
            // still be collected; a cleared entry is removed and the workspace is asked again.
            ctClass.addField(CtField.make("private static ConcurrentMap __$$hotcode_classes = new ConcurrentHashMap();", ctClass));
            CtMethod findClassMethod = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
            // Runs before the original body. A cached or workspace class returns early, and
            // Tomcat's own lookup runs only when both give null. Exceptions from the workspace
            // lookup are printed and fall through to that lookup.
            findClassMethod.insertBefore(
                    "                                                                                                 Class __$$clazz = null;                                                                              WeakReference __$$clazzref = (WeakReference) __$$hotcode_classes.get($1);                            if(__$$clazzref != null) {                                                                               __$$clazz = (Class) __$$clazzref.get();                                                              if(__$$clazz != null) return __$$clazz;                                                              else __$$hotcode_classes.remove($1);                                                             }                                                                                                    try {                                                                                                    __$$clazz = IntegrationFactory.getInstance().loadClassFromWorkspace($0, $1);                     } catch(Exception e) {                                                                                   e.printStackTrace();                                                                             }                                                                                                    if(__$$clazz != null) {                                                                                  __$$hotcode_classes.put($1, new WeakReference(__$$clazz));                                           return __$$clazz;                                                                                }                                                                                                                                                                                                         "
            );
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.findClass", e);
        }
    }

    private void findResource(ClassPool classPool, CtClass ctClass){
        try{
            CtMethod findResourceMethod = ctClass.getMethod("findResource", "(Ljava/lang/String;)Ljava/net/URL;");
            // Runs after the original body and only when Tomcat found a URL, so a name Tomcat
            // cannot find is never mapped. A non-null mapped resource replaces the URL; otherwise
            // the original is returned.
            findResourceMethod.insertAfter(
                    "  if($_ != null) {                                                                                               try {                                                                                                          com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, $0);        if(result != null) $_ = result.toURL();                                                                } catch(Exception e) {                                                                                         e.printStackTrace();                                                                                   }                                                                                                      }");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.findResource", e);
        }
    }

    private void findResources(ClassPool classPool, CtClass ctClass){
        try{
            CtMethod findResourcesMethod = ctClass.getMethod("findResources", "(Ljava/lang/String;)Ljava/util/Enumeration;");
            // Same rule as findResource: only a non-null enumeration is offered for mapping, and a
            // null result from the mapping keeps Tomcat's enumeration.
            findResourcesMethod.insertAfter(
                    "  if($_ != null) {                                                                                               try {                                                                                                          Enumeration result = IntegrationFactory.getInstance().findMappedResources($_, $1, $0);                     if(result != null) $_ = result;                                                                        } catch(Exception e) {                                                                                         e.printStackTrace();                                                                                   }                                                                                                      }");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.findResources", e);
        }
    }

    private void getResourceAsStream(ClassPool classPool, CtClass ctClass){
        try{
            CtMethod findResourcesMethod = ctClass.getMethod("getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;");
            // Only calls to findLoadedResource are rewritten. A stream found there is replaced by
            // one opened from the patched findResource, so mapped resources win over cached ones.
            // Any failure keeps the cached stream.
            findResourcesMethod.instrument(
                    new ExprEditor(){
                        @Override
                        public void edit(MethodCall m) throws CannotCompileException {
                            // Matched by name alone, so every call of that name inside the method
                            // is rewritten.
                            if(m.getMethodName().equals("findLoadedResource")){
                                m.replace("  $_ = $proceed($$);                                                                                 if ($_ != null) {                                                                                     try {                                                                                                  URL _url = findResource($1);                                                                       if (_url != null) {                                                                                    $_ = _url.openStream();                                                                        }                                                                                              } catch (Exception e) { }                                                                       }"
                                );
                            }
                        }
                    });
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for WebappClassLoader.getResourceAsStream", e);
        }
    }
}
