package com.taobao.hotcode2.integration.cglib;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Makes cglib FastClass generation reloadable, keyed on the target type.
 */
public class FastClassGeneratorTransformer extends
        AbstractCglibBytecodeTransformer {

	@Override
	protected void transform(final ClassLoader loader,
			final ClassPool classPool, final CtClass ctClass) throws Throwable {

		// Reloadability follows the type the FastClass is built for.
		ctClass.addMethod(CtNewMethod
				.make("protected boolean __isReloadable() { return ReloaderFactory.getInstance().isReloadableClass(type);}",
						ctClass));
		// The FastClass is regenerated when its target type reloads.
		ctClass.addMethod(CtNewMethod
		        .make("protected Class[] __findDependentClasses() {  return new Class[] { type };}",
		                ctClass));

		ctClass.addMethod(CtNewMethod
		        .make("public ReloadableType __type__() {  return ReloadableType.Cglib_Fast_Class; }",
		                ctClass));

		transformFastClass(loader, classPool, ctClass);

		createMethod(classPool, ctClass);
	}

	/**
	 * Adds a public generator field to FastClass so each instance can reach the generator that
	 * built it, for later regeneration.
	 */
	private void transformFastClass(final ClassLoader loader,
	        final ClassPool classPool, final CtClass ctClass) {
		try {
			// Errors are only logged, but createMethod's injected code then refers to a field that
			// may not exist and will fail to compile, which is also only logged.
			CtClass fastClass = classPool.get(getFastClassPackageName()
			        + "FastClass");
			CtField clField = new CtField(classPool.get(getFastClassPackageName()
			        + "FastClass$Generator"), "generator", fastClass);
			clField.setModifiers(Modifier.PUBLIC);
			fastClass.addField(clField);
		} catch (Exception e) {
		    HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to transform FastClass", e);
		}
	}

	private void createMethod(final ClassPool classPool, final CtClass ctClass) {
	    try {
    	    // Only the no-argument create is rewritten.
    	    CtMethod method = ctClass.getDeclaredMethod("create", new CtClass[0]);
    	    method.instrument(new ExprEditor() {
    	        public void edit(MethodCall m) throws CannotCompileException {
    	            if ("create".equals(m.getMethodName())) {
    	                // $0 is the generator whose create call is being replaced, stored on the
    	                // resulting FastClass.
    	                m.replace("{" + getFastClassPackageName() + "FastClass fc = " +
    	                	            "(" + getFastClassPackageName() + "FastClass) $proceed($$);" +
    	                	            "fc.generator = $0;" +
    	                              "$_ = fc;" +
    	                			"}");
    	            }
    	        }
    	    });
	    } catch(Exception e) {
	        HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to process FastClass$Generator.create().", e);
	    }
	}

	/**
	 * FastClass所在的包名，以.结尾，子类可覆盖
	 */
	protected String getFastClassPackageName() {
		// Must end with '.', because callers append simple class names directly.
		return "net.sf.cglib.reflect.";
	}
}
