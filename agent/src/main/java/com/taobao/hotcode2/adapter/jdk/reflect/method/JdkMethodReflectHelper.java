/*
 * Supports reflection over methods of classes that can be reloaded while running.
 * getDeclaredMethods0 builds a class's method list from its shadow class: it reuses the original
 * Method objects for methods the class had at load time, relabels newly added ones, and appends
 * the hotcode router methods. filterHotCodeMethods removes those routers and __hotcode_clinit__
 * from listings. newMethodInvoke checks access and then calls a router method with an index from
 * HotCodeUtil.getMethodIndex and the packed arguments, choosing the router by the method's
 * modifiers. The two transform methods stand in for AnnotationParser calls, so annotations are
 * read from the shadow class's method.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.method;

import com.taobao.hotcode2.adapter.jdk.annotation.JdkAnnotationHelper;
import com.taobao.hotcode2.adapter.jdk.reflect.common.JdkReflectHelper;
import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.reloader.ClassReloaderManager;
import com.taobao.hotcode2.structure.HotCodeClass;
import com.taobao.hotcode2.structure.HotCodeMethod;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;
import com.taobao.hotcode2.util.HotCodeEnv;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.reflect.ConstantPool;
import sun.reflect.MethodAccessor;
import sun.reflect.Reflection;
import sun.reflect.annotation.AnnotationParser;

public class JdkMethodReflectHelper {

    private static final Logger logger = LoggerFactory.getLogger(JdkMethodReflectHelper.class);
    
    /**
     * True when the name starts with one of the four router prefixes and the descriptor equals
     * that router's constant, or when the name is exactly __hotcode_clinit__. A prefix match is
     * used because the static and private routers end in the class name and the package router
     * ends in the package name, for example __hotcode_static_method_router__com$foo$Bar.
     */
    private static boolean isHotCodeAddedMethod(Method m) {
        if ((m.getName().startsWith("__hotcode_static_method_router__")
                && (Type.getMethodDescriptor(m).equals(HotCodeConstant.HOTCODE_STATIC_METHOD_ROUTER_DESC)))
                || (m.getName().startsWith("__hotcode_instance_method_router__")
                        && (Type.getMethodDescriptor(m).equals(HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER_DESC)))
                || (m.getName().startsWith("__hotcode_private_instance_method_router__")
                        && (Type.getMethodDescriptor(m).equals(HotCodeConstant.HOTCODE_PRIVATE_INSTANCE_METHOD_ROUTER_DESC)))
                || (m.getName().startsWith("__hotcode_package_instance_method_router__")
                        && (Type.getMethodDescriptor(m)
                                .equals(HotCodeConstant.HOTCODE_PACKAGE_INSTANCE_METHOD_ROUTER_DESC)))
                || m.getName().equals("__hotcode_clinit__"))
            return true;

        return false;
    }
    
    /**
     * Filter the hotcode router methods and __hotcode_clinit__ out of the given methods.
     */
    public static Method[] filterHotCodeMethods(Method[] methods) {
        // Null and empty arrays are returned as they are, so the caller gets back the same array.
        if (methods == null || methods.length < 1)
            return methods;

        // The first element's declaring class decides for the whole array, so every entry should
        // come from the same class's listing.
        if (!CRMManager.isHotCodeTransform4ReloadClass(methods[0].getDeclaringClass())) {
            return methods;
        }

        List<Method> rets = new ArrayList<Method>();
        for (Method m : methods) {
            if (!isHotCodeAddedMethod(m))
                rets.add(m);
        }

        // A new array is built, shorter by the number of router and clinit methods removed.
        return rets.toArray(new Method[0]);
    }
    
    /**
     * Return the shadow class's declared methods, mapped back onto the given class.
     */
    public static Method[] getDeclaredMethods0(Class<?> clazz, boolean publicOnly) {
        // Each of the three lookups gives null for a class that is not under reload handling, so
        // no replacement list is produced for it.
        ClassReloaderManager crm = CRMManager.getClassReloaderManager(clazz.getClassLoader());
        if (crm == null) {
            return null;
        }

        ClassReloader classReloader = CRMManager.getClassReloader(clazz);
        if (classReloader == null) {
            return null;
        }

        // Null as well while the class runs as it was loaded: it has no shadow class yet.
        Class<?> shadowClass = crm.getShadowClass(clazz);
        if (shadowClass == null) {
            return null;
        }
        HotCodeClass originClass = classReloader.getOriginClass();

        try {
            // Class.getDeclaredMethods0 is the JDK's private native listing. Calling it on the
            // shadow class yields the methods of the current version of the class.
            Method getDeclaredMethods0Method = Class.class.getDeclaredMethod("getDeclaredMethods0", boolean.class);
            getDeclaredMethods0Method.setAccessible(true);
            Method[] methods = (Method[]) getDeclaredMethods0Method.invoke(shadowClass, publicOnly);

            Method[] result;
            // interfaces get no hotcode router methods.
            if (clazz.isInterface()) {
                // Interfaces get no router methods, so the result is exactly as long as the shadow
                // listing.
                result = new Method[methods.length];
            } else {
                // Five extra slots are filled after the loop. For example, a shadow class with 3
                // methods gives an array of length 8.
                result = new Method[methods.length + 5]; // __hotcode_clinit__; __hotcode_static_method_router__xxxx; __hotcode_instance_method_router__; __hotcode_private_instance_method_router__ , __hotcode_package_instance_method_router__
            }

            // Handles to Method's private fields. Of these, only clazz, modifiers, returnType,
            // exceptionTypes, parameterTypes and signature are written below.
            Field clazzField = Method.class.getDeclaredField("clazz");
            clazzField.setAccessible(true);
            Field modifierField = Method.class.getDeclaredField("modifiers");
            modifierField.setAccessible(true);
            Field annotationsField = Method.class.getDeclaredField("annotations");
            annotationsField.setAccessible(true);
            Field parameterAnnotationsField = Method.class.getDeclaredField("parameterAnnotations");
            parameterAnnotationsField.setAccessible(true);
            Field annotationDefaultField = Method.class.getDeclaredField("annotationDefault");
            annotationDefaultField.setAccessible(true);
            Field signatureField = Method.class.getDeclaredField("signature");
            signatureField.setAccessible(true);
            Field parameterTypesField = Method.class.getDeclaredField("parameterTypes");
            parameterTypesField.setAccessible(true);
            Field exceptionTypesField = Method.class.getDeclaredField("exceptionTypes");
            exceptionTypesField.setAccessible(true);
            Field returnTypeField = Method.class.getDeclaredField("returnType");
            returnTypeField.setAccessible(true);

            // The original class is listed with publicOnly false, so existing non-public methods
            // and the router methods can always be looked up by key, such as "foo(I)V", whatever
            // the caller asked for.
            Method[] originMethods = (Method[]) getDeclaredMethods0Method.invoke(clazz, false); // need not publicOnly
            Map<String, Method> originMethodMap = new HashMap<String, Method>();
            for (Method m : originMethods) {
                originMethodMap.put(m.getName() + Type.getMethodDescriptor(m), m);
            }

            int i = 0;
            for (Method m : methods) {
                String methodDesc = Type.getMethodDescriptor(m);
                // The current version's structure is looked up by name and descriptor to tell
                // whether this method already existed in the class as originally loaded.
                HotCodeMethod now = classReloader.getLatestClass().getMethodByNameAndDesc(m.getName(), methodDesc);

                // A method added by a reload keeps the shadow's Method object, but its clazz is
                // rewritten so that it reports the reloaded class as its declarer.
                if (!originClass.hasMethod(now)) {
                    clazzField.set(m, clazz);
                    result[i++] = m;
                } else {
                    // A method that already existed returns the original class's Method object.
                    // Its modifiers, return, parameter and exception types and generic signature
                    // are overwritten with the current version's values.
                    Method originMethod = originMethodMap.get(m.getName() + methodDesc);

                    modifierField.set(originMethod, m.getModifiers());
                    returnTypeField.set(originMethod, returnTypeField.get(m));
                    exceptionTypesField.set(originMethod, exceptionTypesField.get(m));
                    parameterTypesField.set(originMethod, parameterTypesField.get(m));
                    signatureField.set(originMethod, signatureField.get(m));

                    // annotations are not copied.

                    result[i++] = originMethod;
                }
            }

            // The router keys mirror the router names. The static and private routers append the
            // class name with '.' replaced by '$', and the package router appends the package name
            // the same way. A key that is not found leaves null in its slot.
            if (!clazz.isInterface()) {
                result[i++] = originMethodMap.get("__hotcode_clinit__()V");
                result[i++] = originMethodMap.get("__hotcode_static_method_router__"
                        + clazz.getName().replace('.', '$') + HotCodeConstant.HOTCODE_STATIC_METHOD_ROUTER_DESC);
                result[i++] = originMethodMap.get("__hotcode_instance_method_router__"
                        + HotCodeConstant.HOTCODE_INSTANCE_METHOD_ROUTER_DESC);
                result[i++] = originMethodMap.get("__hotcode_private_instance_method_router__"
                        + clazz.getName().replace('.', '$') + HotCodeConstant.HOTCODE_PRIVATE_INSTANCE_METHOD_ROUTER_DESC);
                // There is no increment here: i ends at methods.length + 4, the last index of the
                // array.
                result[i] = originMethodMap.get("__hotcode_package_instance_method_router__"
                        + HotCodeUtil.getPackageName(clazz.getName()).replace('.', '$')
                        + HotCodeConstant.HOTCODE_PACKAGE_INSTANCE_METHOD_ROUTER_DESC);
            }

            return result;
        } catch (Exception e) {
            // Any reflective failure is logged and rethrown wrapped in a RuntimeException.
            logger.error("Failed to private get declared method.", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * True for any method that is not a router or __hotcode_clinit__ and whose declaring class has
     * a ClassReloader. The result does not depend on whether the method was added by a reload.
     */
    public static boolean isNewMethodAccess(Method method) {
        if (isHotCodeAddedMethod(method)) {
            return false;
        }

        Class<?> clazz = method.getDeclaringClass();
        ClassReloader classReloader = CRMManager.getClassReloader(clazz);
        if (classReloader == null) {
            return false;
        }

        return true;
    }
      
    /**
     * Invoke the method through the matching hotcode router method.
     */
    public static Object newMethodInvoke(Method method, Object object, Object[] args) throws IllegalAccessException,
            IllegalArgumentException, NoSuchMethodException, NoSuchFieldException, java.lang.reflect.InvocationTargetException {
        // Access is checked first, so an IllegalAccessException is raised before any router
        // lookup.
        checkMethodAccess(object, method);

        try {
            // The static test comes first, so a private static method goes to the static router
            // rather than the private one.
            if (Modifier.isStatic(method.getModifiers())) {
                return invokeStaticMethod(method, object, args);
            }

            if (Modifier.isPrivate(method.getModifiers())) {
                return invokePrivateInstanceMethod(method, object, args);
            }

            return invokeNonPrivateInstanceMethod(method, object, args);
        } catch (NoSuchMethodException e) {
            logger.error("Failed to invoke new method's invoke(), method: " + method.toGenericString(), e);
            throw e;
        } catch (NoSuchFieldException e) {
            logger.error("Failed to invoke new method's invoke(), method: " + method.toGenericString(), e);
            throw e;
        } catch (SecurityException e) {
            logger.error("Failed to invoke new method's invoke(), method: " + method.toGenericString(), e);
            throw e;
        } catch (InvocationTargetException e) {
            logger.error("Failed to invoke new method's invoke(), method: " + method.toGenericString(), e);
            throw e;
        }
    }

    private static Object invokeStaticMethod(Method method, Object object, Object[] args) throws NoSuchMethodException,
            NoSuchFieldException, IllegalAccessException, java.lang.reflect.InvocationTargetException {
        // The static router is declared on the method's own class and takes (int, Object[]). Its
        // name carries the class name with '$' in place of '.'.
        Method hotCodeMethod = method.getDeclaringClass().getDeclaredMethod(
                "__hotcode_static_method_router__"
                        + method.getDeclaringClass().getName().replace('.', '$'), int.class, Object[].class);

        // Every router gets the same two arguments: the method's index from its name and
        // descriptor, and the original arguments packed by JdkReflectHelper.
        Object[] newArgs = new Object[2];
        newArgs[0] = HotCodeUtil.getMethodIndex(method.getName(), Type.getMethodDescriptor(method));
        newArgs[1] = JdkReflectHelper.packageNewArguments(method.getName(), Type.getMethodDescriptor(method), args);

        // For a static router, Method.invoke ignores the receiver, so object may be anything.
        return hotCodeMethod.invoke(object, newArgs);
    }

    private static Object invokePrivateInstanceMethod(Method method, Object object, Object[] args)
            throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException, java.lang.reflect.InvocationTargetException {
        Class<?> clazz = method.getDeclaringClass();

        // A class without a reloader has its original private method called directly through its
        // accessor.
        ClassReloader curClassReloader = CRMManager.getClassReloader(clazz);
        if (curClassReloader == null) {
            return invokeOriginWithoutAccessibleCheck(method, object, args);
        }

        // The private router is taken from the declaring class, because private methods are looked
        // up only where they are declared.
        Method hotCodeMethod = clazz.getDeclaredMethod("__hotcode_private_instance_method_router__"
                + clazz.getName().replace('.', '$'), int.class, Object[].class);

        Object[] newArgs = new Object[2];
        newArgs[0] = HotCodeUtil.getMethodIndex(method.getName(), Type.getMethodDescriptor(method));
        newArgs[1] = JdkReflectHelper.packageNewArguments(method.getName(), Type.getMethodDescriptor(method), args);

        return hotCodeMethod.invoke(object, newArgs);
    }

    private static Object invokeNonPrivateInstanceMethod(Method method, Object object, Object[] args)
            throws IllegalAccessException, java.lang.reflect.InvocationTargetException, NoSuchMethodException, NoSuchFieldException {
        // The reloader is looked up for the receiver's runtime class, not for the method's
        // declaring class.
        Class<?> clazz = object.getClass();
        ClassReloader curClassReloader = CRMManager.getClassReloader(clazz);
        if (curClassReloader == null) {
            // A JDK dynamic proxy with no reloader is still sent through an instance router
            // declared on the proxy's own class.
            if (object instanceof Proxy) {
                return invokeReflectJdkDynamicProxyMethod(method, object, args);
            }

            return invokeOriginWithoutAccessibleCheck(method, object, args);
        }

        Method hotCodeMethod;
        // Public and protected methods use the instance router declared on the receiver's runtime
        // class, since getDeclaredMethod searches only that class. Package-private methods use the
        // declaring class's package router, for example
        // __hotcode_package_instance_method_router__com$foo for package com.foo.
        if (Modifier.isPublic(method.getModifiers()) || (Modifier.isProtected(method.getModifiers()))) {
            hotCodeMethod = object.getClass().getDeclaredMethod("__hotcode_instance_method_router__",
                    int.class, Object[].class);
        } else {
            hotCodeMethod = method.getDeclaringClass().getDeclaredMethod(
                    "__hotcode_package_instance_method_router__"
                            + HotCodeUtil.getPackageName(method.getDeclaringClass().getName()).replace('.', '$'),
                    int.class, Object[].class);
        }

        Object[] newArgs = new Object[2];
        newArgs[0] = HotCodeUtil.getMethodIndex(method.getName(), Type.getMethodDescriptor(method));
        newArgs[1] = JdkReflectHelper.packageNewArguments(method.getName(), Type.getMethodDescriptor(method), args);

        return hotCodeMethod.invoke(object, newArgs);
    }

    private static void checkMethodAccess(Object object, Method method) throws IllegalAccessException {
        
        // The fast path returns when setAccessible was used or when
        // Reflection.quickCheckMemberAccess passes, which it does for a public member of a public
        // class.
        if (method.isAccessible() || Reflection.quickCheckMemberAccess(method.getDeclaringClass(), method.getModifiers())) {
            return;
        }
        try {

            // On JDK 7 the private AccessibleObject.checkAccess is called with the caller class.
            // On JDK 6 Reflection.ensureMemberAccess is used. On other versions the check ends
            // here.
            if (HotCodeEnv.isJDK7()) {
                Method m = AccessibleObject.class.getDeclaredMethod("checkAccess", Class.class, Class.class, Object.class,
                        int.class);
                m.setAccessible(true);
                m.invoke(method, JdkReflectHelper.getCallerClass(), method.getDeclaringClass(), object, method.getModifiers());
            } else if (HotCodeEnv.isJDK6()) {
                Reflection.ensureMemberAccess(JdkReflectHelper.getCallerClass(), method.getDeclaringClass(), object, method.getModifiers());
            }
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
        } catch (InvocationTargetException e) {
            // checkAccess runs through reflection, so its IllegalAccessException arrives wrapped.
            // It is unwrapped so the caller sees the same exception Method.invoke would throw.
            if (e.getCause() instanceof IllegalAccessException) {
                throw (IllegalAccessException) e.getCause();
            }
        }
    }

    private static Object invokeReflectJdkDynamicProxyMethod(Method method, Object object, Object[] args)
            throws IllegalAccessException, IllegalArgumentException, java.lang.reflect.InvocationTargetException, NoSuchMethodException,
            SecurityException {
        Method hotCodeRouterMethod = object.getClass().getDeclaredMethod("__hotcode_instance_method_router__",
                int.class, Object[].class);

        Object[] newArgs = new Object[2];
        newArgs[0] = HotCodeUtil.getMethodIndex(method.getName(), Type.getMethodDescriptor(method));
        newArgs[1] = JdkReflectHelper.packageNewArguments(method.getName(), Type.getMethodDescriptor(method), args);

        return hotCodeRouterMethod.invoke(object, newArgs);
    }

    private static Object invokeOriginWithoutAccessibleCheck(Method method, Object object, Object... args)
            throws NoSuchFieldException, SecurityException, NoSuchMethodException, IllegalAccessException,
            IllegalArgumentException, java.lang.reflect.InvocationTargetException {
        // Method's cached methodAccessor is used. If it is missing, acquireMethodAccessor is
        // tried, then getMethodAccessor. Calling the accessor directly skips the access check
        // inside Method.invoke.
        Field f = Method.class.getDeclaredField("methodAccessor");
        f.setAccessible(true);

        MethodAccessor ma = (MethodAccessor) f.get(method);
        if (ma == null) {
            Method m = Method.class.getDeclaredMethod("acquireMethodAccessor", (Class[]) null);
            m.setAccessible(true);
            ma = (MethodAccessor) m.invoke(method);

            if (ma == null) {
                Method getMethodAccessor = Method.class.getDeclaredMethod("getMethodAccessor", (Class[]) null);
                getMethodAccessor.setAccessible(true);
                ma = (MethodAccessor) getMethodAccessor.invoke(method);
            }
        }

        // An exception thrown by the target method comes back wrapped in
        // InvocationTargetException.
        return ma.invoke(object, args);
    }

    /**
     * Takes the place of AnnotationParser.parseAnnotations inside Method, with the Method as an
     * extra argument. Plain parsing is used for bootstrap classes, for classes not under reload
     * handling, and for classes that have not been reloaded. Otherwise the shadow method's
     * annotations are parsed and their types are mapped back to the original annotation classes.
     */
    public static Map<?, ?> transformMethodAnnotation(byte[] annotations, ConstantPool constantPool, Class<?> clazz,
            Method method) {

        if (clazz.getClassLoader() == null) {  // bootstrap classes
            return AnnotationParser.parseAnnotations(annotations, constantPool, clazz);
        }

        ClassReloaderManager crm = CRMManager.getClassReloaderManager(clazz.getClassLoader());
        if (crm == null) {
            return AnnotationParser.parseAnnotations(annotations, constantPool, clazz);
        }

        ClassReloader classReloader = CRMManager.getClassReloader(clazz);
        if (classReloader == null) {
            return AnnotationParser.parseAnnotations(annotations, constantPool, clazz);
        }

        // The reload check runs before getReloadedClass is read, so a pending reload is applied
        // and the shadow class reflects the newest version.
        classReloader.checkAndReload();

        if (classReloader.getReloadedClass() == null) { // not reloaded, so no shadow class to reflect
            return AnnotationParser.parseAnnotations(annotations, constantPool, clazz);
        }

        Class<?> shadowClass = crm.getShadowClass(clazz);
        try {
            Field annotationsField = Method.class.getDeclaredField("annotations");
            annotationsField.setAccessible(true);
            Method getConstantPoolMethod = Class.class.getDeclaredMethod("getConstantPool", (Class[]) null);
            getConstantPoolMethod.setAccessible(true);

            // The shadow method is found by name and parameter types through getDeclaredMethod.
            // Its raw annotation bytes are parsed against the shadow class's own constant pool.
            Map<?, ?> shadowMethodAnnotations = AnnotationParser.parseAnnotations(
                    (byte[]) annotationsField.get(shadowClass.getDeclaredMethod(method.getName(), method.getParameterTypes())),
                    (ConstantPool) getConstantPoolMethod.invoke(shadowClass), shadowClass);

            Map resultAnnotations = new HashMap();
            if (shadowMethodAnnotations != null) {
                for (Map.Entry<?, ?> entry : shadowMethodAnnotations.entrySet()) {
                    // When JdkAnnotationHelper gives an origin name for an annotation type, the
                    // key is swapped for that class, loaded through the annotation type's class
                    // loader. The value is kept.
                    Class<?> annotationType = (Class<?>) entry.getKey();
                    String originClassName = JdkAnnotationHelper.getOriginAnnotationClassName(annotationType);
                    if (originClassName != null) {
                        resultAnnotations.put(annotationType.getClassLoader().loadClass(originClassName), entry.getValue());
                    } else {
                        resultAnnotations.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            return resultAnnotations;
        } catch (Exception e) {
            // The stack trace is printed and the failure is rethrown as a RuntimeException that
            // names the class.
            e.printStackTrace();
            throw new RuntimeException("Failed to invoke transformMethodAnnotation, class: " + clazz, e);
        }
    }

    /**
     * Like the method-annotation variant, plain parsing is used while the class has no shadow class
     * (not reloaded yet). The lookup uses getDeclaredMethod, so non-public methods resolve too; a
     * failure is logged and rethrown.
     */
    public static Annotation[][] transformMethodParameterAnnotation(byte[] annotations, ConstantPool constantPool, Class<?> clazz,
            Method method) throws Exception {
        ClassReloaderManager crm = CRMManager.getClassReloaderManager(clazz.getClassLoader());
        if (crm == null) {
            return AnnotationParser.parseParameterAnnotations(annotations, constantPool, clazz);
        }

        ClassReloader classReloader = CRMManager.getClassReloader(clazz);
        if (classReloader == null) {
            return AnnotationParser.parseParameterAnnotations(annotations, constantPool, clazz);
        }

        // The reload check runs first. Here the fallback is chosen by whether a shadow class
        // exists, not by getReloadedClass.
        classReloader.checkAndReload();

        Class<?> shadowClass = crm.getShadowClass(clazz);
        if (shadowClass == null) {
            return AnnotationParser.parseParameterAnnotations(annotations, constantPool, clazz);
        }
        try {
            Field parameterAnnotationsField = Method.class.getDeclaredField("parameterAnnotations");
            parameterAnnotationsField.setAccessible(true);
            Method getConstantPoolMethod = Class.class.getDeclaredMethod("getConstantPool", (Class[]) null);
            getConstantPoolMethod.setAccessible(true);

            // The parameter annotations are returned as parsed from the shadow method. Their
            // annotation types are not mapped back as they are for method annotations.
            return AnnotationParser.parseParameterAnnotations(
                    (byte[]) parameterAnnotationsField.get(shadowClass.getDeclaredMethod(method.getName(), method.getParameterTypes())),
                    (ConstantPool) getConstantPoolMethod.invoke(shadowClass), shadowClass);
        } catch (Exception e) {
            logger.error("Failed to invoke transformMethodParameterAnnotation, class: " + clazz + ", method: "
                    + method.toGenericString(), e);
            throw e;
        }
    }

}
