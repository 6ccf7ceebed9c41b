package com.taobao.hotcode2.it;

import org.junit.After;
import org.junit.Test;

/**
 * cglib and Spring's repackaged cglib: a proxy, a FastClass, a FastMethod and a MethodProxy of a reloadable
 * class follow its reload; a proxy of a reloadable interface alone is defined from cglib's bytes.
 */
public class CglibIT {

    /**
     * PKG is replaced by the cglib package under test. The loop runs 150 × 200 ms, giving a reload
     * window of about 30 s.
     */
    private static final String MAIN = "import PKG.proxy.*; import PKG.reflect.*; import java.lang.reflect.Method;"
            + "public class Main { public static void main(String[] a) throws Exception {"
            + "  Enhancer e = new Enhancer(); e.setSuperclass(Service.class);"
            + "  e.setCallback(new MethodInterceptor() {"
            + "    public Object intercept(Object o, Method m, Object[] args, MethodProxy p) throws Throwable {"
            + "      return \"[\" + m.getName() + \"] \" + p.invokeSuper(o, args); } });"
            + "  Service proxy = (Service) e.create();"
            + "  FastMethod fm = FastClass.create(Service.class).getMethod(\"hello\", new Class[] { String.class });"
            + "  Enhancer ie = new Enhancer(); ie.setInterfaces(new Class[] { Api.class });"
            + "  ie.setCallback(new FixedValue() { public Object loadObject() { return \"api\"; } });"
            + "  Api api = (Api) ie.create();"
            + "  System.out.println(\"routers \" + router(proxy.getClass()) + \" \" + router(api.getClass()) + \" \" + api.name());"
            + "  for (int i = 0; i < 150; i++) {"
            + "    System.out.println(proxy.hello(\"p\") + \" | \" + fm.invoke(new Service(), new Object[] { \"f\" }));"
            + "    Thread.sleep(200); } }"
            + " static boolean router(Class<?> c) {"
            + "  try { c.getDeclaredMethod(\"CGLIB$__hotcode_router__\", int.class, Object[].class); return true; }"
            + "  catch (NoSuchMethodException e) { return false; } } }";

    private final AgentRun run;

    public CglibIT() throws Exception {
        run = new AgentRun();
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    /**
     * The interface proxy must get no routers. The proxy and FastMethod of Service must follow its
     * recompilation.
     */
    private void proxiesFollowTheReload(String pkg) throws Exception {
        run.write("src/Main.java", MAIN.replace("PKG", pkg));
        run.write("src/Api.java", "public interface Api { String name(); }");
        run.write("src/Service.java", "public class Service { public String hello(String who) { return \"v1 \" + who; } }");
        run.compile("src/Main.java", "src/Api.java", "src/Service.java");
        // src and dest are both "classes", so the application's own class folder is the watched
        // workspace.
        run.start("-Dhotcode.confFile=" + run.write("workspace.xml",
                "<workspace><deploy><mapping src=\"classes\" dest=\"classes\"/></deploy></workspace>"));
        // only the proxy of the reloadable class gets routers
        run.awaitOutput("routers true false api");
        run.awaitOutput("[hello] v1 p | v1 f");
        // More than a second passes before recompiling, so the new class file's modification time
        // differs even where times are kept to whole seconds.
        Thread.sleep(1100);
        run.write("src/Service.java", "public class Service { public String hello(String who) { return \"v2 \" + who + \" \" + added(); }"
                + " public String added() { return \"added\"; } }");
        // Only Service is recompiled. The running Main keeps its proxy and FastMethod from before.
        run.compile("src/Service.java");
        // the proxy still intercepts, its super call and the FastMethod run the new body, and the
        // method the new version adds is reached through the proxy
        run.awaitOutput("[hello] v2 p added | v2 f added");
    }

    @Test
    public void cglibProxies() throws Exception {
        // cglib's jar is taken from the test class path and put on the application's.
        run.library("net.sf.cglib.proxy.Enhancer");
        proxiesFollowTheReload("net.sf.cglib");
    }

    @Test
    public void springCglibProxies() throws Exception {
        run.library("org.springframework.cglib.proxy.Enhancer");
        proxiesFollowTheReload("org.springframework.cglib");
    }
}
