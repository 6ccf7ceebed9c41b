package com.taobao.hotcode2.integration.tomcat;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

/**
 * The Tomcat 8 form of StaticResourceTransformer: DirResourceSet.getResource resolves a path
 * through file(String, boolean), whose result is swapped for the workspace file mapped for that
 * path before the WebResource is built.
 */
public class Tomcat8StaticResourceTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        try {
            ctClass.getDeclaredMethod("getResource").instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    // Every call named file inside getResource is rewritten, whatever its argument
                    // types.
                    if (m.getMethodName().equals("file")) {
                        // $proceed($$) makes the original call first, so MAP_FILE sees its File as
                        // $_ and the call's first argument, the path, as $1.
                        m.replace("$_ = $proceed($$); " + StaticResourceTransformer.MAP_FILE);
                    }
                }
            });
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.TOMCAT, "Failed to transform for DirResourceSet.getResource", e);
        }
    }
}
