/*
 * Builds a fixed table that maps target class names to transformer classes, and registers one
 * instance of each transformer with the shared Integration for its target names. The static
 * initializer fills the table once, when the class is initialized.
 * processHotCodeGlobalBytecodeTransforms then walks the table, creates each transformer by
 * reflection and hands it to IntegrationFactory.getInstance(). A key is either a single class name
 * or an array of names that share one transformer instance. A failure in one entry is logged and
 * does not stop the other entries.
 */
package com.taobao.hotcode2.integration;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.integration.cglib.AbstractClassGeneratorTransformer;
import com.taobao.hotcode2.integration.cglib.EnhancerTransformer;
import com.taobao.hotcode2.integration.cglib.FastClassGeneratorTransformer;
import com.taobao.hotcode2.integration.cglib.FastClassTransformer;
import com.taobao.hotcode2.integration.cglib.FastMethodTransformer;
import com.taobao.hotcode2.integration.cglib.MethodProxyTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringAbstractClassGeneratorTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringEnhancerTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringFastClassGeneratorTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringFastClassTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringFastMethodTransformer;
import com.taobao.hotcode2.integration.cglib.spring.SpringMethodProxyTransformer;
import com.taobao.hotcode2.integration.cloudengine.ExportPackageUtilsTransformer;
import com.taobao.hotcode2.integration.cloudengine.FrameworkBuilderTransformer;
import com.taobao.hotcode2.integration.cloudengine.KernelAceClassLoaderTransformer;
import com.taobao.hotcode2.integration.cloudengine.KernelAceLoaderTransformer;
import com.taobao.hotcode2.integration.cloudengine.KernelBundleClassLoaderTransformer;
import com.taobao.hotcode2.integration.cloudengine.KernelClasspathClassLoaderTransformer;
import com.taobao.hotcode2.integration.cloudengine.KernelLegacyClassLoaderTransformer;
import com.taobao.hotcode2.integration.cloudengine.KernelPluginLoaderTransformer;
import com.taobao.hotcode2.integration.cloudengine.LegacyContextBundleCreatorTransformer;
import com.taobao.hotcode2.integration.dubbo.DubboBeanDefinitionParserTransformer;
import com.taobao.hotcode2.integration.dubbo.ServiceBeanTransformer;
import com.taobao.hotcode2.integration.equinox.FrameworkTransformer;
import com.taobao.hotcode2.integration.gson.$Gson$TypesAdapter;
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
import com.taobao.hotcode2.integration.tomcat.StandardContextTransformer;
import com.taobao.hotcode2.integration.tomcat.StaticResourceTransformer;
import com.taobao.hotcode2.integration.tomcat.Tomcat8StaticResourceTransformer;
import com.taobao.hotcode2.integration.tomcat.Tomcat8WebappClassLoaderBaseTransformer;
import com.taobao.hotcode2.integration.tomcat.TomcatWebappClassLoaderTransformer;
import com.taobao.hotcode2.integration.velocity.IntrospectorCacheImplTransformer;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HotCodeGlobalBytecodeTransfromFactory {

    /**
     * A key is a String for one target class or a String[] for several;
     * processHotCodeGlobalBytecodeTransforms skips any other key type. Array keys hash by
     * identity, so each array literal is its own entry, while a second put with the same String
     * replaces the earlier transformer. Because this is a HashMap, iteration order, and so
     * registration order, does not follow insertion order.
     */
    private final static Map<Object, Class<? extends JavassistBytecodeTransformer>> factorys = new HashMap<Object, Class<? extends JavassistBytecodeTransformer>>();

    static {

        // velocity
        factorys.put("org.apache.velocity.util.introspection.IntrospectorCacheImpl",
                     IntrospectorCacheImplTransformer.class);

        // These entries target the net.sf.cglib packages. The same six class names under
        // org.springframework.cglib are distinct keys, so they are mapped to their own Spring
        // transformer classes below.
        factorys.put("net.sf.cglib.core.AbstractClassGenerator",
                AbstractClassGeneratorTransformer.class);
        factorys.put("net.sf.cglib.reflect.FastClass", FastClassTransformer.class);
        factorys.put("net.sf.cglib.reflect.FastClass$Generator",
                FastClassGeneratorTransformer.class);
        factorys.put("net.sf.cglib.proxy.Enhancer", EnhancerTransformer.class);
        factorys.put("net.sf.cglib.proxy.MethodProxy", MethodProxyTransformer.class);
        factorys.put("net.sf.cglib.reflect.FastMethod", FastMethodTransformer.class);

        factorys.put("org.springframework.cglib.core.AbstractClassGenerator",
                SpringAbstractClassGeneratorTransformer.class);
        factorys.put("org.springframework.cglib.reflect.FastClass",
                SpringFastClassTransformer.class);
        factorys.put("org.springframework.cglib.reflect.FastClass$Generator",
                SpringFastClassGeneratorTransformer.class);
        factorys.put("org.springframework.cglib.proxy.Enhancer",
                SpringEnhancerTransformer.class);
        factorys.put("org.springframework.cglib.proxy.MethodProxy",
                SpringMethodProxyTransformer.class);
        factorys.put("org.springframework.cglib.reflect.FastMethod",
                SpringFastMethodTransformer.class);

        // Tomcat classes; WebappClassLoaderBase and DirResourceSet further down map to the
        // separate Tomcat8 transformers.
        factorys.put("org.apache.catalina.core.StandardContext",
                StandardContextTransformer.class);
        factorys.put("org.apache.catalina.core.ApplicationContext",
                ApplicationContextTransformer.class);
        factorys.put("org.apache.catalina.loader.WebappClassLoader",
                TomcatWebappClassLoaderTransformer.class);
        factorys.put("org.apache.catalina.startup.Catalina", CatalinaTransformer.class);
        factorys.put("org.apache.naming.resources.FileDirContext",
                StaticResourceTransformer.class);

        factorys.put("org.apache.catalina.loader.WebappClassLoaderBase",
                Tomcat8WebappClassLoaderBaseTransformer.class);
        factorys.put("org.apache.catalina.webresources.DirResourceSet",
                Tomcat8StaticResourceTransformer.class);

        // One JettyWebAppClassLoaderTransformer instance will be registered for all three loader
        // names, which cover both the org.eclipse and org.mortbay package layouts.
        factorys.put(new String[] { "org.eclipse.jetty.webapp.WebAppClassLoader",
                "org.mortbay.jetty.webapp.WebAppClassLoader",
                "runjettyrun.ProjectClassLoader" }, JettyWebAppClassLoaderTransformer.class);
        factorys.put("org.eclipse.jetty.webapp.WebAppContext$Context",
                WebAppContextContextTransformer.class);
        // Both Server class names share one ServerTransformer instance.
        factorys.put(new String[] { "org.mortbay.jetty.Server",
                "org.eclipse.jetty.server.Server" }, ServerTransformer.class);

        // ServerImpl gets its own transformer, and the org.jboss.modules and org.jboss.as classes
        // use the JBossAS7 ones.
        factorys
                .put("org.jboss.system.server.ServerImpl", ServerImplTransformer.class);
        factorys.put("org.jboss.modules.Module", JBossAS7ModuleTransformer.class);
        factorys.put("org.jboss.modules.ModuleClassLoader",
                JBossAS7ModuleClassLoaderTransformer.class);
        factorys.put("org.jboss.modules.filter.BooleanPathFilter",
                JBossAS7BooleanPathFilterTransformer.class);
        factorys.put("org.jboss.as.server.BootstrapListener",
                JBossAS7BootstrapListenerTransformer.class);

        factorys.put("runjettyrun.HSFJettyWebAppContext",
                HSFJettyWebAppContextTransformer.class);

        factorys.put("com.alibaba.dubbo.config.spring.ServiceBean",
                ServiceBeanTransformer.class);
        factorys
                .put("com.alibaba.dubbo.config.spring.schema.DubboBeanDefinitionParser",
                        DubboBeanDefinitionParserTransformer.class);
        // hsf
        factorys.put("com.taobao.hsf.model.ApplicationModel", ApplicationModelTransformer.class);
        factorys.put("com.taobao.hsf.model.ProviderServiceModel",
                     ProviderServiceModelTransformer.class);

        // The key is the concatenated string, so the lookup name is exactly javassist.CtClass; the
        // ClassPool key on the next line is built the same way.
        factorys.put("java" + "ssist.CtClass", CtClassTransformer.class);
        factorys.put("java" + "ssist.ClassPool", ClassPoolTransformer.class);

        //GSon
        factorys.put("com." + "google.gson.internal.$Gson$Types", $Gson$TypesAdapter.class);

        //framework
        factorys.put("org.eclipse.osgi.framework.internal.core.Framework", FrameworkTransformer.class);

        //CloudEngine support
        factorys.put("com.alipay.cloudengine.extensions.equinox.KernelClasspathClassLoader", KernelClasspathClassLoaderTransformer.class);
        factorys.put("com.alipay.cloudengine.extensions.equinox.KernelBundleClassLoader", KernelBundleClassLoaderTransformer.class);
        factorys.put("com.alipay.cloudengine.synthetic.library.internal.LegacyContextBundleCreator", LegacyContextBundleCreatorTransformer.class);
        factorys.put("com.alipay.cloudengine.extensions.equinox.KernelPluginLoader", KernelPluginLoaderTransformer.class);
        factorys.put("com.alipay.cloudengine.extensions.equinox.KernelLegacyClassLoader", KernelLegacyClassLoaderTransformer.class);
        factorys.put("com.alipay.cloudengine.extensions.equinox.KernelAceLoader", KernelAceLoaderTransformer.class);
        factorys.put("com.alipay.cloudengine.extensions.equinox.KernelAceClassLoader", KernelAceClassLoaderTransformer.class);
        factorys.put("com.alipay.cloudengine.synthetic.library.ExportPackagesUtils", ExportPackageUtilsTransformer.class);
        factorys.put("com.alipay.cloudengine.launcher.FrameworkBuilder",FrameworkBuilderTransformer.class);

    }

    /**
     * Each call creates fresh transformer instances and registers them again, since nothing
     * records that the table was already processed. The total in the first log line counts map
     * entries, not class names, so a three-name array key counts as one.
     */
    public static void processHotCodeGlobalBytecodeTransforms() {

        HotCodeSDKLogger.getLogger().info(Tag.BCD_TRS,
                "Start to add HotCode global transform, total: " + factorys.size());

        for (Map.Entry<Object, Class<? extends JavassistBytecodeTransformer>> entry : factorys
                .entrySet()) {
            Object key = entry.getKey();
            String[] classNames;
            // A String key is wrapped into a one-element array so both key shapes go through the
            // same registration loop. For example, the Velocity entry yields one name and the
            // Jetty Server entry yields two.
            if (key instanceof String) {
                classNames = new String[] { (String) key };
            } else if (key instanceof String[]) {
                classNames = (String[]) key;
            } else {
                // Any other key type is skipped without a log line.
                continue;
            }

            Class<? extends JavassistBytecodeTransformer> clazz = entry.getValue();

            try {
                // The transformer class needs an accessible no-argument constructor. If creating
                // the instance throws, none of this entry's names are registered, and the catch
                // below logs all of them.
                JavassistBytecodeTransformer bct = clazz.newInstance();
                // The same instance is passed for every name in the entry, and names registered
                // before a throw stay registered. A success line means only that
                // addBytecodeTransformer returned; under the no-op fallback in IntegrationFactory,
                // nothing is recorded.
                for (String className : classNames) {
                    IntegrationFactory.getInstance().addBytecodeTransformer(bct, className);
                    HotCodeSDKLogger.getLogger().info(Tag.BCD_TRS,
                            "Success to add HotCode global transform for " + className);
                }
            } catch (Exception e) {
                // Only Exception is caught, so an Error escapes the loop and skips the remaining
                // entries. The message lists every name of the failed entry, for example
                // [org.mortbay.jetty.Server, org.eclipse.jetty.server.Server].
                HotCodeSDKLogger.getLogger().error(Tag.BCD_TRS,
                        "Failed to add HotCode global transform for " + Arrays.toString(classNames), e);
            }

        }

    }

}
