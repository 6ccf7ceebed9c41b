/*
 * Records in SqlMapResourceContext the URLs of resources the patched Resources class resolves.
 * Code is appended to the end of getResourceURL, getResourceAsStream and, if present,
 * getUrlAsStream. The stream methods route back to getResourceURL or add the URL themselves.
 * Failures are logged rather than thrown, so a class that cannot be patched still loads unchanged
 * or partly patched.
 */
package norbetro.plugin.ibatis.transform;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;

import norbetro.plugin.ibatis.reload.SqlMapResourceContext;
import norbetro.plugin.ibatis.transform.base.AbstractIBatisBytecodeTransformer;

public class ResourcesTransformer extends AbstractIBatisBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool,
                             CtClass ctClass) throws Throwable {

        try {
            CtMethod methodGetResourceURL = ctClass.getDeclaredMethod(
                    "getResourceURL",
                    classPool.get(new String[]{ClassLoader.class.getName(),
                            String.class.getName()}));
            // $_ is the URL being returned, and a null result, meaning the resource was not found,
            // is not recorded.
            methodGetResourceURL
                    .insertAfter("if ($_ != null) {"
                            + SqlMapResourceContext.class.getName()
                            + ".addUrl($_);}");

            CtMethod methodGetResoureceAsStream = ctClass.getDeclaredMethod(
                    "getResourceAsStream",
                    classPool.get(new String[]{ClassLoader.class.getName(),
                            String.class.getName()}));
            // Calling the hooked getResourceURL with the same loader and name records the URL
            // without repeating that hook. Its return value is discarded.
            methodGetResoureceAsStream
                    .insertAfter("if ($_ != null) { getResourceURL($1, $2); }");


            // This inner try means a missing getUrlAsStream only logs a warning and keeps the two
            // patches already applied.
            try {
                CtMethod methodGetUrlAsStream = ctClass
                        .getDeclaredMethod("getUrlAsStream");
                // Lookup is by name only. $1 is the method's first argument, which is turned into
                // a URL before it is recorded.
                methodGetUrlAsStream.insertAfter("if ($1 != null) {"
                        + SqlMapResourceContext.class.getName()
                        + ".addUrl(new java.net.URL($1)); }");
            } catch (NotFoundException e) {
                HotCodeSDKLogger.getLogger().warn(Tag.IBATIS,
                        "No method: getUrlAsStream for Resources");
            }

        } catch (Exception e) {
            // A failure here leaves any methods patched before it in place; only the later ones
            // stay untouched.
            HotCodeSDKLogger.getLogger().error(Tag.IBATIS,
                    "Failed to transform for Resources, ", e);
        }
    }

}
