/*
 * Turns SqlMapConfigParser into a ReloadableSqlMapConfigParser whose config input can be captured
 * and replayed. It first checks whether the class has a state field, to pick between two internal
 * layouts. The no-argument constructor registers each parser with IBatisReloaderManager under its
 * client. Each patched parse hands its input to capture, then parses the captured copy between
 * enterConfig and exitConfig. A reparse method keeps the original parse body, so ByteConfig or
 * CharConfig can replay stored input through reparse without it being captured again. Finally a
 * reinit method is added that clears cached SQL includes, either directly or through the state
 * object.
 */
package norbetro.plugin.ibatis.transform;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

import norbetro.plugin.ibatis.reload.ReloadableSqlMapConfigParser;
import norbetro.plugin.ibatis.transform.base.AbstractIBatisBytecodeTransformer;

import java.io.InputStream;
import java.io.Reader;

public class SqlMapConfigParserTransformer extends
        AbstractIBatisBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool,
                             CtClass ctClass) throws Throwable {

        // the "state" field only exists in the newer parser layout
        boolean isIBatis234 = false;
        try {
            // getField throws when no such field exists, and any exception simply leaves the flag
            // false, selecting the vars layout.
            ctClass.getField("state");
            isIBatis234 = true;
        } catch (Exception e) {
        }

        try {
            // The descriptor "()V" matches only the no-argument constructor, so parsers built
            // through any other constructor are not registered.
            CtConstructor constructor = ctClass.getConstructor("()V");
            // The client comes from state.getConfig().getClient() in one layout and from
            // vars.client in the other. Both end in the same registration call.
            if (isIBatis234) {
                constructor
                        .insertAfter("IBatisReloaderManager.registerSqlMapConfigParser($0.state.getConfig().getClient(), $0);");
            } else {
                constructor
                        .insertAfter("IBatisReloaderManager.registerSqlMapConfigParser($0.vars.client, $0);");
            }

        } catch (Exception e) {
            HotCodeSDKLogger
                    .getLogger()
                    .error(Tag.IBATIS,
                            "Failed to transform for SqlMapConfigParser.<init>(), ",
                            e);
        }

        // Parse patching goes ahead even when the constructor patch failed, because that failure
        // is caught and only logged above.
        patchParseMethod(classPool, ctClass);

        String reinit = null;
        if (isIBatis234) {
            // The state layout does nothing unless the state object is ReInitializable, which
            // XmlParserStateTransformer provides with a reinit that clears its sqlIncludes.
            reinit = "  public void reinit() {                                                                      if ($0.state instanceof ReInitializable)                                                    ((ReInitializable) $0.state)"
                    + ".reinit();                                          }   }";
        } else {
            reinit = "public void reinit() { $0.vars.sqlIncludes.clear(); }";
        }

        // This call is not inside a try, so if reinit fails to compile the exception leaves
        // transform.
        ctClass.addMethod(CtNewMethod.make(reinit, ctClass));
    }

    private void patchParseMethod(ClassPool classPool, CtClass ctClass) {
        try {
            ctClass.addInterface(classPool
                    .get(ReloadableSqlMapConfigParser.class.getName()));

            CtMethod parseMethodWithReader = ctClass.getDeclaredMethod(
                    "parse",
                    classPool.get(new String[]{Reader.class.getName()}));
            // The copy must be taken before setBody. Taken afterwards, reparse would hold the
            // wrapper body and call itself.
            CtMethod reparseMethodWithReader = CtNewMethod.copy(
                    parseMethodWithReader, "reparse", ctClass,
                    null);
            ctClass.addMethod(reparseMethodWithReader);

            // When capture returns chars, parsing reads a fresh CharArrayReader over them instead
            // of $1, and a null result passes the original reader through. The finally pairs
            // exitConfig with enterConfig even when reparse throws, but capture runs before
            // enterConfig, so a throw there skips both.
            parseMethodWithReader
                    .setBody("  {                                                     "
                            + "char[] c = IBatisReloaderManager.capture($0, $1);   "
                            + "IBatisReloaderManager.enterConfig($0);             "
                            + "try {                                                  "
                            + "return reparse(c==null?$1:new CharArrayReader(c));   } "
                            + "finally {                                            "
                            + "IBatisReloaderManager.exitConfig($0);          }                                               }                                                  ");

            // The InputStream overload is patched the same way, but its absence is ignored and the
            // Reader patch stays in place.
            try {
                CtMethod parseMethodWithInputStream = ctClass
                        .getDeclaredMethod("parse",
                                classPool.get(new String[]{InputStream.class
                                        .getName()}));
                CtMethod reparseMethodWithInputStream = CtNewMethod.copy(
                        parseMethodWithInputStream, "reparse",
                        ctClass, null);
                ctClass.addMethod(reparseMethodWithInputStream);

                // The byte form mirrors the Reader body: a non-null captured array is re-read
                // through a new ByteArrayInputStream.
                parseMethodWithInputStream
                        .setBody("    {                                                                 "
                                + "byte[] b = IBatisReloaderManager.capture($0, $1);             "
                                + "IBatisReloaderManager.enterConfig($0);                        "
                                + "try {                                                             "
                                + "return reparse(b==null?$1:new ByteArrayInputStream(b));      "
                                + "} finally {                                                       "
                                + "IBatisReloaderManager.exitConfig($0);                     }                                                         }                                                           ");

            } catch (Exception e) {
                // parse(InputStream) is optional
            }
        } catch (Exception e) {
            // If parse(Reader) is missing, the interface may already have been added with no
            // reparse method behind it.
            HotCodeSDKLogger.getLogger().error(Tag.IBATIS,
                    "Failed to path parse Method for SqlMapConfigParser, ", e);
        }
    }

}
