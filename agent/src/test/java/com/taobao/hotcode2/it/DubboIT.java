/*
 * Builds a small Spring application whose two bean files both declare the same Dubbo service,
 * compiles it, runs it under the agent and waits for the first start and for a second refresh to
 * print. The constant pieces are assembled into the two XML files and the Main source. The
 * AgentRun made by the constructor holds the scratch project until stop() runs after the test.
 */
package com.taobao.hotcode2.it;

import org.junit.After;
import org.junit.Test;

/**
 * A Dubbo 2.5 Spring context whose two files define the same service refreshes under the agent
 * (without it, Dubbo's parser stops at the duplicate bean id).
 */
public class DubboIT {

    /**
     * Opening tag shared by both bean files; each file appends its own elements and the closing
     * tag, so both declare the same namespaces.
     */
    private static final String BEANS = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dubbo=\"http://code.alibabatech.com/schema/dubbo\""
            + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
            + " http://code.alibabatech.com/schema/dubbo http://code.alibabatech.com/schema/dubbo/dubbo.xsd\">";

    /**
     * The same service element with the same id goes into both files, and that duplicate is the
     * case under test.
     */
    private static final String SERVICE = "<dubbo:service id=\"helloService\" interface=\"demo.Hello\" ref=\"hello\"/>";

    /**
     * Main loads both files into one context and calls the bean to show it works. It then
     * refreshes the context a second time and exits with status 0, so the child JVM ends by
     * itself.
     */
    private static final String MAIN = "import org.springframework.context.support.ClassPathXmlApplicationContext;"
            + "public class Main { public static void main(String[] a) throws Exception {"
            + "  ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(\"services.xml\", \"more-services.xml\");"
            + "  System.out.println(\"refreshed \" + ((demo.Hello) context.getBean(\"hello\")).hello());"
            + "  context.refresh(); System.out.println(\"refreshed again\"); System.exit(0); } }";

    private final AgentRun run;

    public DubboIT() throws Exception {
        run = new AgentRun();
    }

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void aServiceDefinedTwiceRefreshes() throws Exception {
        // One class from each library jar that the compiled Main and the Dubbo parser need: Spring
        // context, beans, core, aop and expression, commons-logging, Dubbo's Spring config and
        // javassist.
        run.library("org.springframework.context.support.ClassPathXmlApplicationContext",
                "org.springframework.beans.factory.BeanFactory", "org.springframework.core.io.Resource",
                "org.springframework.aop.Advisor", "org.springframework.expression.Expression",
                "org.apache.commons.logging.LogFactory", "com.alibaba.dubbo.config.spring.ServiceBean",
                "javassist.ClassPool");
        run.write("src/Main.java", MAIN);
        run.write("src/demo/Hello.java", "package demo; public interface Hello { String hello(); }");
        run.write("src/demo/HelloImpl.java", "package demo; public class HelloImpl implements Hello {"
                + " public String hello() { return \"hello\"; } }");
        run.compile("src/Main.java", "src/demo/Hello.java", "src/demo/HelloImpl.java");
        // Only this first file holds the application, registry, protocol and hello bean. The
        // second file repeats nothing but the service.
        run.write("classes/services.xml", BEANS + "<dubbo:application name=\"demo\"/><dubbo:registry address=\"N/A\"/>"
                + "<dubbo:protocol name=\"injvm\"/><bean id=\"hello\" class=\"demo.HelloImpl\"/>" + SERVICE + "</beans>");
        run.write("classes/more-services.xml", BEANS + SERVICE + "</beans>");
        // Dubbo's Wrapper compiles calls of every public method reflection shows, the routers of
        // a reloadable class included, against its class file: the service stays unmapped
        run.start("-Dhotcode.confFile=" + run.write("workspace.xml",
                "<workspace><deploy packages=\"app\"><mapping src=\"classes\" dest=\"classes\"/></deploy></workspace>"));
        // The first line shows the bean answered. The second shows that refresh() got past the
        // duplicate id without throwing.
        run.awaitOutput("refreshed hello");
        run.awaitOutput("refreshed again");
    }
}
