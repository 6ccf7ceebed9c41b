/*
 * Compiles an interface Api and a Main that uses javassist at run time to make a class Impl
 * implementing Api, then loads it with toClass. Main then calls a method named as a router on Impl
 * through reflection. It passes the hash of the name-and-descriptor string as the selector and
 * prints the direct and the routed results. The test waits for both results to read impl.
 */
package com.taobao.hotcode2.it;

import org.junit.After;
import org.junit.Test;

/**
 * A class that the application's javassist makes and that implements a reloadable interface is
 * defined through the reloader, which gives it an instance router.
 */
public class JavassistIT {

    /**
     * The router is looked up with (int, Object[]) parameters, so Impl must have been defined with
     * such a method, or getMethod throws and nothing matching is printed.
     */
    private static final String MAIN = "import javassist.*;"
            + "public class Main { public static void main(String[] a) throws Exception {"
            + "  System.out.println(Api.class.getName());"
            + "  ClassPool pool = ClassPool.getDefault(); pool.appendClassPath(new LoaderClassPath(Main.class.getClassLoader()));"
            + "  CtClass cc = pool.makeClass(\"Impl\"); cc.addInterface(pool.get(\"Api\"));"
            + "  cc.addMethod(CtNewMethod.make(\"public String name() { return \\\"impl\\\"; }\", cc));"
            + "  Class<?> c = cc.toClass(); Api api = (Api) c.newInstance();"
            + "  Object routed = c.getMethod(\"__hotcode_instance_method_router__\", int.class, Object[].class)"
            + "      .invoke(api, \"name-()Ljava/lang/String;\".hashCode(), new Object[0]);"
            + "  System.out.println(api.name() + \" routed \" + routed); } }";

    private final AgentRun run;

    public JavassistIT() throws Exception {
        run = new AgentRun();
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void toClassOfAnImplementationOfAReloadableInterface() throws Exception {
        run.library("javassist.ClassPool");
        run.write("src/Main.java", MAIN);
        run.write("src/Api.java", "public interface Api { String name(); }");
        run.compile("src/Main.java", "src/Api.java");
        run.start("-Dhotcode.confFile=" + run.write("workspace.xml",
                "<workspace><deploy><mapping src=\"classes\" dest=\"classes\"/></deploy></workspace>"));
        // impl on both sides means the router, given the key of name()'s signature, ran the same
        // body as the direct call.
        run.awaitOutput("impl routed impl");
    }
}
