package com.taobao.hotcode2.plugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * The Spring plug-in as the packaged agent starts it: when a bean class reloads, the autowiring
 * post-processor forgets the injection metadata it built for that class (Spring 3.2 keys it by
 * bean name), so the next injection reads the class again.
 */
public class SpringPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reloadedBeanClassLosesItsInjectionMetadata() throws Exception {
        String libraries = AgentJvm.libraries("spring-", "commons-logging", "aopalliance");
        File classes = AgentJvm.workspace(tmp.newFolder("workspace"), "spring-app", libraries, "AutowireApp.java",
                "Greeter.java", "Helper.java", "autowire.xml", "workspace.xml");
        AgentJvm jvm = new AgentJvm(AgentJvm.AGENT_JAR, tmp.newFolder("home"), classes + File.pathSeparator + libraries,
                "AutowireApp", "hotcode.confFile=" + new File(tmp.getRoot(), "workspace/workspace.xml"));
        try {
            // Expected banner: only the Spring plug-in is listed.
            assertEquals("Enabled Plugins: [spring_plugin]", jvm.next("Enabled Plugins"));
            assertEquals("RESULT - [helper] v1-helper", jvm.query());
            assertEquals("RESULT v1-helper [greeter, helper] v1-helper", jvm.query());
            File greeter = new File(classes, "Greeter.java");
            // Greeter's source is edited and compiled into the classes folder while the JVM runs;
            // the next query must see the reloaded class.
            AgentJvm.change(greeter, greeter, "\"v1-\"", "\"v2-\"");
            AgentJvm.compile(classes, classes + File.pathSeparator + libraries, greeter);
            // The old instance already answers v2, and greeter, the bean name its metadata was
            // keyed by, has left the cache.
            assertEquals("RESULT v2-helper [helper] v2-helper", jvm.query());
        } finally {
            jvm.close();
        }
    }
}
