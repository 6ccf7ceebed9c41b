// Compile-time stand-in for a JDK 8 internal: signatures only, never on a run-time class path.
package sun.reflect;

/**
 * Empty here; the JDK 8 class is backed by native constant-pool accessors.
 */
public class ConstantPool {
}
