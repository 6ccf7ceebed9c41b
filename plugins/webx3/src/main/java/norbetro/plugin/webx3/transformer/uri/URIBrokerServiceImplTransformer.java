/*
 * Lets the URI broker service reload its configuration at runtime. The class is made
 * ApplicationContextAware so the context is stored in an added field, and init then obtains a
 * monitor for the "uriBrokerService" definition. An added checkReload calls an added private
 * reload when that monitor reports a change, and getURIBroker(String) and
 * getURIBrokerInternal(String) call checkReload first. reload builds a fresh prototype instance
 * under a hidden bean name and copies requestAware, defaultCharset, brokers, names and
 * exposedNames into this object and into the singleton bean. It then re-runs init on the root pull
 * service and on each component's pull service, where the code from PullServiceImplTransformer
 * hands the current brokers to every URIBrokerTool.
 */
package norbetro.plugin.webx3.transformer.uri;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

import norbetro.plugin.webx3.transformer.base.AbstractWebx3BytecodeTransformer;

/**
 * transformer提供热部署uri配置的能力。加载逻辑是重建瞬态类，然后把属性从瞬态类中clone到消瞬态类中
 * 
 *
 */
public class URIBrokerServiceImplTransformer extends
		AbstractWebx3BytecodeTransformer {
	@Override
	protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass)
			throws Throwable {

		// These imports let short names in the injected source resolve, for example
		// PullServiceImpl from the pull package inside reload.
		classPool.importPackage("com.alibaba.citrus.service.uribroker");
		classPool.importPackage("com.alibaba.citrus.service.uribroker.uri");
		classPool.importPackage("com.alibaba.citrus.service.uribroker.impl");
		classPool.importPackage("com.alibaba.citrus.service.pull.impl");
		
		// Order matters because javassist compiles each source string against the members present
		// at that moment. The fields and setter come first, reload precedes checkReload because
		// checkReload calls it, and checkReload precedes the two getter patches that call it.
		addReloadFields(classPool, ctClass);
		
		enhanceInitMethod(ctClass);
		
		addReload(ctClass);

		addCheckReload(ctClass);
		
		enhanceGetURIBrokerMethod(classPool, ctClass);
		
		enhanceGetURIBrokerInternalMethod(classPool, ctClass);
	}
	
	/**
	 * The method is found by its exact (String) signature; if it is missing, the error is logged
	 * and this entry point simply never triggers a reload.
	 */
	private void enhanceGetURIBrokerMethod(ClassPool cp, CtClass cc) {
		try {
			CtMethod getURIBroker = cc.getDeclaredMethod("getURIBroker",
					new CtClass[] {cp.get("java.lang.String")});
			// Every lookup pays for the check: a null test, plus a modified() call when a monitor
			// is bound.
			getURIBroker.insertBefore("checkReload();");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, "Failed to process URIBrokerServiceImpl.getURIBroker.", e);
		}
	}
	
	private void enhanceGetURIBrokerInternalMethod(ClassPool cp, CtClass cc) {
		try {
			CtMethod getURIBrokerInternal = cc.getDeclaredMethod("getURIBrokerInternal",
					new CtClass[] {cp.get("java.lang.String")});
			// The internal lookup gets the same prologue, so a reload can also start from it when
			// it is called directly.
			getURIBrokerInternal.insertBefore("checkReload();");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, "Failed to process URIBrokerServiceImpl.getURIBrokerInternal.", e);
		}
	}
	
	/**
	 * checkReload is public; PullServiceImplTransformer's getContext code invokes it by name
	 * through ReflectionUtil.
	 */
	private void addCheckReload(CtClass cc) throws CannotCompileException {
    	try {
    		StringBuilder sb = new StringBuilder();

			sb.append("       public void checkReload() {                                                        ");
			// A null bindResource means no monitor was bound in init, so this service never
			// reloads.
			sb.append("if(bindResource != null && bindResource.modified()) {                              ");
			sb.append("reload();                                                                  ");
			sb.append("}                                                                          ");
			sb.append("}");

			cc.addMethod(CtNewMethod.make(sb.toString(), cc));
    	} catch (Exception e) {
    		HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, "Failed to add checkReload for URIBrokerServiceImpl.", e);
    	}
	}
    
    /**
     * A compile failure of the reload source is logged, and the later compilation of checkReload,
     * which calls reload, then fails and is logged as well.
     */
    private void addReload(CtClass cc) throws CannotCompileException {
    	try {
    		cc.addMethod(CtNewMethod.make(getReloadCode(), cc));
    	} catch (Exception e) {
    		HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, "Failed to add reload for URIBrokerServiceImpl.", e);
    	}
    }
    
    private String getReloadCode() {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("  private void reload() {");
    	sb.append("    getLogger().info(\"Try to reload webx3 uri from: \" + bindResource);                             ");
    	sb.append("try {                                                                                                ");
    	// The result of this getBean is discarded.
    	sb.append("factory.getBean(\"uriBrokerService\");                                                           ");
    	// The cast is unconditional; a context that is not a WebxApplicationContext throws
    	// ClassCastException, which the catch below logs.
    	sb.append("BeanFactory bf = ((WebxApplicationContext) factory).getBeanFactory();                            ");
    	sb.append("if(bf instanceof DefaultListableBeanFactory) {                                              ");
    	sb.append("DefaultListableBeanFactory dlbf = (DefaultListableBeanFactory) bf;                      ");
    	// The hidden name is appended to the private beanDefinitionNames list only once, so
    	// repeated reloads add no duplicate entries.
    	sb.append("if(!dlbf.containsBeanDefinition(\"__$$uriBrokerService$$__\")) {                               ");
    	sb.append("List bdNames = (List) ReflectionUtil.getFieldValue(DefaultListableBeanFactory.class, dlbf, \"beanDefinitionNames\");                ");
    	sb.append("bdNames.add(\"__$$uriBrokerService$$__\");                                             ");
    	sb.append("}                                                                                                ");
    	// Cloning the live definition and setting it to prototype scope means each getBean on the
    	// hidden name builds a new instance instead of returning a cached singleton.
    	sb.append("AbstractBeanDefinition bd = (AbstractBeanDefinition) ((AbstractBeanDefinition) dlbf.getBeanDefinition(\"uriBrokerService\")).clone();            ");
    	sb.append("bd.setScope(\"prototype\");                                                                      ");
    	sb.append("Map bds = (Map) ReflectionUtil.getFieldValue(DefaultListableBeanFactory.class, dlbf, \"beanDefinitionMap\");                       ");
    	sb.append("bds.put(\"__$$uriBrokerService$$__\", bd);                                                 ");
    	// Drops the cached merged definition for the hidden name so that the next getBean uses the
    	// definition just stored in beanDefinitionMap.
    	sb.append("ReflectionUtil.invoke(AbstractBeanFactory.class, dlbf, \"clearMergedBeanDefinition\", (Object[]) new String[] {\"__$$uriBrokerService$$__\"});        ");
    	sb.append("}                                                                                                ");
    	// uriBrokerService is the freshly built instance, and dest is the singleton that callers
    	// already hold.
    	sb.append("URIBrokerServiceImpl uriBrokerService = (URIBrokerServiceImpl) factory.getBean(\"__$$uriBrokerService$$__\");         ");
    	sb.append("URIBrokerServiceImpl dest = (URIBrokerServiceImpl) factory.getBean(\"uriBrokerService\");                     ");
    	// Each property is written twice: directly into this object's field, and into dest through
    	// ReflectionUtil.
    	sb.append("this.requestAware = Boolean.valueOf(uriBrokerService.isRequestAware());                                       ");
    	sb.append("ReflectionUtil.setFieldValue(dest, \"requestAware\", Boolean.valueOf(uriBrokerService.isRequestAware()));        ");
    	sb.append("this.defaultCharset = uriBrokerService.getDefaultCharset();                                                   ");
    	sb.append("ReflectionUtil.setFieldValue(dest, \"defaultCharset\", uriBrokerService.getDefaultCharset());                 ");
    	// brokers are merged into this object's map but replaced in dest. With old {a, b} and new
    	// {b, c}, this object ends with {a, b, c}, where b and c come from the fresh instance,
    	// while dest holds the fresh instance's own {b, c} map object.
    	sb.append("this.brokers.putAll((Map) ReflectionUtil.getFieldValue(uriBrokerService, \"brokers\"));                       ");
    	sb.append("ReflectionUtil.setFieldValue(dest, \"brokers\", ReflectionUtil.getFieldValue(uriBrokerService, \"brokers\"));        ");
    	sb.append("this.names = (List) uriBrokerService.getNames();                                                              ");
    	sb.append("ReflectionUtil.setFieldValue(dest, \"names\", uriBrokerService.getNames());                                   ");
    	sb.append("this.exposedNames = (List) uriBrokerService.getExposedNames();                                                ");
    	sb.append("ReflectionUtil.setFieldValue(dest, \"exposedNames\", uriBrokerService.getExposedNames());                     ");
    	// The root context's pullService is re-initialized first; its patched init re-points every
    	// URIBrokerTool at the current uriBrokerService bean.
    	sb.append("PullServiceImpl pullService = (PullServiceImpl) factory.getBean(\"pullService\");                             ");
    	sb.append("HotCodeSDKLogger.getLogger().info(Tag.WEBX_3, \"Success to reload webx3 uri configuration, broker: \" + dest.getClass().getName() + \"@\" + Integer.toHexString(dest.hashCode()) + dest.dump());        ");
    	sb.append("ReflectionUtil.invoke(pullService, \"init\", (Object[]) null);                                                ");
    	// In a components context, each component has its own pullService, so each one is
    	// re-initialized as well.
    	sb.append("if (factory instanceof WebxComponentsContext) {                                                                   ");
    	sb.append("WebxComponents components = ((WebxComponentsContext) factory).getWebxComponents();                            ");
    	sb.append("if (components != null) {                                                                                         ");
    	sb.append("String[] names = components.getComponentNames();                                                              ");
    	// A null name array ends reload right here, after the root pull service has already been
    	// re-initialized.
    	sb.append("if (names == null) return;                                                                                    ");
    	sb.append("for (int i = 0; i < names.length; i++) {                                                                          ");
    	sb.append("WebxComponent component = components.getComponent(names[i]);                                                  ");
    	sb.append("WebApplicationContext c = component.getApplicationContext();                                                  ");
    	// A failure for one component, for example a pullService of another type, jumps to the
    	// catch below, and the remaining components are skipped.
    	sb.append("PullServiceImpl ps = (PullServiceImpl) c.getBean(\"pullService\");                                            ");
    	sb.append("ReflectionUtil.invoke(ps, \"init\", (Object[]) null);                                                     ");
    	sb.append("}                                                                                                         ");
    	sb.append("}                                                                                                         ");
    	sb.append("}                                                                                                         ");
    	// Every failure is logged instead of thrown, so the calling getURIBroker still runs,
    	// possibly with partly copied properties.
    	sb.append("} catch(Exception e) {                                                                                            ");
    	sb.append("HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, \"Failed to reload webx3 uri configuration.\", e);         ");
    	sb.append("}                                                                                                         ");
    	sb.append("}");
    	
    	return sb.toString();
    }
    
    /**
     * Adds bindResource, which stays null until init binds a monitor, and makes the class
     * ApplicationContextAware with a factory field and its setter. Spring calls
     * setApplicationContext on such beans before their initialization callbacks, so the init
     * epilogue and reload can read factory.
     */
    private void addReloadFields(ClassPool cp, CtClass cc) throws Exception {
    	cc.addField(CtField.make(
                "private ResourceMonitorable bindResource;", cc));
    	cc.addInterface(cp.get("org.springframework.context.ApplicationContextAware"));
    	cc.addField(CtField.make(
                "private ApplicationContext factory;", cc));
    	
    	cc.addMethod(CtNewMethod.make("             public void setApplicationContext(ApplicationContext factory) throws BeansException {       this.factory = factory;                                                             }", cc));
    }
	
	private void enhanceInitMethod(CtClass cc) throws Exception {
		try {
			CtMethod init = cc.getDeclaredMethod("init");
			// Runs after init returns normally. A monitor is requested only when factory is a
			// WebxApplicationContext, getBeanName() is exactly "uriBrokerService" and
			// isInitialized() is false. If factory was never set, factory.getClass() throws
			// NullPointerException, which is caught and logged, leaving bindResource null.
			init.insertAfter("  try {                                                                                                if (WebxApplicationContext.class.isAssignableFrom(factory.getClass()) && \"uriBrokerService\".equals(getBeanName()) && !isInitialized()) {        WebxApplicationContext webxContext = (WebxApplicationContext) factory;                           BeanFactory bf = webxContext.getBeanFactory();                                                   bindResource = SpringReloaderManager.getMonitorResource(\"uriBrokerService\", bf);               if(bindResource != null) {                                                                           HotCodeSDKLogger.getLogger().info(Tag.WEBX_3, \"Monitor webx3 uri config :\" + bindResource);        }                                                                                            }                                                                                            } catch(Exception e) {                                                                               HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, \"Unabled to initialize webx3 uri reload param.\", e);}                                                                                                ");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, "Failed to process URIBrokerServiceImpl.<init>.", e);
		}
	}
}
