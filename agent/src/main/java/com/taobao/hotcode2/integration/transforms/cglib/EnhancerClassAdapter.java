package com.taobao.hotcode2.integration.transforms.cglib;

import com.taobao.hotcode2.code.CodeFragment;
import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.structure.HotCodeMethod;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.Method;
import com.taobao.hotcode2.util.HotCodeMethodLookupSwitch;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * ASM visitor for cglib Enhancer proxies. Super calls inside CGLIB$ accessors are routed when the
 * latest superclass version declares the target. Two router methods are appended at visitEnd.
 */
public class EnhancerClassAdapter extends ClassVisitor {

    protected ClassReloader classReloader;
    protected String proxyInternalName;
    protected String superInternalName;

    /**
     * Method index mapped to "name-desc". Two methods with the same index keep only the last one
     * visited.
     */
    private Map<Integer, String> originMethods = new HashMap<Integer, String>();

    public EnhancerClassAdapter(final ClassVisitor cv, final ClassReloader classReloader) {
        super(Opcodes.ASM4, cv);
        this.classReloader = classReloader;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        proxyInternalName = name;
        superInternalName = superName;
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
                                     String[] exceptions) {

        // cglib overrides the superclass's routers where reflection shows them; the proxy gets
        // its own instance router below
        if (HotCodeConstant.isHotCodeAddedMethod(name)) {
            return null;
        }
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // Only public or protected final methods get a case in the instance router switch.
        if(((access & Opcodes.ACC_PUBLIC) == Opcodes.ACC_PUBLIC
                || (access & Opcodes.ACC_PROTECTED) == Opcodes.ACC_PROTECTED)
        && (access & Opcodes.ACC_FINAL) == Opcodes.ACC_FINAL){
            originMethods.put(HotCodeUtil.getMethodIndex(name, desc), name + "-" + desc);
        }

        // Only final methods named like "CGLIB$foo$3" (CGLIB$, any text, $, digits) have their
        // super calls rewritten.
        if ((access & Opcodes.ACC_FINAL) == Opcodes.ACC_FINAL && name.matches("CGLIB\\$(.)*\\$(\\d)+")) {

            return new GeneratorAdapter(mv, access, name, desc) {

                @Override
                public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                    // Super calls to methods that only the latest class version has go through the hot-code route
                    if(opcode == Opcodes.INVOKESPECIAL
                            && owner.equals(superInternalName)
                            && !HotCodeConstant.isHotCodeAddedMethod(name)){
                        // The original invokespecial is kept when the latest class version lacks
                        // the method or the loaded class has it (its body runs the newest version).
                        HotCodeMethod method = classReloader.getLatestClass().getMethodByNameAndDesc(name, desc);
                        if(method == null || classReloader.getOriginClass().getMethods().contains(method)){
                            super.visitMethodInsn(opcode, owner, name, desc);
                        }else{
                            CodeFragment.invokePublicMethodRoute(this, method.getAccess(),
                                    name, desc, superInternalName, opcode);
                        }
                    }else{
                        super.visitMethodInsn(opcode, owner, name, desc);
                    }
                }

            };
        } else {
            return mv;
        }
    }

    @Override
    public void visitEnd() {

        // build method router.
        /**
         * <code>
         *      public Object CGLIB$__hotcode_router__(int index, Object[] args){
         *          return super.__hotcode_instance_method_router__(index, args);
         *      }
         * </code>
         */
        GeneratorAdapter ga0 = new GeneratorAdapter(Opcodes.ACC_PUBLIC,
                new Method("CGLIB$__hotcode_router__", HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER_DESC),
                null,
                null,
                cv
        );
        // Forwards both arguments to the superclass router with invokespecial, bypassing this
        // class's own override. MethodProxy.create below names this method as the proxy-side
        // target.
        ga0.visitCode();
        ga0.loadThis();
        ga0.loadArgs();
        ga0.visitMethodInsn(Opcodes.INVOKESPECIAL, superInternalName,
                "__hotcode_instance_method_router__", HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER_DESC);
        ga0.returnValue();
        // Zero maxima rely on the writer's COMPUTE_MAXS and COMPUTE_FRAMES set in
        // EnhancerReloadableTransformer.
        ga0.visitMaxs(0,0);
        ga0.endMethod();

        /**
         * <code>
         *      public Object __hotcode_instance_method_router__(int index, Object[] args){
         *          switch (index){
         *              case methodIndex1 : return method1(args...);
         *              case methodIndex2 : return method2(args...);
         *          }
         *
         *          // otherwise dispatch through the cglib MethodInterceptor
         *      }
         * </code>
         */
        GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC,
                new Method("__hotcode_instance_method_router__", HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER_DESC),
                null,
                null,
                cv
        );
        ga.visitCode();
        Label defaultLabel = new Label();
        HotCodeMethodLookupSwitch lookupSwitch = new HotCodeMethodLookupSwitch();
        for(Map.Entry<Integer, String> entry : originMethods.entrySet()){
            lookupSwitch.addMethodCase(entry.getKey(), entry.getValue());
        }
        // Switches on the int index. Each case unboxes args[k] to parameter type k, calls the
        // proxy's own method virtually and boxes the result; a void method returns null.
        ga.loadArg(0);
        ga.visitLookupSwitchInsn(defaultLabel, lookupSwitch.getKeys(), lookupSwitch.getLabels());

        for(HotCodeMethodLookupSwitch.MethodCase methodCase : lookupSwitch.getMethodCases()){
            ga.mark(methodCase.getLabel());
            // Splitting on '-' assumes neither the name nor the descriptor contains '-'.
            String[] methodInfo = originMethods.get(methodCase.getIndex()).split("-");
            String name = methodInfo[0];
            String desc = methodInfo[1];

            Type[] argumentTypes = Type.getArgumentTypes(desc);

            ga.loadThis();
            for(int k = 0; k < argumentTypes.length; k++){
                ga.loadArg(1);
                ga.push(k);
                ga.arrayLoad(HotCodeUtil.getBoxedType(argumentTypes[k]));
                ga.unbox(argumentTypes[k]);
            }

            ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, proxyInternalName, name, desc);
            ga.box(Type.getReturnType(desc));
            ga.returnValue();
        }

        // Indexes without a case fall to the interceptor dispatch. A method that reflection does
        // not show (the JDK's reflection is rewritten on JDK 6/7 only) has no Method to intercept
        // with: the superclass's router runs it.
        ga.mark(defaultLabel);
        Label intercepted = new Label();
        ga.loadThis();
        ga.loadArg(1);
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CglibInvokeHelper.class),
                "getNewMethod", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/reflect/Method;");
        ga.ifNonNull(intercepted);
        ga.loadThis();
        ga.loadArgs();
        ga.visitMethodInsn(Opcodes.INVOKESPECIAL, superInternalName,
                "__hotcode_instance_method_router__", HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER_DESC);
        ga.returnValue();
        ga.mark(intercepted);
        newMethodRouter(ga);

        ga.endMethod();

        super.visitEnd();
    }

    /**
     * Overridable default branch: reads CGLIB$CALLBACK_0, binding callbacks once if it is null,
     * and returns null if it is still null. Otherwise it returns intercept(this, getNewMethod,
     * getOriginParam, MethodProxy.create(declaringClass, getClass(), desc, name,
     * "CGLIB$__hotcode_router__")).
     */
    protected void newMethodRouter(GeneratorAdapter ga){

        ga.loadThis();
        ga.visitFieldInsn(Opcodes.GETFIELD, proxyInternalName,
                "CGLIB$CALLBACK_0","Lnet/sf/cglib/proxy/MethodInterceptor;");

        // stack - callback

        /**
         * <code> if(this.CGLIB$CALLBACK_0 == null){
         *
         *          CGLIB$BIND_CALLBACKS(this);
         *
         *          // then read this.CGLIB$CALLBACK_0 again
         * }</code>
         */
        Label callbackReadyLabel = new Label();
        Label skipInterceptLabel = new Label();

        // The null test consumes a copy, so the callback is on the stack at callbackReadyLabel on both paths.
        ga.dup();
        ga.ifNonNull(callbackReadyLabel);

        // stack - callback (null)

        ga.pop();

        // stack - nothing

        ga.loadThis();

        // stack - instance

        ga.visitMethodInsn(Opcodes.INVOKESTATIC, proxyInternalName,
                "CGLIB$BIND_CALLBACKS", "(Ljava/lang/Object;)V");

        // stack - nothing

        ga.loadThis();
        ga.visitFieldInsn(Opcodes.GETFIELD, proxyInternalName,
                "CGLIB$CALLBACK_0", "Lnet/sf/cglib/proxy/MethodInterceptor;");

        // stack - callback

        ga.mark(callbackReadyLabel);

        // stack - callback

        ga.dup();
        // A callback still null after binding jumps to skipInterceptLabel and is returned as the result.
        ga.ifNull(skipInterceptLabel);

        // stack - callback

        ga.loadThis();

        ga.loadThis();
        ga.loadArg(1);
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CglibInvokeHelper.class),
                "getNewMethod", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/reflect/Method;");

        // stack - callback, instance, method
        ga.dup();

        // Declaring class and this.getClass() become the first two MethodProxy.create arguments
        // after the swap below.
        ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method",
                "getDeclaringClass", "()Ljava/lang/Class;");

        // stack - callback, instance, method, declaringClass
        ga.loadArg(1);
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CglibInvokeHelper.class),
                "getOriginParam", "([Ljava/lang/Object;)[Ljava/lang/Object;");

        // stack - callback, instance, method, declaringClass, originParam
        ga.swap();

        // stack - callback, instance, method, originParam, declaringClass
        ga.loadThis();
        ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object",
                "getClass", "()Ljava/lang/Class;");

        ga.loadArg(1);
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CglibInvokeHelper.class),
                "getMethodDesc", "([Ljava/lang/Object;)Ljava/lang/String;");

        ga.loadArg(1);
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CglibInvokeHelper.class),
                "getMethodName", "([Ljava/lang/Object;)Ljava/lang/String;");

        ga.push("CGLIB$__hotcode_router__");

        ga.visitMethodInsn(Opcodes.INVOKESTATIC,
                "net/sf/cglib/proxy/MethodProxy", "create",
                "(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lnet/sf/cglib/proxy/MethodProxy;");

        // stack - callback, instance, method, originParam, methodProxy

        ga.visitMethodInsn(Opcodes.INVOKEINTERFACE, "net/sf/cglib/proxy/MethodInterceptor",
                "intercept", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;Lnet/sf/cglib/proxy/MethodProxy;)Ljava/lang/Object;");

        ga.returnValue();

        ga.mark(skipInterceptLabel);

        // stack - callback (null), returned as the result
        ga.returnValue();
    }

}
