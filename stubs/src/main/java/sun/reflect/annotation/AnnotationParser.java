// Compile-time stand-in for a JDK 8 internal: signatures only, never on a run-time class path.
package sun.reflect.annotation;

import java.lang.annotation.Annotation;
import java.util.Map;

import sun.reflect.ConstantPool;

public class AnnotationParser {

    /**
     * Native here; in JDK 8 both methods have Java bodies.
     */
    public static native Map<Class<? extends Annotation>, Annotation> parseAnnotations(byte[] rawAnnotations,
            ConstantPool constPool, Class<?> container);

    public static native Annotation[][] parseParameterAnnotations(byte[] parameterAnnotations,
            ConstantPool constPool, Class<?> container);
}
