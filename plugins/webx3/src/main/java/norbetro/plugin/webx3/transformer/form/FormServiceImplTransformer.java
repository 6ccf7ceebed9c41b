/*
 * Rewrites Webx's FormServiceImpl so its form configuration can be replaced while the application
 * runs. transform first adds two fields and an ApplicationContextAware setter, then appends code
 * to init, then prepends code to getForm. The init hook looks up a monitored resource for the bean
 * named "formService". The getForm hook, once that resource reports a modification, builds a new
 * prototype copy of the formService bean and takes over its FormConfigImpl. The order matters:
 * both snippets compile against the bindResource and factory fields, so addReloadFields has to run
 * before either enhance method. Errors while editing init or getForm are logged and transform
 * carries on.
 */
package norbetro.plugin.webx3.transformer.form;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;

import norbetro.plugin.webx3.transformer.base.AbstractWebx3BytecodeTransformer;

public class FormServiceImplTransformer extends  AbstractWebx3BytecodeTransformer {
	@Override
	protected void transform(ClassLoader loader, ClassPool classPool,
			CtClass ctClass) throws Throwable {
    	// Lets the injected snippets name FormServiceImpl and FormConfigImpl without a package.
    	classPool.importPackage("com.alibaba.citrus.service.form.impl");
    	classPool.importPackage("com.alibaba.citrus.service.form.impl.configuration");
		addReloadFields(classPool,ctClass);
		enhanceInitMethod(ctClass);
		enhanceGetFormMethod(ctClass);
 	}
	
	private void enhanceGetFormMethod(CtClass ctClass)
			throws CannotCompileException, NotFoundException {
		try {
			// The descriptor picks the getForm overload that takes a boolean and returns Form.
			// getMethod also searches inherited methods, not just declared ones.
			CtMethod m = ctClass.getMethod("getForm",
	                "(Z)Lcom/alibaba/citrus/service/form/Form;");
	        // This runs at the start of every getForm call and does nothing while bindResource is
	        // null. On a detected change it first gets "formService" from the context. On a
	        // DefaultListableBeanFactory it then adds the hidden name "__$$formService$$__" to
	        // beanDefinitionNames by reflection, guarded by containsBeanDefinition so the name is
	        // never listed twice. It clones the formService definition with prototype scope, so
	        // each getBean builds a new instance instead of returning a cached one. It stores the
	        // clone in beanDefinitionMap and clears the merged-definition cache so the clone is
	        // what getBean uses. Any exception is only logged, and getForm proceeds with the
	        // current formConfig.
	        m.insertBefore("                                                                                                           try {                                                                                                    if(bindResource != null && bindResource.modified()) {                                                    HotCodeSDKLogger.getLogger().info(Tag.WEBX_3, \"Try to reload webx3 form from: \" + bindResource);            factory.getBean(\"formService\");                                                                    BeanFactory bf = ((WebxApplicationContext) factory).getBeanFactory();                                if(bf instanceof DefaultListableBeanFactory) {                                                  DefaultListableBeanFactory dlbf = (DefaultListableBeanFactory) bf;                          if(!dlbf.containsBeanDefinition(\"__$$formService$$__\")) {                                   List bdNames = (List) ReflectionUtil.getFieldValue(DefaultListableBeanFactory.class, dlbf, \"beanDefinitionNames\");                    bdNames.add(\"__$$formService$$__\");                                                 }                                                                                                    AbstractBeanDefinition bd = (AbstractBeanDefinition) ((AbstractBeanDefinition) dlbf.getBeanDefinition(\"formService\")).clone();                bd.setScope(\"prototype\");                                                                          Map bds = (Map) ReflectionUtil.getFieldValue(DefaultListableBeanFactory.class, dlbf, \"beanDefinitionMap\");                           bds.put(\"__$$formService$$__\", bd);                                                     ReflectionUtil.invoke(AbstractBeanFactory.class, dlbf, \"clearMergedBeanDefinition\", (Object[]) new String[] {\"__$$formService$$__\"});            }                                                                                                    FormServiceImpl formService = (FormServiceImpl) factory.getBean(\"__$$formService$$__\");            this.formConfig = (FormConfigImpl) formService.getFormConfig();                                      HotCodeSDKLogger.getLogger().info(Tag.WEBX_3, \"Success to reload webx3 form configuration.\");        }                                                                                                } catch(Exception e) {                                                                                   HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, \"Failed to reload webx3 form configuration.\", e);    }                                                                                                ");
		} catch (Exception e) {
			// Logged rather than rethrown, so a failure here leaves init's hook in place without
			// the getForm reload.
			HotCodeSDKLogger.getLogger().error(Tag.WEBX_3,
					"Failed to process FormServiceImpl.getForm(boolean).", e);
		}
	}
	
	/**
	 * Add reload fields for spring context file. Also implements ApplicationContextAware interface
	 */
	private void addReloadFields(ClassPool classPool, CtClass ctClass) throws Exception{
		// Field
		CtField bindResourceField = CtField
				.make("private ResourceMonitorable bindResource;", ctClass);
		// bindResource stays null unless the init hook finds a monitored resource. The getForm
		// hook treats null as nothing to reload.
		ctClass.addField(bindResourceField);
		
		/** factory is the application context */
        ctClass.addInterface(classPool.get("org.springframework.context.ApplicationContextAware"));
        // Spring calls setApplicationContext on ApplicationContextAware beans. That fills factory,
        // which both injected hooks read.
        ctClass.addField(CtField.make("private ApplicationContext factory;", ctClass));
        // The setter is compiled from source, so BeansException and ApplicationContext must
        // resolve through the pool's package imports.
        CtMethod setter = CtNewMethod
                .make(
                        "                                                                    public void setApplicationContext(ApplicationContext factory) throws BeansException {       this.factory = factory;                                           }",
                        ctClass);
        ctClass.addMethod(setter);
    }
	
	/**
	 * Get the bind resource from BeanFactory
	 */
	private void enhanceInitMethod(CtClass ctClass) throws Exception{
		try {
			// Only an init declared in FormServiceImpl itself is found. If it is absent, the
			// lookup throws and the catch below logs it.
			CtMethod m = ctClass.getDeclaredMethod("init");
	        // Appended so it runs when init returns normally. It acts only for the bean named
	        // "formService", only inside a WebxApplicationContext, and only while isInitialized()
	        // is still false. In that case it asks SpringReloaderManager for the resource backing
	        // that bean definition. A null factory or any other exception is caught and logged,
	        // leaving bindResource null.
	        m.insertAfter("  try {                                                                                                if (WebxApplicationContext.class.isAssignableFrom(factory.getClass()) && \"formService\".equals(getBeanName()) && !isInitialized()) {        WebxApplicationContext webxContext = (WebxApplicationContext) factory;                           BeanFactory bf = webxContext.getBeanFactory();                                                   bindResource = SpringReloaderManager.getMonitorResource(\"formService\", bf);                    if(bindResource != null) {                                                                           HotCodeSDKLogger.getLogger().info(Tag.WEBX_3, \"Monitor webx3 form config :\" + bindResource);        }                                                                                            }                                                                                            } catch(Exception e) {                                                                               HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, \"Unabled to initialize webx3 form reload param.\", e);}                                                                                                ");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.WEBX_3,
					"Failed to process FormServiceImpl.<init>.", e);
		}
	}
}
