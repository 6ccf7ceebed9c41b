/*
 * Rewrites a cglib class generator so the classes it generates can be defined through the reloader
 * and regenerated when a class they depend on is reloaded. transform adds listener and marker
 * interfaces with default hooks. It then wraps the defineClass calls in create() and, when
 * present, generate(): a reloadable generator defines through ReloaderFactory and registers itself
 * via __register as a listener for its dependencies. When one of them is reloaded, the added
 * onClassEvent regenerates the bytecode with the generator's strategy and redefines the class.
 * getClassName is made to cache its first result.
 */
package com.taobao.hotcode2.integration.cglib;

import com.taobao.hotcode2.integration.transforms.ReloadableTypeMarker;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;

public class AbstractClassGeneratorTransformer extends AbstractCglibBytecodeTransformer {
    /**
     * The order matters: the defineClass replacements compile calls to __isReloadable and
     * __register, so those methods must be added before create() and generate() are instrumented,
     * or the replacement source fails to compile.
     */
    @Override
    protected void transform(ClassLoader loader, ClassPool cp, CtClass ctClass) throws Throwable {
        //implements interfaces
        ctClass.addInterface(cp.get(ClassReloaderListener.class.getName()));
        ctClass.addInterface(cp.get(ReloadableTypeMarker.class.getName()));

        // Defaults for the three hooks: not reloadable, no dependencies, no type.
        // EnhancerTransformer and FastClassGeneratorTransformer give their generator subclasses
        // same-signature versions that override these; under the defaults every wrapped
        // defineClass falls through to the original call.
        ctClass.addMethod(CtNewMethod.make("protected boolean __isReloadable() {  return false; }", ctClass));
        ctClass.addMethod(CtNewMethod.make("protected Class[] __findDependentClasses() {  return null; }", ctClass));
        ctClass.addMethod(CtNewMethod.make("public ReloadableType __type__() {  return null; }", ctClass));

        defineAndRegister(cp, ctClass);

        implementEventListeners(ctClass);

        fixClassName(cp, ctClass);

        //支持cglib 3.0
        defineInCglib3(ctClass);
    }

    /**
     * JVM descriptor of defineClass(String, byte[], ClassLoader, ProtectionDomain) returning
     * Class; defineInCglib3 matches it to pass the domain argument ($4) on to the reloader.
     */
    private final String defineClassWithProtectDomain =
            "(Ljava/lang/String;[BLjava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;";
    /**
     * Descriptor of the three-argument defineClass(String, byte[], ClassLoader); for this form the
     * reloader is given null as the domain.
     */
    private final String defineClassWithoutProtectDomain =
            "(Ljava/lang/String;[BLjava/lang/ClassLoader;)Ljava/lang/Class;";

    /**
     * Adds __register and rewrites the defineClass calls inside create(), passing the call's
     * loader ($3) first, then its name ($1) and bytes ($2). The signature is not checked here, so
     * any call named defineClass is replaced and gets null for the domain.
     */
    private void defineAndRegister(final ClassPool cp, final CtClass cc)
            throws CannotCompileException, NotFoundException {
        // __register asks __findDependentClasses for the classes the generated class depends on
        // and registers this generator, wrapped by WeakUtil.weak, as the dependency listener for
        // them.
        cc.addMethod(CtNewMethod.make(
                "          private void __register(Class klass) {" +
                        "                                                                     Class[] dependencies = __findDependentClasses();                                                       ReloaderFactory.getInstance().addDependencyReloaderListener(klass, dependencies, WeakUtil.weak(this));}", cc));

        cc.getDeclaredMethod("create").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                //不管"defineClassCU"
                if ("defineClass".equals(m.getMethodName())) {
                    // The replacement tries the reloader first and keeps the original call as a
                    // fallback. Example: with __isReloadable() false, result stays null and
                    // $proceed($$) runs the untouched defineClass; with it true and a non-null
                    // class returned, that class is registered and becomes the call's value ($_),
                    // and the original defineClass never runs.
                    m.replace(
                            "{" +
                                    "                                                                                                    Class result = null;" +
                                    "                                                                           if (__isReloadable()) {  " +
                                    "                                                                            result = ReloaderFactory.getInstance().defineReloadableClass($3, $1, $2, this, null);          if(result != null) {" +
                                    "                                                                               __register(result);" +
                                    "                                                                        }" +
                                    "                                                                                          }" +
                                    "                                                                                              if(result == null) {" +
                                    "                                                                              result = $proceed($$);" +
                                    "                                                                                                   }" +
                                    "                                                                                              $_ = result;" +
                                    "                                                                               }");
                }
            }
        });
    }

    /**
     * Applies the same wrap to defineClass calls inside a generate() method, chosen by exact
     * descriptor: the three-argument form passes null as the domain and the four-argument form
     * passes $4. A class with no declared generate() makes getDeclaredMethod throw
     * NotFoundException, which is caught and leaves the class unchanged; compile errors are caught
     * the same way.
     */
    private void defineInCglib3(CtClass cc) {
        try {
            cc.getDeclaredMethod("generate").instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    //不管"defineClassCU"
                    if ("defineClass".equals(m.getMethodName()) &&
                            defineClassWithoutProtectDomain.equals(m.getSignature())) {
                        m.replace(
                                "{" +
                                        "                                                                                       Class result = null;" +
                                        "                                                                        if(__isReloadable()) {  " +
                                        "                                                                          result = ReloaderFactory.getInstance().defineReloadableClass($3, $1, $2, this, null);       if(result != null) {" +
                                        "                                                                            __register(result);" +
                                        "                                                                     }" +
                                        "                                                                                       }" +
                                        "                                                                                           if(result == null) {" +
                                        "                                                                            result = $proceed($$);" +
                                        "                                                                 }" +
                                        "                                                                                           $_ = result;" +
                                        "                                                                             }");
                    } else if ("defineClass".equals(m.getMethodName()) &&
                            defineClassWithProtectDomain.equals(m.getSignature())) {
                        m.replace(
                                "{" +
                                        "                                                                                       Class result = null;" +
                                        "                                                                        if(__isReloadable()) {  " +
                                        "                                                                          result = ReloaderFactory.getInstance().defineReloadableClass($3, $1, $2, this, $4);         if(result != null) {" +
                                        "                                                                            __register(result);" +
                                        "                                                                     }" +
                                        "                                                                                       }" +
                                        "                                                                                           if(result == null) {" +
                                        "                                                                            result = $proceed($$);" +
                                        "                                                                 }" +
                                        "                                                                                           $_ = result;" +
                                        "                                                                             }");
                    }
                }
            });
        } catch (CannotCompileException e) {
        } catch (NotFoundException e) {
        }
    }

    /**
     * Implements the listener side. Whether the class declares a CURRENT field decides how
     * __setCurrent works; onClassEvent uses it with getCurrent to avoid regenerating while this
     * generator is already the current one.
     */
    private void implementEventListeners(CtClass cc) throws CannotCompileException {
        // implement onClassEvent()
        boolean hasCurrentField = false;
        try {
            cc.getDeclaredField("CURRENT");
            hasCurrentField = true;
        } catch (NotFoundException e) {
        }

        // With CURRENT present, __setCurrent stores into it through set(current); without it,
        // __setCurrent does nothing and a getCurrent returning null is added so onClassEvent still
        // compiles. In that case save is always null, never this, so the re-entrance check never
        // returns early.
        if (hasCurrentField) {
            cc.addMethod(CtNewMethod.make("private void __setCurrent(Object current) {  CURRENT.set(current); }", cc));
        } else {
            cc.addMethod(CtNewMethod.make("private void __setCurrent(Object current) {}", cc));
            cc.addMethod(CtNewMethod.make("public static AbstractClassGenerator getCurrent() {  return null; }", cc));
        }

        // Reacts only to DEPENDENCY_CLASS_RELOADED. Under the lock on source it reads the current
        // generator: if it is already this, it returns; otherwise it makes this current,
        // regenerates bytecode with strategy.generate(this), redefines klass with it and logs,
        // then restores the saved value in finally so an enclosing generation sees its own
        // generator again. Any exception or error is printed and not passed to the caller.
        cc.addMethod(CtNewMethod.make(
                "      public void onClassEvent(ClassReloaderEvent event, Class klass) {" +
                        "                    if (event != ClassReloaderEvent.DEPENDENCY_CLASS_RELOADED) return;" +
                        "                     try {" +
                        "                                                                                      synchronized (source) {" +
                        "                                                                    Object save = getCurrent();" +
                        "                                                            if (save == this) {" +
                        "                                                                        return;" +
                        "                                                                            }" +
                        "                                                                                      __setCurrent(this);" +
                        "                                                                    try {" +
                        "                                                                                      byte[] bytecode = strategy.generate(this);" +
                        "                                             ReloaderFactory.getInstance().redefineReloadableClass(klass, bytecode, this);            HotCodeSDKLogger.getLogger().info(Tag.CGLIB, \"Success to redefine \" + klass);" +
                        "        } catch(Exception e) {" +
                        "                                    e.printStackTrace();" +
                        "                               }" +
                        "                                                                                      finally {" +
                        "                                                                                  __setCurrent(save);" +
                        "                                                                }" +
                        "                                                                                  }" +
                        "                                                                                  }" +
                        "                                                                                      catch (Throwable t) {" +
                        "                                                                      t.printStackTrace();" +
                        "                               }" +
                        "                                                                                      }", cc));

        // Listener priority 1000; the MethodProxy and FastMethod listeners in this package return
        // 101 and 90.
        cc.addMethod(CtNewMethod.make("public int priority() { return 1000; }", cc));
    }

    /**
     * Makes getClassName cache its result in an added className field. If the class already
     * declares a field named className, nothing is changed.
     */
    private void fixClassName(ClassPool cp, CtClass cc) throws CannotCompileException, NotFoundException {
        // modify getClassName()

        try {
            cc.getDeclaredField("className");
            return;
        } catch (NotFoundException e) {
            cc.addField(new CtField(cp.get(String.class.getName()), "className", cc));
            CtMethod m = cc.getDeclaredMethod("getClassName");
            // insertAfter stores the computed name when the original body returns, and
            // insertBefore then puts the cached check ahead of it. Example: the first call sees
            // null, computes a name N and stores it; every later call returns N at once without
            // computing again.
            m.insertAfter("className = $_;");
            m.insertBefore("if (className != null) return className;");
        }
    }
}
