package com.taobao.hotcode2.integration;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.integration.cglib.AbstractClassGeneratorTransformer;
import com.taobao.hotcode2.integration.cglib.EnhancerTransformer;
import com.taobao.hotcode2.integration.cglib.FastClassGeneratorTransformer;
import com.taobao.hotcode2.integration.cglib.FastMethodTransformer;
import com.taobao.hotcode2.integration.cglib.MethodProxyTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringAbstractClassGeneratorTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringEnhancerTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringFastClassGeneratorTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringFastMethodTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringMethodProxyTransformer;
import com.taobao.hotcode2.integration.cloudengine.KernelClasspathClassLoaderTransformer;
import com.taobao.hotcode2.integration.dubbo.DubboBeanDefinitionParserTransformer;
import com.taobao.hotcode2.integration.dubbo.ServiceBeanTransformer;
import com.taobao.hotcode2.integration.equinox.FrameworkTransformer;
import com.taobao.hotcode2.integration.hsf.ApplicationModelTransformer;
import com.taobao.hotcode2.integration.hsf.ProviderServiceModelTransformer;
import com.taobao.hotcode2.integration.javassist.ClassPoolTransformer;
import com.taobao.hotcode2.integration.javassist.CtClassTransformer;
import com.taobao.hotcode2.integration.jboss.JBossAS7BooleanPathFilterTransformer;
import com.taobao.hotcode2.integration.jboss.JBossAS7BootstrapListenerTransformer;
import com.taobao.hotcode2.integration.jboss.JBossAS7ModuleClassLoaderTransformer;
import com.taobao.hotcode2.integration.jboss.JBossAS7ModuleTransformer;
import com.taobao.hotcode2.integration.jboss.ServerImplTransformer;
import com.taobao.hotcode2.integration.jetty.HSFJettyWebAppContextTransformer;
import com.taobao.hotcode2.integration.jetty.JettyWebAppClassLoaderTransformer;
import com.taobao.hotcode2.integration.jetty.ServerTransformer;
import com.taobao.hotcode2.integration.jetty.WebAppContextContextTransformer;
import com.taobao.hotcode2.integration.tomcat.ApplicationContextTransformer;
import com.taobao.hotcode2.integration.tomcat.CatalinaTransformer;
import com.taobao.hotcode2.integration.tomcat.Tomcat8WebappClassLoaderBaseTransformer;
import com.taobao.hotcode2.integration.tomcat.TomcatWebappClassLoaderTransformer;
import com.taobao.hotcode2.integration.velocity.IntrospectorCacheImplTransformer;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * hotcode global trannsformer factory
 *
 */
public class HotCodeGlobalBytecodeTransfromFactory {

    /**
     * Keys are either a String or a String[]. An array key maps several class names to one
     * transformer class. Arrays compare by identity, so each array put is its own entry. HashMap
     * iteration gives no registration order.
     */
    private static final Map<Object, Class<? extends JavassistBytecodeTransformer>> factorys = new HashMap<Object, Class<? extends JavassistBytecodeTransformer>>();
    static {

        // velocity
        factorys.put("org.apache.velocity.util.introspection.IntrospectorCacheImpl",
                     IntrospectorCacheImplTransformer.class);

        // cglib begin
        factorys.put("net.sf.cglib.core.AbstractClassGenerator",
                     AbstractClassGeneratorTransformer.class);
        factorys.put("net.sf.cglib.reflect.FastClass$Generator",
                     FastClassGeneratorTransformer.class);
        factorys.put("net.sf.cglib.proxy.Enhancer", EnhancerTransformer.class);
        factorys.put("net.sf.cglib.proxy.MethodProxy", MethodProxyTransformer.class);
        factorys.put("net.sf.cglib.reflect.FastMethod", FastMethodTransformer.class);

        factorys.put("org.springframework.cglib.core.AbstractClassGenerator",
                     SpringAbstractClassGeneratorTransformer.class);
        factorys.put("org.springframework.cglib.reflect.FastClass$Generator",
                     SpringFastClassGeneratorTransformer.class);
        factorys.put("org.springframework.cglib.proxy.Enhancer", SpringEnhancerTransformer.class);
        factorys.put("org.springframework.cglib.proxy.MethodProxy",
                     SpringMethodProxyTransformer.class);
        factorys.put("org.springframework.cglib.reflect.FastMethod",
                     SpringFastMethodTransformer.class);
        // cglib end

        // container
        factorys.put("org.apache.catalina.core.ApplicationContext",
                     ApplicationContextTransformer.class);
        factorys.put("org.apache.catalina.loader.WebappClassLoader",
                     TomcatWebappClassLoaderTransformer.class);
        factorys.put("org.apache.catalina.startup.Catalina", CatalinaTransformer.class);
        factorys.put("org.apache.catalina.loader.WebappClassLoaderBase",
                     Tomcat8WebappClassLoaderBaseTransformer.class);

        // All three names share the single transformer instance created for this entry.
        factorys.put(new String[] { "org.eclipse.jetty.webapp.WebAppClassLoader",
                "org.mortbay.jetty.webapp.WebAppClassLoader",
                "runjettyrun.ProjectClassLoader" }, JettyWebAppClassLoaderTransformer.class);
        factorys.put("org.eclipse.jetty.webapp.WebAppContext$Context",
                     WebAppContextContextTransformer.class);
        factorys.put(new String[] { "org.mortbay.jetty.Server", "org.eclipse.jetty.server.Server" },
                     ServerTransformer.class);

        factorys.put("org.jboss.system.server.ServerImpl", ServerImplTransformer.class);
        factorys.put("org.jboss.modules.Module", JBossAS7ModuleTransformer.class);
        factorys.put("org.jboss.modules.ModuleClassLoader",
                     JBossAS7ModuleClassLoaderTransformer.class);
        factorys.put("org.jboss.modules.filter.BooleanPathFilter",
                     JBossAS7BooleanPathFilterTransformer.class);
        factorys.put("org.jboss.as.server.BootstrapListener",
                     JBossAS7BootstrapListenerTransformer.class);

        factorys.put("runjettyrun.HSFJettyWebAppContext", HSFJettyWebAppContextTransformer.class);
        // dubbo
        factorys.put("com.alibaba.dubbo.config.spring.ServiceBean", ServiceBeanTransformer.class);
        factorys.put("com.alibaba.dubbo.config.spring.schema.DubboBeanDefinitionParser",
                     DubboBeanDefinitionParserTransformer.class);
        // hsf
        factorys.put("com.taobao.hsf.model.ApplicationModel", ApplicationModelTransformer.class);
        factorys.put("com.taobao.hsf.model.ProviderServiceModel",
                     ProviderServiceModelTransformer.class);

        // javassist
        factorys.put(String.valueOf("java") + "ssist.CtClass", CtClassTransformer.class);
        factorys.put(String.valueOf("java") + "ssist.ClassPool", ClassPoolTransformer.class);
        
        //osgi
        factorys.put("org.eclipse.osgi.framework.internal.core.Framework", FrameworkTransformer.class);
                
        //kernel
        factorys.put("com.alipay.cloudengine.extensions.equinox.KernelClasspathClassLoader", KernelClasspathClassLoaderTransformer.class);

    }

    /**
     * Each transformer class needs an accessible no-arg constructor. If instantiation fails, only
     * that entry is logged and skipped, and the loop continues with the rest.
     */
    public static void processHotCodeGlobalBytecodeTransforms() {
        HotCodeSDKLogger.getLogger().info(Tag.BCD_TRS,
                                        "Start to add HotCode global transform, total: "
                                                + factorys.size());
        for (Map.Entry<Object, Class<? extends JavassistBytecodeTransformer>> entry : factorys.entrySet()) {
            String[] classNames = null;
            Object key = entry.getKey();
            if (key instanceof String) {
                classNames = new String[] { (String) key };
            } else if (key instanceof String[]) {
                classNames = (String[]) key;
            } else {
                continue;
            }

            Class<? extends JavassistBytecodeTransformer> clazz = entry.getValue();
            try {
                // One instance per entry is reused for every name in classNames.
                JavassistBytecodeTransformer bct = clazz.newInstance();
                for (String className : classNames) {
                    IntegrationFactory.getInstance().addBytecodeTransformer(bct, className);
                    HotCodeSDKLogger.getLogger().info(Tag.BCD_TRS,
                                                    "Success to add HotCode global transform for "
                                                            + className);
                }
            } catch (Exception e) {
                // If registration throws partway through an array key, names registered before the
                // failure stay registered.
                HotCodeSDKLogger.getLogger().error(Tag.BCD_TRS,
                                                 "Failed to add HotCode global transform for "
                                                         + Arrays.toString(classNames), e);
            }
        }
    }
}
