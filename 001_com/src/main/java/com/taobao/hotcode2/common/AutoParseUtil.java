package com.taobao.hotcode2.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nanoxml.XMLElement;

/**
 * Builds a map from deploy names to local output dirs found under a project dir.
 */
public class AutoParseUtil {

    /**
     * This is shared by all parseMappings calls and never reset. Each duplicate key takes the
     * current value and then increments it, so the first duplicate of "x" becomes "x-1" and the
     * next "x-2".
     */
    private static int index = 1;

    public static void main(String[] args) throws IOException {

        String project = "/Users/someone/workspace/sample-project";
        Map<String, String> mappings = parseMappings(project);
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            System.out.println(entry.getKey() + "---->" + entry.getValue());
        }

    }

    /**
     * True once any key in this process needed a numeric suffix.
     */
    public static boolean hasDuplicateMapping() {
        return index > 1;
    }

    // base has the form "projectDir?extraDir&!excludedDir&..."
    public static Map<String, String> parseMappings(String base) {
        // For example, "/p?lib&!old" maps /p/lib directly by folder name and skips /p/old during
        // the scan.
        try {
            // Only the part before the first "?" and the part after it are used.
            String bases[] = base.split("\\?");
            String projectBase = bases[0];
            List<String> dests = new ArrayList<String>();
            List<String> directDests = new ArrayList<String>();
            List<String> excludes = new ArrayList<String>();
            if (bases.length > 1) {
                String external = bases[1];
                String[] externals = external.split("&");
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
            parseDests(new File(projectBase), dests, excludes);
            Map<String, String> mappings = new HashMap<String, String>();
            // Direct entries are mapped first, so they keep plain names and scanned dirs that
            // collide with them get suffixes.
            for (String dd : directDests) {
                String src = new File(dd).getName();
                if (mappings.containsKey(src)) {
                    mappings.put(src + "-" + (index++), dd);
                } else {
                    mappings.put(src, dd);
                }
            }
            for (String dest : dests) {
                File destFile = new File(dest);
                File pom = findProjectPom(destFile, projectBase);
                // Without a pom, the folder name is used as the key with no duplicate check, so a
                // later dir can overwrite an earlier one.
                if (pom == null || !pom.exists()) {
                    mappings.put(new File(dest).getName(), dest);
                    continue;
                }
                XMLElement rootElement;
                try (FileInputStream pomIn = new FileInputStream(pom)) {
                    rootElement = XmlUtil.toXmlElement(pomIn);
                }
                XMLElement artifactIdElement = XmlUtil.getChildByName(rootElement, "artifactId");
                XMLElement versionElement = XmlUtil.getChildByName(rootElement, "version");
                // Falls back to the parent's version. The pom must have an artifactId and a
                // version, either its own or the parent's.
                if (versionElement == null) {
                    XMLElement parentElement = XmlUtil.getChildByName(rootElement, "parent");
                    if (parentElement != null) {
                        versionElement = XmlUtil.getChildByName(parentElement, "version");
                    }
                }
                XMLElement packagingElement = XmlUtil.getChildByName(rootElement, "packaging");
                String packaging = packagingElement == null ? "jar" : packagingElement.getContent();
                String artifactId = artifactIdElement.getContent();
                String versionId = versionElement.getContent();
                // An unresolved placeholder such as "${revision}" is replaced by "1.0-SNAPSHOT".
                if (versionId == null || versionId.contains("$")) {
                    versionId = "1.0-SNAPSHOT";
                }
                // A war maps to WEB-INF/classes. Other packagings map to artifactId-version.jar,
                // for example "demo-2.1.jar".
                if (destFile.getName().endsWith("classes")
                    && destFile.getParentFile().getName().endsWith("target")) {
                    if ("war".equals(packaging)) {
                        String src = "WEB-INF" + File.separator + "classes";
                        if (mappings.containsKey(src)) {
                            mappings.put(src + "-" + (index++), dest);
                        } else {
                            mappings.put(src, dest);
                        }
                    } else if ("jar".equals(packaging)) {
                        // Jar keys get no suffix, so two modules with the same artifactId and
                        // version overwrite each other.
                        mappings.put(artifactId + "-" + versionId + "." + packaging, dest);
                    } else {
                        mappings.put(artifactId + "-" + versionId + ".jar", dest);
                    }
                } else if (dest.endsWith("webapp") || dest.endsWith("webroot")) {
                    // car packaging gets no webroot mapping.
                    if ("car".equals(packaging)) {
                        // car应用，不需要
                    } else {
                        if (mappings.containsKey("webroot")) {
                            mappings.put("webroot" + "-" + (index++), dest);
                        } else {
                            mappings.put("webroot", dest);
                        }
                    }
                } else {
                    String src = new File(dest).getName();
                    if (mappings.containsKey(src)) {
                        mappings.put(src + "-" + (index++), dest);
                    } else {
                        mappings.put(src, dest);
                    }
                }
            }
            return mappings;
        } catch (IOException e) {
            System.err.println("auto parseMappings workspace failed, " + base);
            e.printStackTrace(System.err);
            System.exit(-1);
        }
        return null;
    }

    /**
     * Walks up from dest and checks each parent dir for pom.xml. It stops when the parent path
     * string equals base, so base must be in the same absolute form.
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
                    return null;
                }
                dest = dest.getParentFile();
            }
        }
        return null;
    }

    /**
     * Collects target/classes dirs, webapp or webroot dirs under main, and every templates dir.
     * Hidden and excluded dirs are skipped, and the scan does not descend into a matched dir.
     */
    public static void parseDests(File root, List<String> dests, List<String> excludes) {

        if (root == null || !root.exists() || root.isFile()) {
            return;
        }

        if (root.getName().startsWith(".") || excludes.contains(root.getAbsolutePath())) {
            return;
        }
        if (root.getName().equals("classes") && root.getParentFile().getName().equals("target")) {
            dests.add(root.getAbsolutePath());
            return;
        } else if ( (root.getName().equals("webapp") || root.getName().equals("webroot"))
                    && root.getParentFile().getName().equals("main")) {
            // Matches "target" anywhere in the absolute path, not only as a whole folder name.
            if (root.getAbsolutePath().contains("target")) {
                return;
            }
            dests.add(root.getAbsolutePath());
            return;
        } else if (root.getName().equals("templates")) {
            if (root.getAbsolutePath().contains("target")) {
                return;
            }
            dests.add(root.getAbsolutePath());
            return;
        } else {
            File[] files = root.listFiles();
            for (File f : files) {
                parseDests(f, dests, excludes);
            }
        }
    }

}
