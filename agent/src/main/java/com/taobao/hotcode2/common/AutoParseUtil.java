/*
 * Walks a project directory tree to collect build-output and web-resource folders (target/classes,
 * optionally target/test-classes, webapp or webroot, templates). It then keys each folder by a
 * name taken from the nearest pom.xml: WEB-INF/classes for war modules, artifactId-version.jar for
 * other classes folders, webroot for web folders, and the folder name otherwise. parseDests
 * gathers the paths, findProjectPom with getGAVInfo or XmlUtil supplies the module coordinates,
 * and parseMappings assembles the map. A key already taken gets "-" plus the static index counter,
 * which every call shares and hasDuplicateMapping reads. parseWorkspace separately builds a map
 * from the mapping elements of an XML file.
 */
package com.taobao.hotcode2.common;

import com.taobao.hotcode2.third.party.lib.nanoxml.XMLElement;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.plexus.util.xml.pull.MXParser;
import org.codehaus.plexus.util.xml.pull.XmlPullParser;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public class AutoParseUtil {

    /**
     * Suffix for repeated keys; it starts at 1 and grows by one per collision across all calls in
     * the JVM, and nothing here resets it.
     */
    private static       int    index     = 1;

    /**
     * Used to spot a "target" path segment in absolute paths and to build the probe paths in
     * isRealWarDest.
     */
    private static       String separator = File.separator;

    /**
     * Prints the mappings for a fixed local project path with test-classes included, one
     * "key---->path" line per entry.
     */
    public static void main(String[] args) throws IOException {


        String project = "/Users/developer/Downloads/project";

        Map<String, String> mappings = parseMappings(project, true);
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            System.out.println(entry.getKey() + "---->" + entry.getValue());
        }
    }

    /**
     * True once any parseMappings call in this JVM has suffixed a key, because index only grows.
     */
    public static boolean hasDuplicateMapping() {
        return index > 1;
    }

    /**
     * Each mapping start tag yields one entry: its src attribute is the key, and its other
     * attributes, with names lower-cased, form the value. For example, <mapping src="a" Dir="/x"/>
     * gives a -> {dir=/x}. On any exception the trace is printed and the entries read so far are
     * returned.
     */
    public static Map<String, Map<String, String>> parseWorkspace(File workspace) {
        Map<String, Map<String, String>> mappings = new HashMap<String, Map<String, String>>();
        InputStream in = null;
        try {
            XmlPullParser parser = new MXParser();
            in = new FileInputStream(workspace);
            parser.setInput(in, null);
            // next() runs before each check, so the START_DOCUMENT event is never examined, and
            // the loop stops once next() reaches END_DOCUMENT.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                parser.next();
                if (parser.getEventType() == XmlPullParser.START_TAG && "mapping".equals(parser.getName())) {
                    Map<String, String> attributes = new HashMap<String, String>();
                    int attributeCount = parser.getAttributeCount();
                    // A mapping tag without attributes adds nothing.
                    if (attributeCount <= 0) {
                        continue;
                    }
                    // Mapping tags lacking src all share one key, so each replaces the previous
                    // one.
                    String src = "";
                    for (int i = 0; i < attributeCount; i++) {
                        String name = parser.getAttributeName(i);
                        if (!"src".equals(name)) {
                            attributes.put(name.toLowerCase(), parser.getAttributeValue(i));
                        } else {
                            src = parser.getAttributeValue(i);
                        }
                    }
                    // A later mapping with the same src replaces the earlier one.
                    mappings.put(src, attributes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        return mappings;
    }

    /**
     * 自动扫描工程内部classes、webroot、templates
     * 
     * @param base project directory, optionally followed by "?" and "&amp;"-separated extra paths ("!" prefix excludes)
     * @return mapping from source name to directory
     */
    public static Map<String, String> parseMappings(String base) {
        try {
            // Only the text between the first and second "?" is read. For example,
            // "/p?lib/out&!m/target/classes" gives the direct dest /p/lib/out and the exclude
            // /p/m/target/classes.
            String bases[] = base.split("\\?");
            String projectBase = bases[0];
            List<String> dests = new ArrayList<String>();
            List<String> directDests = new ArrayList<String>();
            List<String> excludes = new ArrayList<String>();

            if (bases.length > 1) {
                String external = bases[1];
                String externals[] = external.split("&");
                for (String ex : externals) {
                    if (ex.startsWith("!")) {
                        String dest = new File(projectBase, ex.substring(1)).getAbsolutePath();
                        excludes.add(dest);
                    } else {
                        String dest = new File(projectBase, ex).getAbsolutePath();
                        directDests.add(dest);
                    }
                }
            }
            // Excludes are matched against exact absolute paths, so an excluded folder and
            // everything under it are never collected.
            AutoParseUtil.parseDests(new File(projectBase), dests, excludes);
            Map<String, String> mappings = new HashMap<String, String>();
            // Direct dests are keyed before the scanned ones, so they take the unsuffixed name
            // when a scanned folder has the same name.
            for (String dd : directDests) {
                String src = new File(dd).getName();
                if (mappings.containsKey(src)) {
                    mappings.put(src + "-" + index++, dd);
                } else {
                    mappings.put(src, dd);
                }
            }
            dest: for (String dest : dests) {
                File destFile = new File(dest);
                File pom = findProjectPom(destFile, projectBase);
                // With no pom.xml between the directory and the project base, the directory name
                // is the key. A repeated name gets "-" and the counter.
                if (pom == null || !pom.exists()) {
                    String src = new File(dest).getName();
                    if (mappings.containsKey(src)) {
                        mappings.put(src + "-" + index++, dest);
                    } else {
                        mappings.put(src, dest);
                    }
                    continue dest;
                }
                InputStream pomIs = new FileInputStream(pom);
                XMLElement rootElement;
                try {
                    rootElement = XmlUtil.toXmlElement(pomIs);
                } finally {
                    IOUtils.closeQuietly(pomIs);
                }
                XMLElement artifactIdElement = XmlUtil.getChildByName(rootElement, "artifactId");
                XMLElement versionElement = XmlUtil.getChildByName(rootElement, "version");
                // When the pom has no own version, the version of its parent element is used.
                if (versionElement == null) {
                    XMLElement parentElement = XmlUtil.getChildByName(rootElement, "parent");
                    if (parentElement != null) {
                        versionElement = XmlUtil.getChildByName(parentElement, "version");
                    }
                }
                XMLElement packagingElement = XmlUtil.getChildByName(rootElement, "packaging");
                String packaging = packagingElement == null ? "jar" : packagingElement.getContent();

                // The values come from the pom's own root children, and the packaging is "jar"
                // when none is given.
                String artifactId = artifactIdElement.getContent();
                String versionId = versionElement.getContent();
                // A missing version, or one containing "$" (an unresolved Maven property
                // reference), becomes 1.0-SNAPSHOT.
                if (versionId == null || versionId.contains("$")) {
                    versionId = "1.0-SNAPSHOT";
                }
                // Case: a classes folder under target. With artifactId core and version 2.1, a jar
                // module maps to "core-2.1.jar". Only the war key is checked for collisions, so a
                // repeated jar name replaces the earlier entry.
                if (destFile.getName().endsWith("classes") && destFile.getParentFile().getName().endsWith("target")) {
                    if ("war".equals(packaging)) {
                        String src = "WEB-INF" + File.separator + "classes";
                        if (mappings.containsKey(src)) {
                            mappings.put(src + "-" + index++, dest);
                        } else {
                            mappings.put(src, dest);
                        }
                    } else if ("jar".equals(packaging)) {
                        mappings.put(artifactId + "-" + versionId + "." + packaging, dest);
                    } else {
                        // pom
                        mappings.put(artifactId + "-" + versionId + ".jar", dest);
                    }
                    continue dest;
                }
                // Case: a web folder. Modules packaged as car are skipped. The first folder
                // becomes "webroot" and later ones become "webroot-N".
                if (dest.endsWith("webapp") || dest.endsWith("webroot")) {
                    if ("car".equals(packaging)) {
                        continue dest;
                    }
                    if (mappings.containsKey("webroot")) {
                        mappings.put("webroot-" + index++, dest);
                    } else {
                        mappings.put("webroot", dest);
                    }
                    continue dest;
                }
                // Case: any other folder, such as templates, keyed by its own name.
                String src = new File(dest).getName();
                if (mappings.containsKey(src)) {
                    mappings.put(src + "-" + index++, dest);
                } else {
                    mappings.put(src, dest);
                }
            }
            return mappings;
        } catch (IOException e) {
            System.err.println("auto parseMappings workspace failed, " + base);
            e.printStackTrace(System.err);
            System.exit(-1);
            return null;
        }
    }

    /**
     * Takes the project path with no "?" options; baseAddTest also collects target/test-classes.
     */
    public static Map<String, String> parseMappings(String base, boolean baseAddTest) {
        try {
            String projectBase = base;
            List<String> dests = new ArrayList<String>();
            List<String> directDests = new ArrayList<String>();

            parseDests(new File(projectBase), dests, baseAddTest);

            Map<String, String> mappings = new HashMap<String, String>();


            for (String dd : directDests) {
                String src = new File(dd).getName();
                if (mappings.containsKey(src)) {
                    mappings.put(src + "-" + index++, dd);
                } else {
                    mappings.put(src, dd);
                }
            }


            for (String dest : dests) {
                File destFile = new File(dest);
                // A dest with no pom.xml between it and the base falls through to the folder-name
                // key at the bottom, where a repeated name gets "-" and the counter.
                File pom = findProjectPom(destFile, projectBase);
                if (pom != null && pom.exists()) {
                    InputStream pomIs = new FileInputStream(pom);
                    GAV gav;
                    try {
                        gav = getGAVInfo(pomIs);
                    } finally {
                        IOUtils.closeQuietly(pomIs);
                    }
                    // The folder name must equal "classes", so test-classes takes the folder-name
                    // branch below and is keyed "test-classes", with a suffix if repeated.
                    if (destFile.getName().equals("classes") && destFile.getParentFile().getName().endsWith("target")) {
                        // A war module's classes map to WEB-INF/classes only when isRealWarDest
                        // finds its web descriptor; otherwise they are keyed like a jar.
                        if (gav.getPackaging().contains("war")) {
                            if (isRealWarDest(destFile, dests)) {
                                String src = "WEB-INF" + File.separator + "classes";
                                if (mappings.containsKey(src)) {
                                    mappings.put(src + "-" + index++, dest);
                                } else {
                                    mappings.put(src, dest);
                                }
                            } else {
                                mappings.put(gav.getArtifactId() + "-" + gav.getVersion() + ".jar", dest);
                            }
                        } else if ("jar".equals(gav.getPackaging())) {
                            mappings.put(gav.getArtifactId() + "-" + gav.getVersion() + "." + gav.getPackaging(), dest);
                        }else {
                            mappings.put(gav.getArtifactId() + "-" + gav.getVersion() + ".jar", dest);
                        }
                    } else if (dest.endsWith("webapp") || dest.endsWith("webroot")) {
                        // Web folders of modules packaged as car are left out.
                        if ("car".equals(gav.getPackaging())) continue;
                        if (mappings.containsKey("webroot")) {
                            mappings.put("webroot" + "-" + index++, dest);
                        } else {
                            mappings.put("webroot", dest);
                        }
                    } else {
                        String src = new File(dest).getName();
                        if (mappings.containsKey(src)) {
                            mappings.put(src + "-" + index++, dest);
                        } else {
                            mappings.put(src, dest);
                        }
                    }
                } else {
                    String src = new File(dest).getName();
                    if (mappings.containsKey(src)) {
                        mappings.put(src + "-" + index++, dest);
                    } else {
                        mappings.put(src, dest);
                    }
                }
            }
            return mappings;
        } catch (Exception e) {
            System.err.println("auto parseMappings workspace failed, " + base);
            e.printStackTrace(System.err);
            System.exit(-1);
            return null;
        }
    }

    /**
     * Walks upward from dest looking for a pom.xml beside each ancestor. It stops with null once
     * the parent path equals the absolute path of base, as parseDests spells it.
     */
    private static File findProjectPom(File dest, String base) {
        // Example with base /p: for /p/src/main/webapp the probes are /p/src/main/pom.xml, then
        // /p/src/pom.xml, then /p/pom.xml. The base's own pom is therefore still found.
        if (dest.exists()) {
            File pom = null;
            while (true) {
                pom = new File(dest.getParentFile(), "pom.xml");
                if (pom.exists()) {
                    return pom;
                } else if (dest.getParent().equals(new File(base).getAbsolutePath())) {
                    return null;
                } else {
                    dest = dest.getParentFile();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * The order of collected paths follows listFiles, which is unsorted. That order decides which
     * of two same-named folders keeps the unsuffixed key.
     */
    public static void parseDests(File root, List<String> dests, boolean baseAddTest) {
        // Regular files and missing paths end the recursion.
        if (root == null || !root.exists() || root.isFile()) {
            return;
        }
        // Hidden folders such as .git are neither collected nor entered.
        if (root.getName().startsWith(".")) {
            return;
        }
        //如果在 target 下发现了 classes 文件夹，则说明该路径是我们所要寻找的路径，并且不需要再向下寻找了
        if (root.getName().equals("classes") && root.getParentFile().getName().equals("target")) {
            dests.add(root.getAbsolutePath());
            return;
        }
        // target/test-classes is collected only when baseAddTest is set.
        if (baseAddTest && root.getName().equals("test-classes") && root.getParentFile().getName().equals("target")) {
            dests.add(root.getAbsolutePath());
            return;
        }
        //同样，如果在 main 下发现了 webapp 或 webroot 文件夹，则说明该路径有我们所要寻找的 web 资源，进而不需要再向下寻找了
        try {
            // && binds tighter than ||, so this matches a webapp or webroot folder under main, any
            // folder named webapp, a webroot folder whose grandparent is named war, or any folder
            // named templates.
            if ((root.getName().equals("webapp") || root.getName().equals("webroot")) && root.getParentFile().getName()
                .equals("main")
                ||
                root.getName().equals("webapp") ||
                root.getName().equals("webroot") && root.getParentFile().getParentFile().getName().equals("war") ||
                //要保证 templates 文件夹不在 target 下
                root.getName().equals("templates")) {
                // Folders below a folder named "target" are build output and are left out.
                if (root.getAbsolutePath().contains(separator + "target" + separator)) {
                    return;
                } else {
                    dests.add(root.getAbsolutePath());
                    return;
                }
            }else if(root.getName().equals("node_modules")) {
                return;
            }
        } catch (NullPointerException e) {
            // A null parent or grandparent in the test above ends up here, and that folder is
            // skipped without being entered.
            e.printStackTrace();
            return;
        }

        // listFiles returns null when the folder cannot be read; it is then skipped.
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            parseDests(f, dests, baseAddTest);
        }
    }

    /**
     * Unlike the boolean overload, this one requires webapp or webroot to sit directly under main,
     * never collects test-classes, and enters node_modules.
     */
    public static void parseDests(File root, List<String> dests, List<String> excludes) {
        if (root == null || !root.exists()) {
            return;
        }

        if (root.isFile()) {
            return;
        }

        // Hidden folders and folders listed in excludes are skipped along with everything below
        // them.
        if (root.getName().startsWith(".") || excludes.contains(root.getAbsolutePath())) {
            return;
        }

        if (root.getName().equals("classes") && root.getParentFile().getName().equals("target")) {
            dests.add(root.getAbsolutePath());
            return;
        }

        //maven
        if ((root.getName().equals("webapp") || root.getName().equals("webroot")) && root.getParentFile().getName().equals("main")) {
            // skip copies inside build output
            if (root.getAbsolutePath().contains(separator + "target" + separator)) {
                return;
            }
            dests.add(root.getAbsolutePath());
            return;
        }
        // A templates folder is collected anywhere outside build output, and its contents are not
        // searched.
        if (root.getName().equals("templates")) {
            if (root.getAbsolutePath().contains(separator + "target" + separator)) {
                return;
            }
            dests.add(root.getAbsolutePath());
            return;
        }
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            parseDests(f, dests, excludes);
        }
    }

    /**
     * baseFile is the module folder, two levels above target/classes. Adding the separator keeps
     * /p/m from matching /p/m2. For example, /p/m/target/classes is a real war dest if
     * /p/m/src/main/webapp/WEB-INF/web.xml exists and that webapp was collected.
     */
    private static boolean isRealWarDest(File destFile, List<String> dests) {
        String baseFile = destFile.getParentFile().getParentFile().getAbsolutePath();
        for (String dest : dests) {
            if (dest.startsWith(baseFile + separator) && (dest.contains("webapp") || dest.contains("webroot")) && (
                new File(dest + separator + "WEB-INF" + separator + "web.xml").exists() ||
                new File(dest + separator + "META-INF" + separator + "autoconf" + separator + "web.xml.vm")
                    .exists() ||
                new File(dest + separator + "META-INF" + separator + "autoconfig" + separator + "web.xml.vm")
                    .exists()
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads Maven coordinates from a pom stream; the caller closes the stream. Depth 2 picks only
     * direct children of the root element, so dependency coordinates are ignored.
     */
    public static GAV getGAVInfo(InputStream pomFileIs) throws Exception {
        XmlPullParser parser = new MXParser();
        parser.setInput(pomFileIs, null);

        GAV parent = new GAV();
        GAV current = new GAV();
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG && "parent".equals(parser.getName())) {
                // The whole parent element is consumed here, and its groupId, artifactId and
                // version are taken at any depth until its end tag.
                while (parser.getEventType() != XmlPullParser.END_TAG || !"parent".equals(parser.getName())) {
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.START_TAG && "groupId".equals(parser.getName())) {
                        parent.setGroupId(getXmlContent(parser, "groupId"));
                    }

                    if (parser.getEventType() == XmlPullParser.START_TAG && "artifactId".equals(parser.getName())) {
                        parent.setArtifactId(getXmlContent(parser, "artifactId"));
                    }

                    if (parser.getEventType() == XmlPullParser.START_TAG && "version".equals(parser.getName())) {
                        parent.setVersion(getXmlContent(parser, "version"));
                    }
                }
            }

            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2 && "groupId"
                .equals(parser.getName())) {
                current.setGroupId(getXmlContent(parser, "groupId"));
            }

            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2 && "artifactId"
                .equals(parser.getName())) {
                current.setArtifactId(getXmlContent(parser, "artifactId"));
            }

            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2 && "version"
                .equals(parser.getName())) {
                current.setVersion(getXmlContent(parser, "version"));
            }

            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2 && "packaging"
                .equals(parser.getName())) {
                current.setPackaging(getXmlContent(parser, "packaging"));
            }

        }

        // groupId and version are inherited from the parent when the pom's own are empty. The
        // 1.0-SNAPSHOT default applies only on that fallback, so the pom's own "${x}" version is
        // kept as written.
        if (StringUtils.isEmpty(current.getGroupId())) {
            current.setGroupId(parent.getGroupId());
        }

        if (StringUtils.isEmpty(current.getVersion())) {
            current.setVersion(parent.getVersion());
            if (StringUtils.isEmpty(current.getVersion()) || current.getVersion().contains("$")) {
                current.setVersion("1.0-SNAPSHOT");
            }
        }

        // A packaging element with no text leaves null, which this turns back into "jar".
        if (StringUtils.isEmpty(current.getPackaging())) {
            current.setPackaging("jar");
        }

        return current;
    }

    /**
     * Called on a start tag, this returns the first text event, untrimmed. For
     * <version>1.0</version> it returns "1.0". For <version/> or <version></version> it reaches
     * the matching end tag first and returns null.
     */
    private static String getXmlContent(XmlPullParser xpp, String tag)
        throws XmlPullParserException, IOException {

        while (true) {
            if (xpp.getEventType() == XmlPullParser.END_TAG && tag.equals(xpp.getName())) {
                return null;
            }

            xpp.next();
            if (xpp.getEventType() == XmlPullParser.TEXT) {
                return xpp.getText();
            }
        }
    }

    /**
     * A mutable holder for Maven coordinates and packaging. version starts as "" and packaging as
     * "jar", and the public constructor leaves packaging at "jar". The private constructor lets
     * getGAVInfo fill the fields one by one.
     */
    public static class GAV {

        private String groupId;
        private String artifactId;
        private String version = "";
        private String packaging = "jar";

        private GAV() {

        }

        public GAV(String groupId, String artifactId, String version) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
        }

        public String getGroupId() {
            return this.groupId;
        }

        public String getArtifactId() {
            return this.artifactId;
        }

        public String getVersion() {
            return this.version;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setArtifactId(String artifactId) {
            this.artifactId = artifactId;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getPackaging() {
            return this.packaging;
        }

        public void setPackaging(String packaging) {
            this.packaging = packaging;
        }

    }
}
