/*
 * Adds a reload check at the start of getLocalSqlMapSession and both openSession overloads of
 * SqlMapClientImpl. Each check passes the client itself to IBatisReloaderManager.checkReload, so
 * the check runs before any session is handed out.
 */
package norbetro.plugin.ibatis.transform;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;

import norbetro.plugin.ibatis.transform.base.AbstractIBatisBytecodeTransformer;

import java.sql.Connection;

public class SqlMapClientImplTransformer extends
        AbstractIBatisBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool,
                             CtClass ctClass) throws Throwable {
        // $0 is the client instance, so the manager can tell which client is about to hand out a
        // session.
        String reloadCode = "{ IBatisReloaderManager.checkReload($0); } ";
        try {
            ctClass.getDeclaredMethod("getLocalSqlMapSession").insertBefore(
                    reloadCode);
            // An empty parameter array selects the no-argument openSession overload.
            ctClass.getDeclaredMethod("openSession", new CtClass[0])
                    .insertBefore(reloadCode);
            ctClass.getDeclaredMethod(
                    "openSession",
                    classPool.get(new String[]{Connection.class.getName()}))
                    .insertBefore(reloadCode);
        } catch (Exception e) {
            // Methods patched before a failure keep their check; the ones after it are left
            // untouched.
            HotCodeSDKLogger.getLogger().error(Tag.IBATIS,
                    "Failed to add checkReload code for SqlMapClientImpl, ", e);
        }
    }
}
