/*
 * Patches the HSF application model so that looking up a provided service model can trigger a
 * reload of the service class and then re-run the model's initMethod on the object found.
 * transform hands the class to patchGetProvidedServiceModel. That method adds a static Method
 * field, fills the field by reflection from the static initializer, and rewrites every
 * ConcurrentMap.get call inside getProvidedServiceModel. A failure while patching is logged and
 * leaves the class partly patched instead of stopping the load.
 */
package com.taobao.hotcode2.integration.hsf;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

public class ApplicationModelTransformer extends JavassistBytecodeTransformer {

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool,CtClass ctClass) throws Throwable {
		patchGetProvidedServiceModel(classPool, ctClass);
	}
	
	private void patchGetProvidedServiceModel(ClassPool classPool, CtClass ctClass) {
		try {
		// The field is added first because the initializer code and the rewritten calls refer to
		// it by name and would not compile without it. If the reflective lookup fails, the field
		// stays null, so the later invoke throws inside the injected try and is only logged.
		ctClass.addField(CtField.make("private static java.lang.reflect.Method __init_method__ = null;", ctClass));
		ctClass.getClassInitializer().insertAfter("  try { if (__init_method__ == null) { Class __class__ = Class.forName(\"com.taobao.hsf.model.ProviderServiceModel\");       __init_method__ = __class__.getDeclaredMethod(\"initMethod\", (Class[]) null); __init_method__.setAccessible(true);}} catch(Exception e) { HotCodeSDKLogger.getLogger().error(Tag.HSF2_0, \"Failed to get initMethod for ProviderServiceModel\", e);}");
		CtMethod ctMethod = ctClass.getDeclaredMethod("getProvidedServiceModel");
		ctMethod.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if(	m.getClassName().equals("java.util.concurrent.ConcurrentMap") && 
						m.getMethodName().equals("get")) {
					// The original get result stays the return value. The key, for example
					// "com.foo.DemoService:1.0.0", is cut at its first colon to
					// "com.foo.DemoService" and loaded through the patched class's own loader. The
					// cast and split run before the try, so a non-String key fails the call
					// itself. initMethod runs only when checkAndReload reports a reload.
					m.replace("  $_ = $proceed($$);                                                                         "
							+ "String __service_name__ = ((String)$1).split(\":\")[0];                                    "
							+ "try {                                                                                        "
							+ "Class __service_class__ = Class.forName(__service_name__);                                 "
							+ "if (ReloaderFactory.getInstance().checkAndReload(__service_class__)) {                         "
							+ "HotCodeSDKLogger.getLogger().info(Tag.HSF2_0, \"Success to checkAndReload for service: \" + __service_name__);      "
							+ "__init_method__.invoke($_, (Object[]) null);                                               "
							+ "HotCodeSDKLogger.getLogger().info(Tag.HSF2_0, \"Success to initMethod for service: \" + __service_name__);  "
							+ "}                                                                                        "
							+ "} catch(Exception e) {                                                                       "
							+ "HotCodeSDKLogger.getLogger().error(Tag.HSF2_0, \"Failed to checkAndReload for service: \" + __service_name__, e);}");
				}
			}
		});
		} catch(Exception e) {
			HotCodeSDKLogger.getLogger().error(Tag.HSF2_0, "Failed to transform getProvidedServiceModel for ApplicationModel, ", e);
		}
	}
	
}
