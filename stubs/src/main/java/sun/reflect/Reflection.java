// Compile-time stand-in for a JDK 8 internal: signatures only, never on a run-time class path.
package sun.reflect;

public class Reflection {

    public static native Class<?> getCallerClass();

    /**
     * Native here; in JDK 8 this and ensureMemberAccess have Java bodies.
     */
    public static native boolean quickCheckMemberAccess(Class<?> memberClass, int modifiers);

    public static native void ensureMemberAccess(Class<?> currentClass, Class<?> memberClass, Object target,
                                                 int modifiers) throws IllegalAccessException;
}
