/*
 * Lets the resource loading service apply changed resource configuration without a restart. After
 * init, the service asks SpringReloaderManager for a monitor on the "resourceLoadingService" bean
 * and keeps it in an added field. At the start of each getResource(String, Set), if that monitor
 * reports a change, it registers a prototype copy of the bean definition under a hidden name and
 * builds a fresh instance from it. It then copies that instance's resourceMappings and
 * filterMappings into this object and into the singleton bean. An empty public destroy is also
 * added. Each step logs its failures instead of throwing, so a step that fails leaves only that
 * part unpatched.
 */
package norbetro.plugin.webx3.transformer.res;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

import norbetro.plugin.webx3.transformer.base.AbstractWebx3BytecodeTransformer;

/**
 * resource重新加载的transformer。加载逻辑是重建瞬态类
 * 
 *
 */
public class ResourceLoadingServiceImplTransformer extends AbstractWebx3BytecodeTransformer {
	@Override
	protected void transform(ClassLoader loader, ClassPool cp, CtClass cc)
			throws Throwable {
		cp.importPackage("com.alibaba.citrus.webx.context");
		cp.importPackage("com.alibaba.citrus.service.resource");
		cp.importPackage("com.alibaba.citrus.service.resource.impl");
		
		// The field is added first because both the init epilogue and the getResource prologue are
		// compiled against bindResource.
		addReloadFields(cp, cc);
		
		enhanceInitMethod(cc);
		
		// getResource is found by its exact parameter types (String, Set). If no such overload
		// exists, NotFoundException is logged and getResource stays unpatched.
		try {
			CtMethod getResource = cc.getDeclaredMethod("getResource",
					cp.get(new String[]{"java.lang.String", "java.util.Set"}));
			getResource.insertBefore(getResourceEnhanceCode());
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, "Failed to process ResourceLoadingServiceImpl.getResource.", e);
		}
		
		try {
			// If the class already declares a destroy with this signature, addMethod throws and
			// the error is only logged. If an inherited destroy is final, the JVM rejects this
			// override when the class loads; BeanSupportTransformer clears final on
			// BeanSupport.destroy.
			cc.addMethod(CtNewMethod.make("public void destroy() {}", cc));
        } catch (Exception e) {
        	HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, "Failed to add destroy for ResourceLoadingServiceImpl.", e);
        }
	}
	
	private void addReloadFields(ClassPool cp, CtClass cc) throws Exception {
    	cc.addField(CtField.make(
                "private ResourceMonitorable bindResource;", cc));
    }
	
	/**
	 * A missing init method is logged here instead of aborting transform, so getResource and
	 * destroy are still processed.
	 */
	private void enhanceInitMethod(CtClass cc) throws Exception {
		try {
			CtMethod init = cc.getDeclaredMethod("init");
			// Runs after init returns normally. A monitor is requested only when the factory field
			// holds a WebxApplicationContext, getBeanName() is exactly "resourceLoadingService"
			// and isInitialized() is false. Otherwise bindResource stays null and no reload ever
			// happens. If factory is null, the NullPointerException is caught and logged.
			init.insertAfter("  try {                                                                                                if (WebxApplicationContext.class.isAssignableFrom(factory.getClass()) && \"resourceLoadingService\".equals(getBeanName()) && !isInitialized()) {        WebxApplicationContext webxContext = (WebxApplicationContext) factory;                           BeanFactory bf = webxContext.getBeanFactory();                                                   bindResource = SpringReloaderManager.getMonitorResource(\"resourceLoadingService\", bf);         if(bindResource != null) {                                                                           HotCodeSDKLogger.getLogger().info(Tag.WEBX_3, \"Monitor webx3 resources config :\" + bindResource);        }                                                                                            }                                                                                            } catch(Exception e) {                                                                               HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, \"Unabled to initialize webx3 resources reload param.\", e);}                                                                                                ");
		} catch (Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, "Failed to process ResourceLoadingServiceImpl.<init>.", e);
		}
	}
	
	private String getResourceEnhanceCode() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("                                                                                              ");
		sb.append("try {                                                                                           ");
		// The null test comes first, so modified() is called only when a monitor was bound in
		// init.
		sb.append("if(bindResource != null && bindResource.modified()) {                                               ");
		sb.append("getLogger().info(\"Try to reload webx3 resources from: \" + bindResource);                  ");
		sb.append("factory.getBean(\"resourceLoadingService\");                                                ");
		// The cast to WebxApplicationContext is unconditional; if factory is another kind of
		// context, the ClassCastException ends up in the catch below.
		sb.append("BeanFactory bf = ((WebxApplicationContext) factory).getBeanFactory();                       ");
		sb.append("if(bf instanceof DefaultListableBeanFactory) {                                                  ");
		sb.append("DefaultListableBeanFactory dlbf = (DefaultListableBeanFactory) bf;                          ");
		// The hidden name is appended to beanDefinitionNames only once, so repeated reloads add no
		// duplicate entries, while the map entry below is replaced on every reload. Both are
		// private Spring fields reached through ReflectionUtil, so this depends on those field
		// names.
		sb.append("if(!dlbf.containsBeanDefinition(\"__$$resourceLoadingService$$__\")) {                                   ");
		sb.append("List bdNames = (List) ReflectionUtil.getFieldValue(DefaultListableBeanFactory.class, dlbf, \"beanDefinitionNames\");                    ");
		sb.append("bdNames.add(\"__$$resourceLoadingService$$__\");                                                 ");
		sb.append("}                                                                                                    ");
		// The live definition is cloned and set to prototype scope, so each getBean on the hidden
		// name builds a new instance instead of returning a cached singleton.
		sb.append("AbstractBeanDefinition bd = (AbstractBeanDefinition) ((AbstractBeanDefinition) dlbf.getBeanDefinition(\"resourceLoadingService\")).clone();                ");
		sb.append("bd.setScope(\"prototype\");                                                                          ");
		sb.append("Map bds = (Map) ReflectionUtil.getFieldValue(DefaultListableBeanFactory.class, dlbf, \"beanDefinitionMap\");                           ");
		sb.append("bds.put(\"__$$resourceLoadingService$$__\", bd);                                                     ");
		// Drops the cached merged definition for the hidden name, so the next getBean uses the
		// definition just put in place rather than one merged during an earlier reload.
		sb.append("ReflectionUtil.invoke(AbstractBeanFactory.class, dlbf, \"clearMergedBeanDefinition\", (Object[]) new String[] {\"__$$resourceLoadingService$$__\"});            ");
		sb.append("}                                                                                                    ");
		sb.append("ResourceLoadingService resourceLoadingService = (ResourceLoadingService) factory.getBean(\"__$$resourceLoadingService$$__\");            ");
		sb.append("ResourceLoadingService dest = (ResourceLoadingService) factory.getBean(\"resourceLoadingService\");                                 ");
		// getDeclaredField looks only at the runtime class of the fresh instance; a subclass that
		// inherits the field causes NoSuchFieldException, which is caught below.
		sb.append("Field field = resourceLoadingService.getClass().getDeclaredField(\"resourceMappings\");                                             ");
		sb.append("field.setAccessible(true);                                                                                                          ");
		sb.append("Object[] rms = (Object[]) field.get(resourceLoadingService);                                                                        ");
		// clone copies only the array. The ResourceMapping objects stay shared with the fresh
		// instance, and this object and dest receive the same copied array.
		sb.append("this.resourceMappings = (ResourceMapping[]) rms.clone();                                                                            ");
		sb.append("ReflectionUtil.setFieldValue(dest, \"resourceMappings\", this.resourceMappings);                                                    ");
		sb.append("field = resourceLoadingService.getClass().getDeclaredField(\"filterMappings\");                                                     ");
		sb.append("field.setAccessible(true);                                                                                                          ");
		sb.append("Object[] fms = (Object[]) field.get(resourceLoadingService);                                                                        ");
		sb.append("this.filterMappings = (ResourceFilterMapping[]) fms.clone();                                                                        ");
		sb.append("ReflectionUtil.setFieldValue(dest, \"filterMappings\", this.filterMappings);                                                        ");
		sb.append("HotCodeSDKLogger.getLogger().info(Tag.WEBX_3, \"Success to reload webx3 resource configuration.\");    ");
		sb.append("}                                                ");
		// Every failure is logged and getResource goes on. If the step for filterMappings fails,
		// the resourceMappings already copied stay new while filterMappings keep their old value.
		sb.append("} catch(Exception e) {                                   ");
		sb.append("HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, \"Failed to reload webx3 resource configuration.\", e);");
		sb.append("}                                                    ");
		
		return sb.toString();
	}
}
