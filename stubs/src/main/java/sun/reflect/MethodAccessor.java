// Compile-time stand-in for a JDK 8 internal: signatures only, never on a run-time class path.
package sun.reflect;

import java.lang.reflect.InvocationTargetException;

public interface MethodAccessor {

    Object invoke(Object obj, Object[] args) throws IllegalArgumentException, InvocationTargetException;
}
