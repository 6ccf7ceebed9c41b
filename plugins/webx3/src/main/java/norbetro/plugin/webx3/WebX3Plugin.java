/*
 * Registers Javassist bytecode transformers on a fixed set of Webx 3 framework classes. This
 * happens only when the target class path contains the Webx context loader listener. getName
 * supplies the plugin identifier and checkDependencies decides whether the plugin applies. start
 * does all the registration through the shared IntegrationFactory singleton. Each registration
 * pairs a fresh transformer instance with the target class loader and one or more fully qualified
 * class names that tell which classes that transformer rewrites.
 */
package norbetro.plugin.webx3;

import com.taobao.hotcode2.integration.IntegrationFactory;
import com.taobao.hotcode2.plugin.PreloadInstrumentPlugin;
import com.taobao.hotcode2.resource.ClassLoaderResourcePath;

import norbetro.plugin.webx3.transformer.form.FormServiceImplTransformer;
import norbetro.plugin.webx3.transformer.moduleloader.AbstractBeanFactoryBasedModuleFactoryTransformer;
import norbetro.plugin.webx3.transformer.moduleloader.ModuleLoaderServiceImplTransformer;
import norbetro.plugin.webx3.transformer.pull.PullServiceImplTransformer;
import norbetro.plugin.webx3.transformer.res.ResourceLoadingServiceImplTransformer;
import norbetro.plugin.webx3.transformer.support.BeanSupportTransformer;
import norbetro.plugin.webx3.transformer.support.WhatEverXmlApplicationContextTransformer;
import norbetro.plugin.webx3.transformer.uri.URIBrokerServiceImplTransformer;
import norbetro.plugin.webx3.transformer.util.SpringExtUtilTransformer;

public class WebX3Plugin implements PreloadInstrumentPlugin {

    @Override
    public String getName() {
        return "webx3_plugin";
    }

    @Override
    public boolean checkDependencies(ClassLoaderResourcePath classPath) {
        // The only dependency test is whether the Webx context loader listener class exists on the
        // given class path, checked by name. No other Webx class or version is probed.
        return classPath
                .isClassExisted("com.alibaba.citrus.webx.context.WebxContextLoaderListener");
    }

	/**
	 * The bare brace blocks only group related registrations. They declare no locals, so
	 * reordering or merging them changes nothing except the order in which the transformers are
	 * added.
	 */
	@Override
	public void start(ClassLoader targetClassLoader) {
        {
            // Integ AbstractBeanFactoryBasedModuleFactory
            IntegrationFactory.getInstance().addBytecodeTransformer(
            		new AbstractBeanFactoryBasedModuleFactoryTransformer(),
                    targetClassLoader,
                    new String[] { "com.alibaba.citrus.service.moduleloader.impl.factory.AbstractBeanFactoryBasedModuleFactory" });
        }
        {
        	// Integ ModuleLoaderServiceImpl
            IntegrationFactory.getInstance().addBytecodeTransformer(
            		new ModuleLoaderServiceImplTransformer(),
                    targetClassLoader,
                    new String[] { "com.alibaba.citrus.service.moduleloader.impl.ModuleLoaderServiceImpl" });
        }
        
        {
        	// BeanSupport
        	 IntegrationFactory.getInstance().addBytecodeTransformer(
        			 new BeanSupportTransformer(),
	                    targetClassLoader,
	                    new String[] { "com.alibaba.citrus.springext.support.BeanSupport" });
        	// SpringExtUtil is rewritten by its own transformer even though it sits in the
        	// BeanSupport group.
        	IntegrationFactory.getInstance().addBytecodeTransformer(
        			 new SpringExtUtilTransformer(),
	                    targetClassLoader,
	                    new String[] { "com.alibaba.citrus.springext.util.SpringExtUtil" });
        	 // A single transformer instance serves both XML application context classes named
        	 // here. The same rewrite is applied to whichever of the two is loaded.
        	 IntegrationFactory.getInstance().addBytecodeTransformer(
        			 new WhatEverXmlApplicationContextTransformer(),
	                    targetClassLoader,
	                    new String[] { "com.alibaba.citrus.springext.support.context.AbstractXmlApplicationContext",
	                    "com.alibaba.citrus.springext.support.context.XmlWebApplicationContext" });
        	 
        }
        
        {
        	/** Integration for webx3 other service */
        	{
        		// FormServiceImpl gains file monitoring and on-demand reloading of its form
        		// configuration.
        		IntegrationFactory.getInstance().addBytecodeTransformer(
           			 new FormServiceImplTransformer(),
   	                    targetClassLoader,
   	                    new String[] { "com.alibaba.citrus.service.form.impl.FormServiceImpl" });
	       	}
        	{
        		// URIBrokerServiceImpl is registered under the same grouping as the form service.
        		IntegrationFactory.getInstance().addBytecodeTransformer(
		       			new URIBrokerServiceImplTransformer(),
		                   targetClassLoader,
		                   new String[] { "com.alibaba.citrus.service.uribroker.impl.URIBrokerServiceImpl" });
	      	}
        }
        
        // Integ Webx pull service
        {
        	// PullServiceImpl gets its own transformer, keyed by its implementation class name.
        	IntegrationFactory.getInstance().addBytecodeTransformer(
        			new PullServiceImplTransformer(),
	            		targetClassLoader,
	            		new String[] { "com.alibaba.citrus.service.pull.impl.PullServiceImpl" });
        	
        }
        
        // Integ Webx resource
        {
        	// ResourceLoadingServiceImpl is the last registration. Its transformer is bound to the
        	// same target class loader as all the others.
        	IntegrationFactory.getInstance().addBytecodeTransformer(
        			new ResourceLoadingServiceImplTransformer(),
	            		targetClassLoader,
	            		new String[] { "com.alibaba.citrus.service.resource.impl.ResourceLoadingServiceImpl" });
        }
	}

}
