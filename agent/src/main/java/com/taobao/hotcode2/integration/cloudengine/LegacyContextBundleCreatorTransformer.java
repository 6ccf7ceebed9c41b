/*
 * Patches a bundle creator so the synthetic library bundle exports the agent's norbetro plugin
 * packages and skips one ibatis jar when collecting jars. The code injected into addExportPackages
 * calls back into the static getPluginPackages. That method scans every jar under each plugin path
 * and caches the resulting names in a volatile field, and later calls return the cached array.
 */
package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;

/**
 * 给ce-kernel-synthetic-library的jar包生成ExportPackage中，添加插件包的目录
 */
public class LegacyContextBundleCreatorTransformer extends JavassistBytecodeTransformer {

    /**
     * Stays null until a scan succeeds; a failed scan leaves it null, so the next call scans
     * again. Two threads can both scan before either one publishes, and the last write wins.
     */
    private static volatile String[] packages = null;

    /**
     * The injected code calls getPluginPackages from inside the patched class, so that class's
     * loader must be able to see this one. A scan exception is thrown out of addExportPackages
     * after the method's own work has finished.
     */
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass clazz) throws Throwable {
        //使用该类获取插件包的目录
        classPool.importPackage("com.taobao.hotcode2.integration.cloudengine");

        //在addExportPackages方法最后插入代码
        CtMethod ctMethod = clazz.getDeclaredMethod("addExportPackages");
        // Applies only to the two synthetic library bundle names; every norbetro package found is
        // exported and the ibatis xml builder package imported.
        ctMethod.insertAfter("{ "
                + " if ($1.getBundleSymbolicName().getSymbolicName().equals(\"ce-kernel-synthetic-library\") || $1.getBundleSymbolicName().getSymbolicName().equals(\"com.alipay.cloudengine.kernel.synthetic.library\")) {"
                + "String[] pkgs = LegacyContextBundleCreatorTransformer.getPluginPackages();"
                + "for(int i = 0; i < pkgs.length; i++) $1.getExportPackage().addExportedPackage(pkgs[i]);"
                + "$1.getImportPackage().addImportedPackage(\"com.ibatis.sqlmap.engine.builder.xml\");"
                + "}"
                + "}");

        //在addAllJars方法开头插入代码
        ctMethod = clazz.getDeclaredMethod("addAllJars");
        ctMethod.insertBefore("{"
                + "if(!$1.isDirectory() && $1.getName().endsWith(\"ibatis-sqlmap-2.3.4.726.jar\")){"
                + "return;"
                + "}"
                + "}");
    }

    /**
     * 获取plugins底下，所有的jar包里，以norbetro开头的package
     */
    public static String[] getPluginPackages() throws Exception {
        if (packages != null) {
            return packages;
        }

        List<String> tempPackages = new ArrayList<String>();
        // The plugin manager is reached by reflection through the current thread's context class
        // loader. That loader must see the class, or a ClassNotFoundException propagates to the
        // caller.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Class<?> pluginManagerClass = cl.loadClass("com.taobao.hotcode2.plugin.PluginManager");
        Method method = pluginManagerClass.getDeclaredMethod("getPluginPaths");

        //循环所有的plugin path
        List<String> pluginPaths = (List<String>) method.invoke(pluginManagerClass);
        for (String pluginPath : pluginPaths) {
            File file = new File(pluginPath);
            // A missing or non-directory path aborts the whole scan with a RuntimeException, and
            // nothing is cached.
            if (!file.exists() || !file.isDirectory()) {
                throw new RuntimeException("Wrong plugin path");
            }

            //1.找到所有的插件包
            Collection<File> jarFiles = FileUtils.listFiles(file, new String[]{"jar"}, true);
            // Recursive listing visits every subdirectory. Only files with the jar extension are
            // opened.
            for (File jarFile : jarFiles) {
                ZipFile zipFile = new ZipFile(jarFile);
                try {
                    Enumeration<?> enumeration = zipFile.entries();
                    //2.将package添加到list中
                    while (enumeration.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) enumeration.nextElement();
                        // Entry names become dotted, e.g. "norbetro/plugin/" becomes "norbetro.plugin".
                        // Class and file entries keep their suffix, and duplicates across jars are kept.
                        String pkg = entry.getName().replace("/", ".").replace("\\", ".");
                        // For example, "/norbetro/x/" becomes ".norbetro.x." and is trimmed to
                        // "norbetro.x". A lone "/" becomes ".", which the next step strips to an
                        // empty string that the norbetro check then drops.
                        if (pkg.startsWith(".") && pkg.length() > 1) {
                            pkg = pkg.substring(1);
                        }
                        if (pkg.endsWith(".")) {
                            pkg = pkg.substring(0, pkg.length() - 1);
                        }
                        //只记录以norbetro开头的
                        if (!pkg.startsWith("norbetro")) {
                            continue;
                        }
                        tempPackages.add(pkg);
                    }
                } finally {
                    // Closing in finally releases the file even when reading the entries fails and
                    // the exception leaves the method.
                    zipFile.close();
                }
            }
        }

        //3.把list里的package放到string数组中，并返回
        // Filled before it is published, so a concurrent caller never sees empty slots.
        String[] result = new String[tempPackages.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tempPackages.get(i);
        }
        packages = result;
        return result;
    }
}
