package com.taobao.hotcode2.integration.tomcat;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

/**
 * Makes Tomcat's web application folder (FileDirContext, Tomcat 5.5 to 7) hand out the workspace
 * file for a path, so static files and WEB-INF content come from the workspace where it holds
 * them.
 */
public class StaticResourceTransformer extends JavassistBytecodeTransformer {

    /**
     * Source run after Tomcat resolves path $1 to file $_ (null when absent): a workspace file
     * mapped for $1 replaces it. Folders are left as they are.
     */
    static final String MAP_FILE = ""
            + " if ($_ == null || !$_.isDirectory()) {"
            + "   try {"
            + "     com.taobao.hotcode2.res.Resource __$$src = null;"
            + "     if ($_ == null) __$$src = new com.taobao.hotcode2.res.impl.DummyResource($1);"
            + "     else __$$src = new com.taobao.hotcode2.res.impl.FileResource($_);"
            + "     com.taobao.hotcode2.res.Resource __$$res = IntegrationFactory.getInstance().findMappedResource(__$$src, $1, null);"
            + "     if (__$$res != null) {"
            + "       File __$$file = new File(__$$res.toURL().toURI());"
            + "       if (__$$file.isFile()) $_ = __$$file;"
            + "     }"
            + "   } catch (Exception e) {"
            + "     e.printStackTrace();"
            + "   }"
            + " }";

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        try {
            CtClass string = classPool.get("java.lang.String");
            CtMethod file;
            // The two-argument form is tried first. If neither form exists, the NotFoundException
            // reaches the outer catch, is logged, and the class stays unpatched.
            try {
                // Tomcat 7: file(String name, boolean mustExist), which file(String) calls
                file = ctClass.getDeclaredMethod("file", new CtClass[] { string, CtClass.booleanType });
            } catch (NotFoundException e) {
                file = ctClass.getDeclaredMethod("file", new CtClass[] { string });
            }
            // After the original body, $_ holds Tomcat's File and $1 the requested path. A mapped
            // file replaces it only when isFile is true, so a mapped folder or a missing file
            // never does. A mapping error is printed and Tomcat's result kept.
            file.insertAfter(MAP_FILE);
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for FileDirContext.file", e);
        }
    }
}
