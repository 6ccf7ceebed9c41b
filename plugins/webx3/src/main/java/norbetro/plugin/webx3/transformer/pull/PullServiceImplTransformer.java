/*
 * Rewrites the pull service class as it loads so that a repeated init keeps the existing tool
 * factory map and points every URIBrokerTool among its factories at the current uriBrokerService
 * bean. It also makes each getContext call first ask that bean to check its URI configuration for
 * changes. transform imports the URI broker packages, adds a holder field, brackets init with save
 * and restore code, and prepends the reload check to getContext. The holder field has to be added
 * before init is patched, because the inserted source refers to it by name.
 */
package norbetro.plugin.webx3.transformer.pull;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

import norbetro.plugin.webx3.transformer.base.AbstractWebx3BytecodeTransformer;

/**
 * 重新初始化时保留toolFactories，为URIBrokerTool重设uriBrokerService，并在getContext前检查uri配置是否需要重载
 * 
 */
public class PullServiceImplTransformer extends AbstractWebx3BytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass)
            throws Throwable {

        // These imports let the javassist compiler resolve short names such as URIBrokerTool,
        // URIBrokerService and URIBrokerServiceImpl in the injected source; without them that
        // source does not compile.
        classPool.importPackage("com.alibaba.citrus.service.uribroker");
        classPool.importPackage("com.alibaba.citrus.service.uribroker.impl");
        classPool.importPackage("com.alibaba.citrus.service.uribroker.support");

        addToolFactoriesHolder(ctClass);
        
        CtMethod init = ctClass.getDeclaredMethod("init");
        // Runs at the start of init. The current toolFactories is saved first. The factories are
        // scanned only when isInitialized() is already true, and each URIBrokerTool gets
        // setBrokers with the uriBrokerService bean. Any exception here is logged, so init itself
        // still runs.
        init.insertBefore("            __$$hc_factories_holder$$__ = toolFactories;                      if (isInitialized()) {                                            try {                                                                 Iterator iter = toolFactories.values().iterator();                while(iter.hasNext()) {                                               Object o = iter.next();                                           if (o != null && o instanceof URIBrokerTool) {                        URIBrokerService uri = (URIBrokerService) beanFactory.getBean(\"uriBrokerService\");              ((URIBrokerTool) o).setBrokers(uri);                              HotCodeSDKLogger.getLogger().info(Tag.WEBX_3, \"Success to reset webx3 uribroker for uriBrokerTool, broker: \" + uri.getClass().getName() + \"@\" + Integer.toHexString(uri.hashCode()) + uri.dump());          }                                                             }                                                             } catch (Exception e) {                                               HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, \"Failed to reset borker for webx3 uriBrokerTool.\", e);  }}");
        // Code added with insertAfter runs on normal return, so whatever init assigned to
        // toolFactories is replaced by the reference saved on entry.
        init.insertAfter("toolFactories = __$$hc_factories_holder$$__;");
        
        CtMethod getContext = ctClass.getDeclaredMethod("getContext");
        getContext.insertBefore(getEnhanceCode(ctClass));
    }

    private void addToolFactoriesHolder(CtClass cc)
            throws CannotCompileException {
        cc.addField(CtField.make(
                "private Map __$$hc_factories_holder$$__;", cc));
    }
    
    /**
     * Builds the getContext prologue. checkReload is the method that
     * URIBrokerServiceImplTransformer adds, and it is invoked by name through ReflectionUtil. Only
     * a bean that is a URIBrokerServiceImpl gets the call. Any exception, including a failed bean
     * lookup, is logged and getContext continues.
     */
    private String getEnhanceCode(CtClass cc) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("  try {                                                                                 ");
        sb.append("Object bean = beanFactory.getBean(\"uriBrokerService\");                          ");
        sb.append("if(bean instanceof URIBrokerServiceImpl) {                                            ");
        sb.append("URIBrokerServiceImpl uriBrokerService = (URIBrokerServiceImpl) bean;              ");
        sb.append("ReflectionUtil.invoke(uriBrokerService, \"checkReload\", (Object[]) null);    ");
        sb.append("}                                                                             ");
        sb.append("} catch(Exception e) {                                                                ");
        sb.append("HotCodeSDKLogger.getLogger().error(Tag.WEBX_3, \"Failed to invoke webx3 uriBrokerService.checkReload configuration.\", e);");
        sb.append("}");
        
        return sb.toString();
    }
}
