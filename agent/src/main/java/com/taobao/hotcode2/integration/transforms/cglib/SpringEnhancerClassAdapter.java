/*
 * Emits the router fallback for Spring-packaged CGLIB proxies, which forwards a call to the
 * proxy's MethodInterceptor in CGLIB$CALLBACK_0. The Method and MethodProxy for that call are
 * built at run time through CglibInvokeHelper. If the interceptor is still null after binding
 * callbacks, the generated code returns null.
 */
package com.taobao.hotcode2.integration.transforms.cglib;

import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.GeneratorAdapter;

public class SpringEnhancerClassAdapter extends EnhancerClassAdapter {

    public SpringEnhancerClassAdapter(ClassVisitor cv, ClassReloader classReloader) {
        super(cv, classReloader);
    }

    @Override
    protected void newMethodRouter(GeneratorAdapter ga) {
        ga.loadThis();
        ga.visitFieldInsn(Opcodes.GETFIELD, proxyInternalName, "CGLIB$CALLBACK_0", "Lorg/springframework/cglib/proxy/MethodInterceptor;");
        // The null test consumes this duplicate, so both branches leave exactly one copy of the
        // callback on the stack.
        ga.dup();

        Label callbackReadyLabel = new Label();
        Label skipInterceptLabel = new Label();
        ga.ifNonNull(callbackReadyLabel);

        // The callback is not bound yet, so the code drops the null, lets CGLIB$BIND_CALLBACKS
        // fill the field for this instance, and then reads the field again.
        ga.pop();
        ga.loadThis();
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, proxyInternalName, "CGLIB$BIND_CALLBACKS", "(Ljava/lang/Object;)V");
        ga.loadThis();
        ga.visitFieldInsn(Opcodes.GETFIELD, proxyInternalName, "CGLIB$CALLBACK_0", "Lorg/springframework/cglib/proxy/MethodInterceptor;");

        ga.mark(callbackReadyLabel);
        ga.dup();
        // A null callback at this point jumps to skipInterceptLabel with that null still on the
        // stack, so the method returns null.
        ga.ifNull(skipInterceptLabel);

        // intercept 的 obj 参数
        ga.loadThis();
        // method
        ga.loadThis();
        // this and argument 1 go to getNewMethod, leaving callback, this, Method on the stack.
        ga.loadArg(1);
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CglibInvokeHelper.class), "getNewMethod", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/reflect/Method;");
        // MethodProxy 的第一个参数: method 的声明类
        ga.dup();
        ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "getDeclaringClass", "()Ljava/lang/Class;");

        // origin param
        ga.loadArg(1);
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CglibInvokeHelper.class), "getOriginParam", "([Ljava/lang/Object;)[Ljava/lang/Object;");


        // 把声明类换到参数数组之上
        ga.swap();

        // At this point the stack holds callback, this, Method, params, declaring class, and the
        // proxy's runtime class becomes MethodProxy.create's second class.
        ga.loadThis();
        ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;");

        // desc
        ga.loadArg(1);
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CglibInvokeHelper.class), "getMethodDesc", "([Ljava/lang/Object;)Ljava/lang/String;");
        // name
        ga.loadArg(1);
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(CglibInvokeHelper.class), "getMethodName", "([Ljava/lang/Object;)Ljava/lang/String;");
        // This string is the second name passed to MethodProxy.create, after the method name.
        ga.push("CGLIB$__hotcode_router__");

        // MethodProxy.create(declaring class, proxy class, desc, name, router name) leaves
        // callback, this, Method, params, MethodProxy, which matches the argument order of
        // intercept.
        ga.visitMethodInsn(Opcodes.INVOKESTATIC, "org/springframework/cglib/proxy/MethodProxy", "create", "(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lorg/springframework/cglib/proxy/MethodProxy;");
        // intercept
        ga.visitMethodInsn(Opcodes.INVOKEINTERFACE, "org/springframework/cglib/proxy/MethodInterceptor", "intercept", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;Lorg/springframework/cglib/proxy/MethodProxy;)Ljava/lang/Object;");
        // The interceptor's Object result is returned as the router's result.
        ga.returnValue();

        // callback 为null
        ga.mark(skipInterceptLabel);
        ga.returnValue();
    }
}
