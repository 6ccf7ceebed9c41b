/*
 * Runs WebxApp, an embedded Jetty serving a Webx application, in a child JVM under the agent and
 * sends it request paths. Between requests it compiles new or edited classes and edits
 * services.xml in the workspace. Each test gets a fresh workspace from the @Before step, which
 * also checks that the Webx3 and Spring plug-ins are enabled; the @After step closes the JVM.
 * Screen answers end with the identity hash of the module object that ran, so comparing two
 * answers shows whether the same module instance was reused.
 */
package com.taobao.hotcode2.plugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Webx3 plug-in (with the Spring plug-in) as the packaged agent starts them, in a Webx
 * application on an embedded Jetty: changed and new module classes, and a changed service
 * configuration file, are what the next request sees.
 */
public class WebxPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Class path of the listed library jars, reused when compiling classes so they see the same
     * types as the running app.
     */
    private String libraries;

    /**
     * The workspace's classes folder: sources are copied and compiled into it, and the webroot
     * folder lives under it.
     */
    private File classes;

    private AgentJvm jvm;

    @Before
    public void start() throws Exception {
        libraries = AgentJvm.libraries("citrus-", "spring-", "jetty-", "javax.servlet-", "slf4j-", "jcl-over-slf4j",
                "cglib-", "aopalliance", "commons-", "fastjson", "dom4j", "ecs-");
        classes = AgentJvm.workspace(tmp.newFolder("workspace"), "webx-app", libraries, "WebxApp.java",
                "app/AnswerValve.java", "app/module/screen/First.java", "webroot/WEB-INF/webx.xml",
                "webroot/WEB-INF/webx-app.xml", "webroot/WEB-INF/services.xml", "webroot/one/x.txt",
                "webroot/two/x.txt", "workspace.xml");
        // The webroot folder is the app's argument, which WebxApp uses as its Jetty resource base.
        jvm = new AgentJvm(AgentJvm.AGENT_JAR, tmp.newFolder("home"), classes + File.pathSeparator + libraries,
                "WebxApp", new String[] { "hotcode.confFile=" + new File(tmp.getRoot(), "workspace/workspace.xml") },
                new String[] { new File(classes, "webroot").getPath() });
        assertEquals("Enabled Plugins: [webx3_plugin, spring_plugin]", jvm.next("Enabled Plugins"));
    }

    @After
    public void stop() {
        jvm.close();
    }

    @Test
    public void changedAndNewModulesRunAndOnlyTheReloadedModuleIsDropped() throws Exception {
        // Answers end with an identity hash, hence startsWith rather than equals.
        assertTrue(jvm.query("screen/first").startsWith("RESULT first v1 "));
        File other = new File(classes, "app/module/screen/Other.java");
        // Other is new to the running JVM: it is copied and compiled only after the app has
        // started.
        copy("/webx-app/Other.java", other);
        AgentJvm.compile(classes, classes + File.pathSeparator + libraries, other);
        String otherModule = jvm.query("screen/other");
        assertTrue(otherModule, otherModule.startsWith("RESULT other "));
        File first = new File(classes, "app/module/screen/First.java");
        AgentJvm.change(first, first, "first v1", "first v2");
        AgentJvm.compile(classes, classes + File.pathSeparator + libraries, first);
        assertTrue(jvm.query("screen/first").startsWith("RESULT first v2 "));
        // An equal answer, hash included, shows that the Other module instance survived First's
        // reload.
        assertEquals(otherModule, jvm.query("screen/other"));
    }

    @Test
    public void aModuleWhoseBaseClassReloadsIsDroppedPastAModuleWithoutAdapter() throws Exception {
        File base = new File(classes, "app/BaseScreen.java");
        copy("/webx-app/BaseScreen.java", base);
        File direct = new File(classes, "app/module/screen/Direct.java");
        copy("/webx-app/Direct.java", direct);
        File extended = new File(classes, "app/module/screen/Extended.java");
        copy("/webx-app/Extended.java", extended);
        AgentJvm.compile(classes, classes + File.pathSeparator + libraries, base, direct, extended);
        // the module cache holds Direct itself, met before the adapter of Extended
        assertEquals("RESULT direct", jvm.query("screen/direct").replaceAll(" \\d+$", ""));
        // Kept with its hash so a later answer can be compared against the v1 instance.
        String before = jvm.query("screen/extended");
        assertTrue(before, before.startsWith("RESULT base v1 "));
        AgentJvm.change(base, base, "base v1", "base v2");
        AgentJvm.compile(classes, classes + File.pathSeparator + libraries, base);
        // The first query after the base class changes must already run the new code.
        assertTrue(jvm.query("screen/extended").startsWith("RESULT base v2 "));
        String after = jvm.query("screen/extended");
        // Besides showing v2, the hash must differ: for a before of "RESULT base v1 123", the
        // replace gives "RESULT base v2 123", which after must not equal, so a new module object
        // was made.
        assertTrue(after, after.startsWith("RESULT base v2 ") && !after.equals(before.replace("v1", "v2")));
    }

    @Test
    public void changedServiceConfigurationIsSeenOnTheNextRequest() throws Exception {
        assertEquals("RESULT User", jvm.query("form"));
        assertEquals("RESULT http://one.example/", jvm.query("uri"));
        assertEquals("RESULT one", jvm.query("resource"));
        File services = new File(classes, "webroot/WEB-INF/services.xml");
        // These three edits change the values the /form, /uri and /resource answers come from, one
        // request each below.
        AgentJvm.change(services, services, "\"User\"", "\"Name\"");
        AgentJvm.change(services, services, "one.example", "two.example");
        AgentJvm.change(services, services, "/webroot/one", "/webroot/two");
        assertEquals("RESULT Name", jvm.query("form"));
        assertEquals("RESULT http://two.example/", jvm.query("uri"));
        assertEquals("RESULT two", jvm.query("resource"));
        // the live beans were kept: the rest of the application still answers
        assertTrue(jvm.query("screen/first").startsWith("RESULT first v1 "));
    }

    /**
     * Files.copy without a replace option fails if the target exists, so each resource can be
     * copied only once per test.
     */
    private static void copy(String resource, File to) throws Exception {
        InputStream in = WebxPluginTest.class.getResourceAsStream(resource);
        try {
            Files.copy(in, to.toPath());
        } finally {
            in.close();
        }
    }
}
