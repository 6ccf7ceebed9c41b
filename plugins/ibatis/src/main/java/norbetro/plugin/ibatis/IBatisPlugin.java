/*
 * Hooks iBATIS SQL map hot reloading into the HotCode2 integration layer. The plugin takes part
 * only when the target class path holds the iBATIS SqlMapConfigParser class. When it does, start
 * pairs each of seven bytecode transformers with the one fully qualified class name it is
 * registered for. The targets are the config parser and its parser state, resource loading, the
 * client and its executor delegate, bean class metadata and Spring's factory bean.
 */
package norbetro.plugin.ibatis;

import com.taobao.hotcode2.integration.IntegrationFactory;
import com.taobao.hotcode2.plugin.PreloadInstrumentPlugin;
import com.taobao.hotcode2.resource.ClassLoaderResourcePath;

import norbetro.plugin.ibatis.transform.ClassInfoTransformer;
import norbetro.plugin.ibatis.transform.ResourcesTransformer;
import norbetro.plugin.ibatis.transform.SqlMapClientImplTransformer;
import norbetro.plugin.ibatis.transform.SqlMapConfigParserTransformer;
import norbetro.plugin.ibatis.transform.SqlMapExecutorDelegateTransformer;
import norbetro.plugin.ibatis.transform.XmlParserStateTransformer;
import norbetro.plugin.ibatis.transform.spring.orm.SqlMapClientFactoryBeanTransformer;

public class IBatisPlugin implements PreloadInstrumentPlugin {
    @Override
    public String getName() {
        return "ibatis_plugin";
    }

    @Override
    public boolean checkDependencies(ClassLoaderResourcePath classLoaderResourcePath) {
        // Probing for the config parser class gates the whole plugin: without iBATIS on the class
        // path, none of the transformers below are registered.
        return classLoaderResourcePath.isClassExisted("com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser");
    }

    @Override
    public void start(ClassLoader targetClassLoader) {
        // Each registration passes a one-element array of class names, so each transformer is tied
        // to exactly one target class.
        IntegrationFactory.getInstance()
                          .addBytecodeTransformer(
                                  new SqlMapClientFactoryBeanTransformer(),
                                  new String[] { "org.springframework.orm.ibatis.SqlMapClientFactoryBean" });

        // SqlMapConfigParser is the type IBatisReloaderManager keys its reloaders by, and the type
        // the reloader casts to ReloadableSqlMapConfigParser before replaying configs.
        IntegrationFactory.getInstance().addBytecodeTransformer(
                new SqlMapConfigParserTransformer(),
                new String[] { "com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser" });
        IntegrationFactory.getInstance().addBytecodeTransformer(new ResourcesTransformer(),
                                                                new String[] { "com.ibatis.common.resources.Resources" });
        // SqlMapClientImpl is the client type whose delegate field IBatisSqlMapConfigReloader
        // reads.
        IntegrationFactory.getInstance().addBytecodeTransformer(new SqlMapClientImplTransformer(),
                                                                new String[] { "com.ibatis.sqlmap.engine.impl.SqlMapClientImpl" });
        IntegrationFactory.getInstance().addBytecodeTransformer(new ClassInfoTransformer(),
                                                                new String[] { "com.ibatis.common.beans.ClassInfo" });
        IntegrationFactory.getInstance().addBytecodeTransformer(new XmlParserStateTransformer(),
                                                                new String[] { "com.ibatis.sqlmap.engine.builder.xml.XmlParserState" });
        // The executor delegate is the object that reconfigure resets through ReInitializable when
        // it implements that interface.
        IntegrationFactory.getInstance().addBytecodeTransformer(new SqlMapExecutorDelegateTransformer(),
                                                                new String[] { "com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate" });
    }

}
