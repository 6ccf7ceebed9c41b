/*
 * Reflection helpers that find members by walking getDeclared lookups up the superclass chain and
 * force access with setAccessible. Checked reflection exceptions come back as
 * IllegalStateException, and a member that cannot be found becomes IllegalArgumentException. Field
 * reads and writes share findField, while invoke picks a method by its name and by whether each
 * argument fits the boxed parameter type. getClassHierarchy is the one helper that walks
 * interfaces too, collecting superclasses and interfaces into a single ordered set.
 */
package com.taobao.hotcode2.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads and writes fields and calls methods whatever their access, looking for them in the given
 * class and then in its superclasses.
 */
public class ReflectionUtil {

    /**
     * The class, its superclasses and every interface they implement; the set may be changed by
     * the caller.
     */
    public static Set<Class<?>> getClassHierarchy(Class<?> klass) {
        // Insertion order is kept: the class comes first, then its whole superclass chain (each
        // superclass followed by that superclass's interfaces), and the class's own interfaces
        // come last.
        Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
        addHierarchy(klass, classes);
        return classes;
    }

    private static void addHierarchy(Class<?> klass, Set<Class<?>> classes) {
        // A false result from add means the type was reached before, for example an interface
        // implemented at two levels, so it is not walked twice; null ends the walk above Object
        // and above an interface.
        if (klass == null || !classes.add(klass)) {
            return;
        }
        addHierarchy(klass.getSuperclass(), classes);
        for (Class<?> i : klass.getInterfaces()) {
            addHierarchy(i, classes);
        }
    }

    /**
     * The lookup starts at the runtime class of target, so target must not be null.
     */
    public static Object getFieldValue(Object target, String name) {
        return getFieldValue(target.getClass(), target, name);
    }

    /**
     * An explicit klass lets a caller start the lookup above the runtime class, for example to
     * reach a superclass field hidden by a subclass field of the same name; a static field can be
     * read with a null target.
     */
    public static Object getFieldValue(Class<?> klass, Object target, String name) {
        try {
            return findField(klass, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setFieldValue(Object target, String name, Object value) {
        try {
            findField(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object invoke(Object target, String name, Object[] args) {
        return invoke(target.getClass(), target, name, args);
    }

    /**
     * Calls the first method of that name whose parameters accept the arguments; null arguments
     * mean none.
     */
    public static Object invoke(Class<?> klass, Object target, String name, Object[] args) {
        // A null argument array is taken to mean a method with no parameters.
        if (args == null) {
            args = new Object[0];
        }
        // Subclass methods are tried before superclass ones, and the first match wins. Within one
        // class getDeclaredMethods returns methods in no fixed order, so which of two overloads
        // that both accept the arguments gets called is not fixed.
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(target, args);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        // The cause is unwrapped so the caller sees the exception the called
                        // method itself threw.
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " in " + klass + " for " + args.length
                + " argument(s)");
    }

    private static Field findField(Class<?> klass, String name) {
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredField only sees fields declared in c, which is why the loop climbs to
                // each superclass in turn; fields declared in interfaces are never searched.
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + klass);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any parameter type. Primitive parameters are compared through
            // their wrapper, so an Integer fits an int parameter, but a Long does not.
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        // Double is the only primitive type left here, since void never appears as a parameter
        // type.
        return Double.class;
    }
}
