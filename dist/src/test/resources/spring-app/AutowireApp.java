import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

/**
 * Per input line: calls the last Greeter (where a reload of its class is seen), prints the names
 * the autowiring post-processor has cached metadata for, then gets and calls a new Greeter.
 */
public class AutowireApp {
    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("autowire.xml");
        // Reads the post-processor's private cache by reflection; the field name must match the
        // Spring on the class path.
        Field field = AutowiredAnnotationBeanPostProcessor.class.getDeclaredField("injectionMetadataCache");
        field.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) field.get(context.getBean(AutowiredAnnotationBeanPostProcessor.class));
        Greeter greeter = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (in.readLine() != null) {
            // The previous instance is described before getBean, to show whether an existing
            // object sees the reloaded class.
            String previous = greeter == null ? "-" : greeter.describe();
            // A sorted copy of the keys, taken before getBean, so the printed order is stable.
            String cached = new TreeSet<Object>(cache.keySet()).toString();
            greeter = (Greeter) context.getBean("greeter");
            System.out.println("RESULT " + previous + " " + cached + " " + greeter.describe());
        }
        context.close();
    }
}
