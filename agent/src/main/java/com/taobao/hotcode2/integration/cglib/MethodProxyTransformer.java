/*
 * Rewrites cglib's MethodProxy so the FastClass pair and indexes it caches are rebuilt after the
 * class it was created for is reloaded. The layout is chosen by whether the class declares
 * fastClassInfo. With it, create() keeps a reference to createInfo in __create_info__, and a
 * reload puts it back and clears fastClassInfo so invokeSuper's init() must build again. Without
 * it, create() stores its arguments in added fields, a reload zeroes i1 and i2, and a generated
 * init() rebuilds from those fields. Methods whose second name ends with __hotcode_router__ go
 * through a fixed descriptor with packed arguments.
 */
package com.taobao.hotcode2.integration.cglib;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.third.party.lib.javassist.Modifier;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;

public class MethodProxyTransformer extends AbstractCglibBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool cp, CtClass ctClass) throws Throwable {
        // Every step runs inside one try: an exception stops the remaining steps and is logged,
        // and members added before it stay in the class.
        try {
            // pkg
            cp.importPackage("com.taobao.hotcode2.adapter.jdk.reflect.common");
            cp.importPackage("net.sf.cglib.reflect");

            // fastClassInfo layout: one extra field holding the create arguments object. Other
            // layout: private fields for create()'s loader, both classes and both signatures,
            // which the generated init() reads to rebuild f1, f2, i1 and i2.
            if (isFastClassInfoFiledAvailable(ctClass)) {
                ctClass.addField(new CtField(cp.get(getMethodProxyPackageName() + "MethodProxy$CreateInfo"),
                        "__create_info__", ctClass));
            } else {
                //add fields
                CtField clField = new CtField(cp.get("java.lang.ClassLoader"), "__cl__", ctClass);
                clField.setModifiers(Modifier.PRIVATE);
                ctClass.addField(clField);

                CtField c1Field = new CtField(cp.get("java.lang.Class"), "__c1__", ctClass);
                c1Field.setModifiers(Modifier.PRIVATE);
                ctClass.addField(c1Field);

                CtField c2Field = new CtField(cp.get("java.lang.Class"), "__c2__", ctClass);
                c2Field.setModifiers(Modifier.PRIVATE);
                ctClass.addField(c2Field);

                // __sig2__ holds the signature after any router rewrite of the descriptor in
                // create(), so init() looks up the same routed method again.
                CtField sig1Field = new CtField(cp.get("net.sf.cglib.core.Signature"), "__sig1__", ctClass);
                sig1Field.setModifiers(Modifier.PRIVATE);
                ctClass.addField(sig1Field);

                CtField sig2Field = new CtField(cp.get("net.sf.cglib.core.Signature"), "__sig2__", ctClass);
                sig2Field.setModifiers(Modifier.PRIVATE);
                ctClass.addField(sig2Field);
            }

            //implements interfaces
            ctClass.addInterface(cp.get(ClassReloaderListener.class.getName()));

            // Listener priority 101, between the FastMethod listener's 90 and the class generator
            // listener's 1000.
            ctClass.addMethod(CtNewMethod.make("public int priority() { return 101; }", ctClass));

            // fastClassInfo layout: ignores all but CLASS_RELOADED. If fastClassInfo was never
            // built there is nothing to reset; otherwise, under initLock, createInfo is restored
            // from __create_info__ and fastClassInfo is set to null, so the next invokeSuper finds
            // null and calls init() again.
            if (isFastClassInfoFiledAvailable(ctClass)) {
                ctClass.addMethod(CtNewMethod.make("public void onClassEvent(ClassReloaderEvent event, Class clazz) {" +
                        "                  if (event != ClassReloaderEvent.CLASS_RELOADED) return;" +
                        "                  try {" +
                        "                                                                        if(fastClassInfo != null) {" +
                        "                                                  synchronized (initLock) {" +
                        "                                                    createInfo = __create_info__;" +
                        "                                            fastClassInfo = null;" +
                        "                                                }" +
                        "                                                                    }" +
                        "                                                                    } catch (Throwable t) {" +
                        "                                                      t.printStackTrace();}" +
                        "                                                                        }", ctClass));
            } else {
                // Other layout: on CLASS_RELOADED, if f1 has been set, i1 and i2 are zeroed under
                // the lock on this, the same lock invoke() and invokeSuper() hold around init()
                // and their read, so the next call sees 0, 0 and rebuilds. Example: a proxy with
                // i1 = 3, i2 = 5 is reset to 0, 0, and init() then reads fresh indexes from what
                // helper returns.
                ctClass.addMethod(CtNewMethod.make("public void onClassEvent(ClassReloaderEvent event, Class clazz) {" +
                        "                  if (event != ClassReloaderEvent.CLASS_RELOADED) return;" +
                        "                  try {" +
                        "                                                                        if(f1 != null) {" +
                        "                                                  synchronized (this) {" +
                        "                                                    i1 = 0;" +
                        "                                                    i2 = 0;" +
                        "                                                }" +
                        "                                                                    }" +
                        "                                                                    } catch (Throwable t) {" +
                        "                                                      t.printStackTrace();}" +
                        "                                                                        }", ctClass));
            }
            //declare init()
            generateInitMethod(ctClass);
            createMethod(cp, ctClass);
            // invokeSuper and invoke come after generateInitMethod because their new bodies call
            // init(); createMethod does not call it and only needs the added fields.
            invokeSuper(cp, ctClass);
            invoke(ctClass);
        } catch (Exception e) {
            // Logged and not rethrown to the caller of transform.
            HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to transform MethodProxy", e);
        }
    }

    /**
     * Only in the layout without fastClassInfo: invoke() first calls init(), so it uses indexes
     * rebuilt after a reload. init() and the read of f1 and i1 hold the lock a reload's reset
     * takes, so the pair is never one that is being reset or rebuilt.
     */
    private void invoke(CtClass ctClass) throws NotFoundException, CannotCompileException {
        // In the fastClassInfo layout invoke() is left unchanged.
        if (!isFastClassInfoFiledAvailable(ctClass)) {
            final CtMethod ctMethod = ctClass.getDeclaredMethod("invoke");
            ctMethod.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    // Every call named invoke inside invoke() is replaced. $2 and $3 are that
                    // call's object and argument array; its first argument, the cached index, is
                    // dropped in favour of i read with f under the lock. Example: f1.invoke(i1,
                    // obj, args) becomes f.invoke(i, obj, args) after init().
                    if (m.getMethodName().equals("invoke")) {
                        m.replace("{ FastClass f = null; int i = 0; synchronized (this) { init(); f = f1; i = i1; }"
                                + " $_ = f.invoke(i, $2, $3); }");
                    }
                }
            });
        }
    }

    /**
     * Rebuilds f1, f2, i1 and i2 from the stored create() arguments whenever both indexes are 0.
     * If both indexes really are 0 for a method pair, the lookup runs again on every call. Its
     * callers, invoke() and invokeSuper(), hold the lock while they call it and read the pair.
     */
    private void generateInitMethod(CtClass ctClass) {
        // The fastClassInfo layout gets no generated init(); its invokeSuper body calls an init()
        // the class must already have.
        if (isFastClassInfoFiledAvailable(ctClass)) {
            return;
        }
        try {
            // The outer test skips the lock when the indexes are set. f1 and f2 come from the same
            // helper calls create() makes, on the stored loader and classes, and the indexes from
            // getIndex with the stored signatures. Callers already hold the lock on this; Java
            // monitors are reentrant, so the inner synchronized block does not block them.
            ctClass.addMethod(CtMethod.make("  private void init() {" +
                    "                           if(i1 == 0 && i2 == 0) {" +
                    "                  synchronized (this) {" +
                    "                         f1 = helper(this.__cl__, this.__c1__);" +
                    "               f2 = helper(this.__cl__, this.__c2__);" +
                    "               i1 = f1.getIndex(this.__sig1__);" +
                    "               i2 = f2.getIndex(this.__sig2__);" +
                    "           }" +
                    "                                          }" +
                    "   }", ctClass));
        } catch (Throwable e) {
            // A failure here leaves no init(), so the invoke() and invokeSuper() rewrites that
            // call it fail to compile and are logged by their own handlers.
            HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to init method", e);
        }
    }

    private void invokeSuper(final ClassPool cp, CtClass ctClass) {
        try {
            // Only the invokeSuper(Object, Object[]) overload is rewritten; its whole body is
            // replaced, not instrumented.
            final CtMethod m = ctClass.getDeclaredMethod("invokeSuper",
                    new CtClass[]{cp.get(Object.class.getName()), cp.get(Object[].class.getName())});
            // In both bodies a second name ending in __hotcode_router__ means the target takes an
            // int key and an Object[]: args become {hash of sig1's name + "-" + descriptor, the
            // packed original args}. Example: sig1 named foo with descriptor (I)V gives key
            // "foo-(I)V".hashCode(). InvocationTargetException is unwrapped and its target
            // exception thrown.
            if (isFastClassInfoFiledAvailable(ctClass)) {
                // fastClassInfo is read once into fci after init(), so f2 and i2 come from the
                // same object; a reload that clears it in between makes init() run again.
                m.setBody("{" +
                        "                                                                                                                           try {" +
                        "                                                                                                                         init();" +
                        "                                                                                                                   " + getMethodProxyPackageName() + "MethodProxy$FastClassInfo fci = fastClassInfo;" +
                        "                                                         while (fci == null) { init(); fci = fastClassInfo; }" +
                        "                                                         if(sig2.getName().endsWith(\"__hotcode_router__\")) {" +
                        "                                                                         Object[] newArgs = new Object[2];" +
                        "                                                                                         newArgs[0] = Integer.valueOf((sig1.getName() + \"-\" + sig1.getDescriptor()).hashCode());" +
                        "                                 newArgs[1] = JdkReflectHelper.packageNewArguments(sig1.getName(), sig1.getDescriptor(), $2);" +
                        "                              $2 = newArgs;" +
                        "                                                                                                                         }" +
                        "                                                                                                                         return fci.f2.invoke(fci.i2, $1, $2);" +
                        "                                                                                                                 } catch (InvocationTargetException e) {" +
                        "                                                                                                                       throw e.getTargetException();" +
                        "                                                                                                                         }}");
            } else {
                // Other layout: init() and the read of f2 and i2 share one synchronized block, so
                // the pair matches; the router test uses the added __sig1__ and __sig2__ fields.
                m.setBody("{" +
                        "                                                                                                                           try {" +
                        "                                                         FastClass f = null; int i = 0;" +
                        "                                                         synchronized (this) { init(); f = f2; i = i2; }" +
                        "                                                                                                                       if(__sig2__.getName().endsWith(\"__hotcode_router__\")) {" +
                        "                                                                         Object[] newArgs = new Object[2];" +
                        "                                                                                         newArgs[0] = Integer.valueOf((__sig1__.getName() + \"-\" + __sig1__.getDescriptor()).hashCode());" +
                        "                                 newArgs[1] = JdkReflectHelper.packageNewArguments(__sig1__.getName(), __sig1__.getDescriptor(), $2);" +
                        "                              $2 = newArgs;" +
                        "                                                                                                                         }" +
                        "                     return f.invoke(i, $1, $2);" +
                        "                                                                                                                 } catch (InvocationTargetException e) {" +
                        "                                                                                                                       throw e.getTargetException();" +
                        "                                                                                                                         }}");
                // javassist counts one stack slot too few after a synchronized block
                m.getMethodInfo().getCodeAttribute().computeMaxStack();
            }
        } catch (Throwable e) {
            // Catches Throwable, so a failed rewrite is logged and not passed on.
            HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to process MethodProxy.invokeSuper().", e);
        }
    }

    /**
     * Replaces the create() factory body in full; which overload is looked up depends on the
     * layout.
     */
    private void createMethod(final ClassPool cp, CtClass ctClass) {
        // modify create() method
        try {
            if (isFastClassInfoFiledAvailable(ctClass)) {
                // Parameters are two classes, a descriptor and two names ($3, $4, $5). sig1 is
                // built from the first name with the original descriptor; if the second name ends
                // in __hotcode_router__, the descriptor is swapped for the (int, Object[]) to
                // Object form before sig2 is built. Example: names foo and bar__hotcode_router__
                // with descriptor (Ljava/lang/String;)V give sig1 (foo, (Ljava/lang/String;)V) and
                // sig2 (bar__hotcode_router__, (I[Ljava/lang/Object;)Ljava/lang/Object;).
                final CtMethod m = ctClass.getDeclaredMethod("create",
                        new CtClass[]{
                                cp.get(Class.class.getName()),
                                cp.get(Class.class.getName()),
                                cp.get(String.class.getName()),
                                cp.get(String.class.getName()),
                                cp.get(String.class.getName())
                        });
                // __create_info__ refers to the same CreateInfo object as createInfo, so a reload
                // can restore it; the proxy is registered, wrapped by WeakUtil.weak, as a listener
                // for reloads of the first class.
                m.setBody("{" +
                        "                                                                                                       " + getMethodProxyPackageName() + "MethodProxy proxy = new " + getMethodProxyPackageName() + "MethodProxy();" +
                        "    proxy.sig1 = new Signature($4, $3);" +
                        "                                                               if($5.endsWith(\"__hotcode_router__\")) {" +
                        "                                                             $3 = \"(I[Ljava/lang/Object;)Ljava/lang/Object;\";" +
                        "                                            }" +
                        "                                                                                                 proxy.sig2 = new Signature($5, $3);" +
                        "                                                               proxy.createInfo = new " + getMethodProxyPackageName() + "MethodProxy$CreateInfo($1, $2);" +
                        "                         proxy.__create_info__ = proxy.createInfo;" +
                        "                                                         ReloaderFactory.getInstance().addClassReloaderListener($1, WeakUtil.weak(proxy));" +
                        "                 return proxy;" +
                        "                                                                                 }");
            } else {
                // Other layout: a leading ClassLoader shifts the rest to $2 through $6. The same
                // router rule applies, but the fast classes and indexes are built here at once,
                // and the raw loader, classes and signatures are kept so init() can rebuild them
                // after i1 and i2 are zeroed. sig is set to sig1 and superName to the second name;
                // registration is for reloads of $2.
                final CtMethod m = ctClass.getDeclaredMethod("create",
                        new CtClass[]{
                                cp.get(ClassLoader.class.getName()),
                                cp.get(Class.class.getName()),
                                cp.get(Class.class.getName()),
                                cp.get(String.class.getName()),
                                cp.get(String.class.getName()),
                                cp.get(String.class.getName())
                        });
                m.setBody("{ final Signature sig1 = new Signature($5, $4);" +
                        "if($6.endsWith(\"__hotcode_router__\")) {" +
                        "                                                         $4 = \"(I[Ljava/lang/Object;)Ljava/lang/Object;\";" +
                        "                                        }" +
                        "                                                                                             Signature sig2 = new Signature($6, $4);" +
                        "                       FastClass f1 = helper($1, $2);" +
                        "                         FastClass f2 = helper($1, $3);" +
                        "                            int i1 = f1.getIndex(sig1);" +
                        "                                int i2 = f2.getIndex(sig2);" +
                        "                                           " + getMethodProxyPackageName() + "MethodProxy proxy;" +
                        "                                      proxy = new MethodProxy();" +
                        "                                    proxy.f1 = f1;" +
                        "                                                                proxy.f2 = f2;" +
                        "                                                        proxy.i1 = i1;" +
                        "                                         proxy.i2 = i2;" +
                        "                                proxy.__cl__ = $1;" +
                        "proxy.__c1__ = $2;" +
                        "proxy.__c2__ = $3;" +
                        "proxy.__sig1__ = sig1;" +
                        "proxy.__sig2__ = sig2;" +
                        "proxy.sig = sig1;" +
                        "                                  proxy.superName = $6;" +
                        "                      ReloaderFactory.getInstance().addClassReloaderListener($2, WeakUtil.weak(proxy));" +
                        "return proxy;" +
                        "                                          }");
            }
        } catch (Throwable e) {
            HotCodeSDKLogger.getLogger().error(Tag.CGLIB, "Failed to process MethodProxy.create().", e);
        }
    }

    /**
     * Answers by probing for a declared fastClassInfo field. transform adds no field by that name,
     * so every call during one transform gives the same answer and the layout branches stay
     * consistent.
     */
    private boolean isFastClassInfoFiledAvailable(CtClass ctClass) {
        try {
            ctClass.getDeclaredField("fastClassInfo");
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * Package prefix for the MethodProxy, MethodProxy$CreateInfo and MethodProxy$FastClassInfo
     * names in generated source; subclasses can override it to point at another package.
     */
    protected String getMethodProxyPackageName() {
        return "net.sf.cglib.proxy.";
    }
}
