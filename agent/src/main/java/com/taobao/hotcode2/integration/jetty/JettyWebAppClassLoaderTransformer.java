/*
 * Rewrites a Jetty web app class loader so classes and resources can come from a workspace through
 * IntegrationFactory. transform applies three independent patches in order. findClass gets a
 * per-loader cache and a workspace lookup prepended. getResource and getResources get their
 * results passed through resource mapping. Each patch catches its own failures, so one that cannot
 * be applied does not stop the others.
 */
package com.taobao.hotcode2.integration.jetty;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class JettyWebAppClassLoaderTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        findClass(classPool, ctClass);
        findResource(classPool, ctClass);
        findResources(classPool, ctClass);
    }
    
    /**
     * The cache field is added first because the source inserted into findClass refers to it, and
     * Javassist compiles that source against the class as it stands when insertBefore runs.
     */
    private void findClass(ClassPool classPool, CtClass ctClass) {
        try {
            // Each loader instance has its own cache, so a web app never gets a class another
            // app's loader defined. Values are WeakReferences so cached classes can still be
            // collected.
            ctClass.addField(CtField.make("private ConcurrentMap __$$hotcode_classes = new ConcurrentHashMap();", ctClass));
            CtMethod findClassMethod = null;
            // When the loader declares no findClass of its own, one that just delegates to super
            // is added. This gives insertBefore a body in this class to prepend to, instead of
            // looking for an inherited method.
            try {
                findClassMethod = ctClass.getDeclaredMethod("findClass");
            } catch (NotFoundException nfe) {
                CtMethod findClass = CtNewMethod.make(""
                                                      + "          protected Class findClass(String name) throws ClassNotFoundException { "
                                                      + "            return super.findClass($1);                                            "
                                                      + "          }                                                                      " //
                                                      + "    }" //
                    , ctClass);
                ctClass.addMethod(findClass);
                findClassMethod = findClass;
            }
            
            // The prepended logic is keyed by the class name $1. A live cached class is returned
            // at once, and a cleared reference is removed so the lookup continues. Otherwise
            // loadClassFromWorkspace is asked with this loader ($0). A class it returns is cached
            // and returned; a null or a printed exception falls through to the original findClass
            // body. Example: the first findClass("a.B") hits the workspace and caches the class,
            // and a second call returns the cached class until it is collected.
            findClassMethod.insertBefore("" //
                                         + "                                                                                                 Class __$$clazz = null;                                                                              " //
                                         + "                                                                                                 WeakReference __$$clazzref = (WeakReference) __$$hotcode_classes.get($1);                            " //
                                         + "                                                                                                 if(__$$clazzref != null) {                                                                               " //
                                         + "                                                                                                 __$$clazz = (Class) __$$clazzref.get();                                                              " //
                                         + "                                                                                                 if(__$$clazz != null) return __$$clazz;                                                              " //
                                         + "                                                                                                 else __$$hotcode_classes.remove($1);                                                             " //
                                         + "                                                                                                 }                                                                                                    " //
                                         + "                                                                                                 try {                                                                                                    " //
                                         + "                                                                                                     __$$clazz = IntegrationFactory.getInstance().loadClassFromWorkspace($0, $1);                     " //
                                         + "                                                                                                 } catch(Exception e) {                                                                                   " //
                                         + "                                                                                                     e.printStackTrace();                                                                             " //
                                         + "                                                                                                 }                                                                                                    " //
                                         + "                                                                                                 if(__$$clazz != null) {                                                                                  " //
                                         + "                                                                                                     __$$hotcode_classes.put($1, new WeakReference(__$$clazz));                                           " //
                                         + "                                                                                                     return __$$clazz;                                                                                    " //
                                         + "                                                                                                 }                                                                                                                                                                                                   " //
                                         + "");
        } catch (Exception e) {
            // A failure here leaves findClass unpatched, though the cache field may already have
            // been added.
            HotCodeSDKLogger.getLogger().error(Tag.JETTY, "Failed to transform for Jetty WebAppClassLoader.findClass", e);
        }
    }
    
    /**
     * Patches getResource, not findResource, to run after the original lookup.
     */
    private void findResource(ClassPool classPool, CtClass ctClass) {
        try {
            CtMethod findResourceMethod = ctClass.getDeclaredMethod("getResource");
            // Only a non-null URL is mapped. It is wrapped as a URLResource and looked up with the
            // requested name $1 and this loader $0, and a mapped hit replaces the URL. A null
            // original result is returned as is, and a printed exception keeps the original URL.
            findResourceMethod.insertAfter("" //
                                           + "  if($_ != null) {                                                                                               " //
                                           + "    try {                                                                                                          " //
                                           + "      com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, $0);        " //
                                           + "      if(result != null) $_ = result.toURL();                                                                      " //
                                           + "    } catch(Exception e) {                                                                                         " //
                                           + "      e.printStackTrace();                                                                                   " //
                                           + "    }                                                                                                      " //
                                           + "  }");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.JETTY, "Failed to transform for Jetty WebAppClassLoader.getResource", e);
        }
    }
    
    private void findResources(ClassPool classPool, CtClass ctClass) {
        try {
            // getResources returns an Enumeration. findMappedResources gets the original
            // enumeration with the name and the loader, and when it returns non-null, its
            // enumeration is returned instead.
            CtMethod findResourcesMethod = ctClass.getDeclaredMethod("getResources");
            findResourcesMethod.insertAfter(""+
                                            "  if($_ != null) {                                                                                               " +
                                            "    try {                                                                                                          " +
                                            "      Enumeration result = IntegrationFactory.getInstance().findMappedResources($_, $1, $0);                     " +
                                            "      if(result != null) $_ = result;                                                                " +
                                            "    } catch(Exception e) {                                                                                         " +
                                            "      e.printStackTrace();                                                                                   " +
                                            "    }                                                                                                      " +
                                            "  }");
        } catch (NotFoundException e) {
            // A missing getResources is expected for the two loader classes compared here and is
            // not logged; for any other class it is logged. Unlike the other two patches, only
            // these two Javassist exceptions are caught here.
            if (!className.equals("org.mortbay.jetty.webapp.WebAppClassLoader")
                && !className.equals("runjettyrun.ProjectClassLoader")) { // 是runjettyrun启动,该transformer直接返回即可
                HotCodeSDKLogger.getLogger().error(Tag.JETTY, "Failed to transform for Jetty WebAppClassLoader.getResources", e);
            }
        } catch (CannotCompileException e) {
            HotCodeSDKLogger.getLogger().error(Tag.JETTY, "Failed to transform for Jetty WebAppClassLoader.getResources", e);
        }
    }
    
}
