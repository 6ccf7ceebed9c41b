/*
 * Makes cglib's FastClass generator produce reloadable fast classes: a fast class is reloadable
 * when its target type is, and that type is its one dependency. It also gives FastClass a public
 * generator field and rewrites the generator's no-argument create() so each FastClass it returns
 * records the object that made it. Failures in those two steps are logged rather than thrown.
 */
package com.taobao.hotcode2.integration.cglib;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.third.party.lib.javassist.Modifier;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;

public class FastClassGeneratorTransformer extends AbstractCglibBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool cp, CtClass ctClass) throws Throwable {
        ctClass.addMethod(CtNewMethod.make(
                "protected boolean __isReloadable() { return ReloaderFactory.getInstance().isReloadableClass(type);}", ctClass));
        ctClass.addMethod(CtNewMethod.make(
                "protected Class[] __findDependentClasses() {  return new Class[] { type };}", ctClass));
        ctClass.addMethod(CtNewMethod.make(
                "public ReloadableType __type__() {  return ReloadableType.Cglib_Fast_Class; }", ctClass));

        // transformFastClass must come first: the create() replacement compiles fc.generator,
        // which only resolves once the pool's FastClass has that field.
        transformFastClass(loader, cp, ctClass);
        createMethod(cp, ctClass);
    }

    private void transformFastClass(ClassLoader loader, ClassPool cp, CtClass ctClass) {
        try {
            // The FastClass changed here is fetched from the pool by name, not the class being
            // transformed; the package prefix comes from getFastClassPackageName so a subclass can
            // aim at another package.
            CtClass fastClass = cp.get(getFastClassPackageName() + "FastClass");
            CtField generatorField = new CtField(cp.get(getFastClassPackageName() + "FastClass$Generator"),
                    "generator", fastClass);
            generatorField.setModifiers(Modifier.PUBLIC);
            fastClass.addField(generatorField);
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to transform FastClass", e);
        }
    }

    private void createMethod(ClassPool cp, CtClass ctClass) {
        try {
            CtMethod method = ctClass.getDeclaredMethod("create", new CtClass[]{});
            method.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    if ("create".equals(m.getMethodName())) {
                        // $0 is the object the inner create call is made on, and $proceed($$)
                        // keeps that call unchanged; the result is cast to FastClass only so its
                        // generator field can be set before it is returned.
                        m.replace("{" + getFastClassPackageName() + "FastClass fc = (" + getFastClassPackageName() + "FastClass) $proceed($$);" +
                                "fc.generator = $0;" +
                                "$_ = fc;" +
                                "}");
                    }
                }
            });
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to process FastClass$Generator.create().", e);
        }
    }

    protected String getFastClassPackageName() {
        return "net.sf.cglib.reflect.";
    }
}
