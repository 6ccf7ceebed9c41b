/*
 * Appends Javassist source to the end of the transformed class's afterPropertiesSet method so that
 * setup also registers the SQL map config files for reload monitoring. The appended code does
 * nothing unless the instance's sqlMapClient field is a SqlMapClientImpl. It passes the client and
 * lobHandler to SpringSqlMapConfigs, wraps each configLocations URL in a MonitorResource, and
 * registers that array with the client. Both transformation failures and runtime failures are
 * logged rather than thrown.
 */
package norbetro.plugin.ibatis.transform.spring.orm;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

import norbetro.plugin.ibatis.transform.base.AbstractIBatisBytecodeTransformer;

public class SqlMapClientFactoryBeanTransformer extends AbstractIBatisBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        try {
            // getDeclaredMethod finds only a method declared by this class itself; if none exists,
            // the exception is caught below and the class stays unchanged.
            CtMethod method = ctClass.getDeclaredMethod("afterPropertiesSet");
            // $0 is Javassist's name for this. Unqualified names such as SpringSqlMapConfigs and
            // MonitorResource compile only because the base addImports imported their packages
            // into the pool.
            String code = "" +
                    "                                                                                                      if ($0.sqlMapClient instanceof com.ibatis.sqlmap.engine.impl.SqlMapClientImpl) {                      " +
                    "try {                                                                                                 " +
                    "SpringSqlMapConfigs.addlobHandler($0.sqlMapClient, $0.lobHandler);                                " +
                    "MonitorResource[] sqlMapClientFile = new MonitorResource[configLocations.length];                 " +
                    "for (int i = 0; i < configLocations.length; i++) {                                                    " +
                    "sqlMapClientFile[i] = new MonitorResource(new URLResource(configLocations[i].getURL()));          " +
                    "}                                                                                                 " +
                    "SpringSqlMapConfigs.addSpringSqlMapConfig(this.sqlMapClient, sqlMapClientFile);               " +
                    "} catch(Exception e){                                                                                 " +
                    "HotCodeSDKLogger.getLogger().error(Tag.IBATIS, \"Failed to addSpringMapConfig, \", e);        " +
                    "}                                                                                             " +
                    "}                                                                                               ";
            // By default insertAfter runs the snippet only when afterPropertiesSet returns
            // normally, and snippet compile errors are thrown here.
            method.insertAfter(code);
        } catch (Exception e) {
            // Swallowing the error lets the class load with its original behaviour, but its config
            // files are then not registered.
            HotCodeSDKLogger.getLogger().error(Tag.IBATIS, "Failed to transform for SqlMapClientFactoryBeanTransformer.afterPropertiesSet.", e);
        }
    }
}
