package com.taobao.hotcode2.integration.cglib;

import com.taobao.hotcode2.integration.transforms.ReloadableTypeMarker;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * 
 * 使用javassist为cglib的AbstractClassGenerator添加重载支持
 *
 */
public class AbstractClassGeneratorTransformer extends
		AbstractCglibBytecodeTransformer {

	/**
	 * Descriptor of ClassLoader-helper defineClass(String, byte[], ClassLoader, ProtectionDomain);
	 * defineInCglib3 matches call sites against it and passes $4 on.
	 */
	private final String defineClassWithProtectDomain = "(Ljava/lang/String;[BLjava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;";
	/**
	 * Descriptor of the three-argument defineClass overload; calls matching it get a null
	 * ProtectionDomain when defined as reloadable.
	 */
	private final String defineClassWithoutProtectDomain = "(Ljava/lang/String;[BLjava/lang/ClassLoader;)Ljava/lang/Class;";

	/**
	 * Order matters: __isReloadable, __findDependentClasses and __type__ must exist before the
	 * injected sources that call them are compiled.
	 */
	@Override
	protected void transform(final ClassLoader loader,
			final ClassPool classPool, final CtClass ctClass) throws Throwable {

		// Makes the generator a listener so onClassEvent, added in implementEventListeners, can
		// regenerate classes when a dependency reloads.
		ctClass.addInterface(classPool.get(ClassReloaderListener.class
				.getName()));

		ctClass.addInterface(classPool.get(ReloadableTypeMarker.class
				.getName()));

		// Default is never reloadable, so the injected defineClass wrappers always fall back to
		// the original call unless a subclass overrides this.
		ctClass.addMethod(CtNewMethod
				.make("protected boolean __isReloadable() {  return false; }",
						ctClass));
		// Null means no dependencies are registered for the generated class.
		ctClass.addMethod(CtNewMethod
				.make("protected Class[] __findDependentClasses() {  return null; }",
						ctClass));
		ctClass.addMethod(CtNewMethod
				.make("public ReloadableType __type__() {  return null; }",
						ctClass));

		// 给create方法中的defineClass调用添加重载功能
		defineAndRegister(classPool, ctClass);

		// 注册onClassEvent监听器
		implementEventListeners(ctClass);

		// Caches the generated class name so a regeneration during reload reuses the same name
		// instead of producing a new one.
		fixClassName(classPool, ctClass);

		// cglib3在generate方法中调用defineClass，同样添加重载
		defineInCglib3(ctClass);
	}

	/**
	 * Adds __register and rewrites every defineClass call inside create so reloadable classes are
	 * defined through ReloaderFactory and tracked.
	 */
	private void defineAndRegister(ClassPool cp, CtClass cc)
			throws CannotCompileException, NotFoundException {

		// The generator is held only weakly by the reloader listener so registering does not keep
		// it alive.
		String src = "          private void __register(Class klass) {                                                                     "
				+ "Class[] dependencies = __findDependentClasses();                                                       "
				+ "ReloaderFactory.getInstance().addDependencyReloaderListener(klass, dependencies, WeakUtil.weak(this));}";

		cc.addMethod(CtNewMethod.make(src, cc));

		// Throws NotFoundException if create is absent, which aborts the whole transform.
		CtMethod m = cc.getDeclaredMethod("create");
		m.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				// Matches by name only, so every defineClass overload in create is rewritten, and
				// $4 is never used here; the ProtectionDomain is always null.
				if ("defineClass".equals(m.getMethodName())) {

					// 可重载时先尝试定义可重载类，失败时再调用原defineClass(...)，
					// 其返回值交给create继续处理
					m.replace("{                                                                                                    Class result = null;                                                                           "
							+ "if (__isReloadable()) {                                                                            result = ReloaderFactory.getInstance().defineReloadableClass($3, $1, $2, this, null);          "
							+ "if(result != null) {                                                                               __register(result);                                                                        "
							+ "}                                                                                                  "
							+ "}                                                                                                  if(result == null) {                                                                              "
							+ "result = $proceed($$);                                                                      "
							+ "}                                                                                                  $_ = result;                                                                               }");
				}
			}
		});
	}

	/**
	 * Failures are swallowed: a class without generate, or one that will not compile, is left with
	 * only the create rewrite.
	 */
	private void defineInCglib3(CtClass cc) {
		try {
			CtMethod m = cc.getDeclaredMethod("generate");
			m.instrument(new ExprEditor() {

				public void edit(MethodCall e) throws CannotCompileException {
					// Here the descriptor decides whether a ProtectionDomain ($4) exists to
					// forward; other defineClass overloads stay untouched.
					if ("defineClass".equals(e.getMethodName())
							&& AbstractClassGeneratorTransformer.this.defineClassWithoutProtectDomain
									.equals(e.getSignature())) {
						e.replace("{                                                                                       Class result = null;                                                                        "
								+ "if(__isReloadable()) {                                                                          result = ReloaderFactory.getInstance().defineReloadableClass($3, $1, $2, this, null);       "
								+ "if(result != null) {                                                                            __register(result);                                                                     "
								+ "}                                                                                       "
								+ "}                                                                                           if(result == null) {                                                                            "
								+ "result = $proceed($$);                                                                  "
								+ "}                                                                                           $_ = result;                                                                             }");

					} else if ("defineClass".equals(e.getMethodName())
							&& AbstractClassGeneratorTransformer.this.defineClassWithProtectDomain
									.equals(e.getSignature())) {
						e.replace("{                                                                                       Class result = null;                                                                        "
								+ "if(__isReloadable()) {                                                                          result = ReloaderFactory.getInstance().defineReloadableClass($3, $1, $2, this, $4);         "
								+ "if(result != null) {                                                                            __register(result);                                                                     "
								+ "}                                                                                       "
								+ "}                                                                                           if(result == null) {                                                                            "
								+ "result = $proceed($$);                                                                  "
								+ "}                                                                                           $_ = result;                                                                             }");
					}
				}
			});
		} catch (CannotCompileException e) {
		} catch (NotFoundException e) {
			// ignore
		}
	}

	/**
	 * When the class has a CURRENT field, __setCurrent stores into it; otherwise getCurrent is
	 * stubbed to always return null, so the re-entrancy check below never trips.
	 */
	private void implementEventListeners(CtClass cc)
			throws CannotCompileException {
		boolean hasCurrentField = false;
		try {
			cc.getDeclaredField("CURRENT");
			hasCurrentField = true;
		} catch (NotFoundException e) {
		}
		if (hasCurrentField) {
			cc.addMethod(CtNewMethod.make(
					"private void __setCurrent(Object current) {  CURRENT.set(current); }",
					cc));
		} else {
			cc.addMethod(CtNewMethod
					.make("private void __setCurrent(Object current) {}", cc));
			cc.addMethod(CtNewMethod
					.make("public static AbstractClassGenerator getCurrent() {  return null; }",
							cc));
		}
		// Only DEPENDENCY_CLASS_RELOADED triggers work. Holding the source lock and setting the
		// current generator mirrors normal generation; returning when current is already this
		// stops recursive regeneration. Errors are printed, never rethrown.
		cc.addMethod(CtNewMethod
				.make("      public void onClassEvent(ClassReloaderEvent event, Class klass) {                    "
						+ "if (event != ClassReloaderEvent.DEPENDENCY_CLASS_RELOADED) return;                     "
						+ "try {                                                                                      "
						+ "synchronized (source) {                                                                    "
						+ "Object save = getCurrent();                                                            if (save == this) {                                                                        return;                                                                            "
						+ "}                                                                                      __setCurrent(this);                                                                    "
						+ "try {                                                                                      byte[] bytecode = strategy.generate(this);                                             "
						+ "ReloaderFactory.getInstance().redefineReloadableClass(klass, bytecode, this);            "
						+ "HotCodeSDKLogger.getLogger().info(Tag.CGLIB, \"Success to redefine \" + klass);        "
						+ "} catch(Exception e) {                                                                     "
						+ "e.printStackTrace();                                                               "
						+ "}                                                                                      "
						+ "finally {                                                                                  __setCurrent(save);                                                                "
						+ "}                                                                                  "
						+ "}                                                                                  "
						+ "}                                                                                      catch (Throwable t) {                                                                      "
						+ "t.printStackTrace();                                                               }                                                                                      }",
						cc));
		// Listener ordering value passed to the reloader.
		cc.addMethod(CtNewMethod.make(
				"public int priority() { return 1000; }", cc));
	}

	/**
	 * Only acts when no className field exists. insertBefore runs after insertAfter was applied,
	 * so the cached value is returned before the original body runs, and the first result is
	 * stored afterwards.
	 */
	private void fixClassName(ClassPool cp, CtClass cc)
			throws CannotCompileException, NotFoundException {
		try {
			cc.getDeclaredField("className");
		} catch (NotFoundException e) {
			cc.addField(new CtField(cp.get(String.class.getName()),
					"className", cc));
			CtMethod m = cc.getDeclaredMethod("getClassName");
			m.insertAfter("className = $_;");
			m.insertBefore("if (className != null) return className;");
			return;
		}
	}
}
