/*
 * Injects code at the end of an org.mortbay Jetty getResource(String) so the Resource it returns
 * can be swapped for one that IntegrationFactory maps. transform only calls patchGetResource,
 * which compiles the inserted source through Javassist. A FileResource result is looked up by its
 * backing File; a null or any other result is looked up by the requested path alone. A failure to
 * patch is logged and the class is left as loaded.
 */
package com.taobao.hotcode2.integration.jetty;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class HSFJettyWebAppContextTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        patchGetResource(ctClass);
    }
    
    private void patchGetResource(CtClass ctClass) {
        try {
            // The descriptor picks the overload that takes a String and returns
            // org.mortbay.resource.Resource. Javassist's getMethod also searches superclasses and
            // throws NotFoundException if nothing matches, which the catch below logs.
            CtMethod getResourceMethod = ctClass.getMethod("getResource", "(Ljava/lang/String;)Lorg/mortbay/resource/Resource;");
            // In the inserted code $_ is the method's return value and $1 its path argument.
            // Example: the original returns a FileResource for /WEB-INF/a.xml and the mapping
            // yields a resource, so the caller gets a new FileResource built from that resource's
            // URL. If the mapping returns null, the original stays. An exception inside is printed
            // and leaves $_ unchanged, so a failed lookup never breaks the call.
            getResourceMethod.insertAfter("" //
                                          + "  try {                                                                                                          " //
                                          + "    if($_ != null && $_ instanceof org.mortbay.resource.FileResource) {                                            " //
                                          + "      File _file = $_.getFile();                                                                                 " //
                                          + "      com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.FileResource(_file), $1, null);        " //
                                          + "      if(result != null) $_ = new org.mortbay.resource.FileResource(result.toURL());                         " //
                                          + "    } else {                                                                                                       " //
                                          + "      String n = $1;                                                                                             " //
                                          + "      com.taobao.hotcode2.res.Resource res = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.DummyResource(n), $1, null);        " //
                                          + "      if (res != null) $_ = new org.mortbay.resource.FileResource(res.toURL());" //
                                          + "    }                                                                                                      " //
                                          + "  } catch(Exception e) {                                                                                         " //
                                          + "    e.printStackTrace();                                                                                   " //
                                          + "  }                                                                                                          " //
                                          + "");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.HSF_JTY, "Failed to transform for HSFJettyWebAppContext.getResource", e);
        }
    }

}
