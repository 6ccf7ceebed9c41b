/*
 * Patches getResource(String) returning URL on the Jetty web app context so its URL can be
 * replaced by one that IntegrationFactory maps. A found URL is looked up by its own location and a
 * missing one by the requested path, so a mapping can also supply resources the web app lacks. A
 * failure to patch is logged and leaves the class as loaded.
 */
package com.taobao.hotcode2.integration.jetty;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class WebAppContextContextTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        // The imports must be registered before patchGetResource, because insertAfter compiles the
        // inserted source at once and resolves unqualified names through the pool's imported
        // packages.
        classPool.importPackage("org.eclipse.jetty.webapp");
        classPool.importPackage("org.eclipse.jetty.util.resource");
        patchGetResource(ctClass);
    }

    private void patchGetResource(CtClass ctClass) {
        try {
            CtMethod getResourceMethod = ctClass.getMethod("getResource", "(Ljava/lang/String;)Ljava/net/URL;");
            // $_ is the returned URL and $1 the path. Example: an original null for /missing.jsp
            // becomes the mapped resource's URL when the DummyResource lookup by that name hits.
            // The third argument is null here, whereas the class loader patch passes the loader.
            // An exception is printed and the original result is kept.
            getResourceMethod.insertAfter("" //
                                          + "  try {                                                                                                          " //
                                          + "    if($_ != null) {                                                                                               " //
                                          + "      com.taobao.hotcode2.res.Resource result = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.URLResource($_), $1, null);        " //
                                          + "      if(result != null) $_ = result.toURL();                                                                " //
                                          + "    } else {                                                                                                       " //
                                          + "      String n = $1;                                                                                             " //
                                          + "      com.taobao.hotcode2.res.Resource res = IntegrationFactory.getInstance().findMappedResource(new com.taobao.hotcode2.res.impl.DummyResource(n), $1, null);        " //
                                          + "      if (res != null) $_ = res.toURL();" //
                                          + "    }                                                                                                      " //
                                          + "  } catch(Exception e) {                                                                                         " //
                                          + "    e.printStackTrace();                                                                                   " //
                                          + "  }                                                                                                          " //
                                          + "");
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.JETTY, "Failed to transform for WebAppContext$Context.getResource", e);
        }
    }

}
