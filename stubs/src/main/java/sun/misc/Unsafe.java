// Compile-time stand-in for a JDK 8 internal: signatures only, never on a run-time class path.
package sun.misc;

public final class Unsafe {

    /**
     * Null here, unlike JDK 8, where this field holds the single instance.
     */
    private static final Unsafe theUnsafe = null;

    private Unsafe() {
    }

    public native void monitorEnter(Object o);

    public native void monitorExit(Object o);

    public native boolean tryMonitorEnter(Object o);
}
