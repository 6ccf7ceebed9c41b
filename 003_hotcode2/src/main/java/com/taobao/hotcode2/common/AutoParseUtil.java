package com.taobao.hotcode2.common;

import com.taobao.hotcode2.third.party.lib.nanoxml.XMLElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the directories a project build produces or serves from: target/classes, src/main/webapp
 * or webroot, and any "templates" directory. It then gives each one a source name for a resource
 * mapping.
 */
public class AutoParseUtil {

    /**
     * This counter is shared by every call and is never reset. It starts at 1 and grows by one for
     * each name collision, so suffixes keep rising across scans in the same JVM.
     */
    private static int index = 1;

    public static void main(String args[]) throws IOException {
        String project = "/Users/someone/projects/demo-app";
        Map<String, String> mappings = parseMappings(project);
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            System.out.println(entry.getKey() + "----" + ">" + entry.getValue());
        }
    }

    /**
     * True once any scan in this JVM has had to suffix a colliding name.
     */
    public static boolean hasDuplicateMapping() {
        return index > 1 ? true : false;
    }

    /**
     * 自动扫描工程内部classes、webroot、templates
     * 
     * @param base project directory, optionally followed by "?" and "&amp;"-separated extra paths ("!" prefix excludes)
     * @return mapping from source name to directory
     */
    public static Map<String, String> parseMappings(String base) {
        try {
            // Example: "/p?web/extra&!lib" gives project base "/p", direct path "/p/web/extra" and
            // excluded path "/p/lib". Anything after a second "?" is ignored.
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
            // The walk stops at each excluded absolute path, so nothing below it is found.
            AutoParseUtil.parseDests(new File(projectBase), dests, excludes);
            Map<String, String> mappings = new HashMap<String, String>();
            // Direct paths are keyed by their last segment. A repeated name gets "-" and the
            // counter, e.g. a second "classes" becomes "classes-1".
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
                // is the key. An earlier entry with that key is replaced.
                if (pom == null || !pom.exists()) {
                    mappings.put(new File(dest).getName(), dest);
                    continue dest;
                }
                XMLElement rootElement = XmlUtil.toXmlElement(new FileInputStream(pom));
                XMLElement artifactIdElement = XmlUtil.getChildByName(rootElement, "artifactId");
                XMLElement versionElement = XmlUtil.getChildByName(rootElement, "version");
                // The version may be inherited from the <parent> element.
                if (versionElement == null) {
                    XMLElement parentElement = XmlUtil.getChildByName(rootElement, "parent");
                    if (parentElement != null) {
                        versionElement = XmlUtil.getChildByName(parentElement, "version");
                    }
                }
                XMLElement packagingElement = XmlUtil.getChildByName(rootElement, "packaging");
                // A missing <packaging> is treated as "jar", the Maven default.
                String packaging = packagingElement == null ? "jar" : packagingElement.getContent();

                String artifactId = artifactIdElement.getContent();
                String versionId = versionElement.getContent();
                // Versions with unresolved property references such as "${revision}" fall back to
                // 1.0-SNAPSHOT.
                if (versionId == null || versionId.contains("$")) {
                    versionId = "1.0-SNAPSHOT";
                }
                // For target/classes, war modules map to WEB-INF/classes, and every other
                // packaging maps to "<artifactId>-<version>.jar", e.g. "core-1.2.jar".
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
                // This uses endsWith, so any name ending in "webapp" or "webroot" matches here.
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
     * Checks for pom.xml in dest's parent and then in each ancestor, stopping after base's own
     * pom.xml. Base is compared as a string, so it has to match getParent() exactly, e.g. with no
     * trailing separator. Returns null if dest does not exist.
     */
    private static File findProjectPom(File dest, String base) {
        if (dest.exists()) {
            File pom = null;
            while (true) {
                pom = new File(dest.getParentFile(), "pom.xml");
                if (pom.exists()) {
                    return pom;
                }
                if (dest.getParent().equals(base)) {
                    break;
                } else {
                    dest = dest.getParentFile();
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first walk. A matching directory is recorded and not descended into. Hidden
     * directories and excluded paths are pruned. Results follow listFiles order, which has no
     * fixed order.
     */
    public static void parseDests(File root, List<String> dests, List<String> excludes) {
        if (root == null || !root.exists()) {
            return;
        }

        if (root.isFile()) {
            return;
        }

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
            if (root.getAbsolutePath().contains("target")) {
                return;
            }
            dests.add(root.getAbsolutePath());
            return;
        }
        if (root.getName().equals("templates")) {
            if (root.getAbsolutePath().contains("target")) {
                return;
            }
            dests.add(root.getAbsolutePath());
            return;
        }
        for (File f : root.listFiles()) {
            parseDests(f, dests, excludes);
        }
    }

}
