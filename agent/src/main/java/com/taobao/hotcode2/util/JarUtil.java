/*
 * Finds the jar files behind resource URLs and reads or unpacks their entries. The
 * getJarAbsolutePath methods look resources up through a class loader. resolveJarAbsolutePath then
 * turns a jar: or file: URL into the absolute path of an existing file, and decodePath undoes URL
 * escapes. filter walks a JarFile's entries through a FilterMode and a filter set, and extract
 * uses it to write the accepted entries under a target directory after a containment check.
 * getFileInputStream opens a stream for a URL that names exactly one file entry.
 */
package com.taobao.hotcode2.util;

import com.google.common.collect.Lists;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * jar工具类
 * 
 * 
 */
public abstract class JarUtil {

    /**
     * 根据过滤器列表，执行JarEntry过滤
     * 
     * @param jarFile
     *            jar文件地址
     * @param filters
     *            过滤器列表
     * @return 过滤后JarEntry列表，无匹配JarEntry返回空集合
     */
    public static List<JarEntry> filter(JarFile jarFile, final FilterMode mode, final JarEntryFilter... filters) {

        // Fetch entries
        Enumeration<JarEntry> jarEntries = jarFile.entries();
        // Entries keep the jar's enumeration order. The list is wrapped unmodifiable before
        // return, so callers get a read-only list, which is empty when nothing matches.
        List<JarEntry> jarEntriesList = Lists.newLinkedList();

        while (jarEntries.hasMoreElements()) {
            // Handle jar entry
            JarEntry jarEntry = jarEntries.nextElement();

            // Apply available filter(s)
            if (mode.accept(jarEntry, filters)) {
                jarEntriesList.add(jarEntry);
            }
        }

        // 锁定返回结果
        return Collections.unmodifiableList(jarEntriesList);

    }

    /**
     * 根据过滤器，执行JarEntry过滤
     * 
     * @param jarFile
     *            jar文件地址
     * @param filter
     *            过滤器
     * @return 过滤后JarEntry列表，无匹配JarEntry返回空集合
     */
    public static List<JarEntry> filter(JarFile jarFile, final JarEntryFilter filter) {
        // Wraps the single filter in a one-element varargs array and applies AND mode.
        return filter(jarFile, FilterMode.AND, filter);
    }

    /**
     * 根据资源文件路径获取对应的jar文件绝对路径
     * 
     * @param resourcePathInJar
     *            资源文件路径
     * @return 路径不存在或者不在jar包中返回null，找到返回该路径，可能多个jar包中同时存在, 返回第一个
     */
    public static String getJarAbsolutePath(ClassLoader loader, String resourcePathInJar) {
        // Only the first resource the loader finds is used, so when several jars hold the path,
        // the others are ignored. A missing resource gives null without touching the filesystem.
        URL resourceURL = ClassLoaderResourceUtil.getResource(loader, resourcePathInJar);
        return resourceURL == null ? null : resolveJarAbsolutePath(resourceURL);
    }

    /**
     * 获取jar包中资源文件的绝对路径
     */
    public static String getJarAbsolutePath(String resourcePathInJar) {
        return getJarAbsolutePath(ClassLoaderResourceUtil.currentClassLoader(), resourcePathInJar);
    }

    /**
     * 通过jar路径获取JarFile
     * 
     * @param jarFileURL
     *            jar路径
     * @throws IOException
     */
    public static JarFile toJarFile(URL jarFileURL) throws IOException {
        JarFile jarFile = null;
        // Formulate path
        String jarAbsolutePath = resolveJarAbsolutePath(jarFileURL);
        // null covers both an unsupported protocol and a jar path that does not exist on disk; the
        // caller gets null instead of an exception.
        if (jarAbsolutePath == null) {
            return null;
        }

        // Assign instance
        jarFile = new JarFile(jarAbsolutePath);

        // The returned JarFile is open, and the caller must close it.
        return jarFile;
    }

    /**
     * 获取相对路径 <br />
     * 比如：jar:file:/path/to/lib.jar!/com/example/ 返回com/example/
     * 
     * @param jarFileURL
     * @return
     * @throws IllegalArgumentException
     */
    public static String getRelativePath(URL jarFileURL) throws NullPointerException, IllegalArgumentException {
        // getProtocol is called first, so a null URL raises NullPointerException, as the throws
        // clause declares.
        String protocol = jarFileURL.getProtocol();
        if (!"jar".equals(protocol) && !"file".equals(protocol)) {
            String message = String.format("jarFileURL参数协议[%s]不支持，仅支持jar或者file协议", protocol);
            throw new IllegalArgumentException(message);
        }

        String form = jarFileURL.toExternalForm();
        // Everything after the first "!/" is the in-jar path. A file: URL without that separator
        // yields an empty string here.
        String relativePath = StringUtils.substringAfter(form, "!/");

        // The result can still be null for a supported protocol when decoding fails.
        return decodePath(relativePath);
    }

    /**
     * 根据资源文件路径获取对应的jar文件绝对路径,包含所有出现过的jar包
     * 
     * @param resourcePathInJar
     *            资源文件路径
     * @return 路径不存在或者不在jar包中返回空列表，找到返回该路径列表，可能多个jar包中存在, 返回所有的jar包带路径
     * @throws IOException
     */
    public static List<String> getJarAbsolutePathsList(String resourcePathInJar) throws IOException {
        return getJarAbsolutePathsList(ClassLoaderResourceUtil.currentClassLoader(), resourcePathInJar);
    }

    /**
     * 根据资源文件路径获取对应的jar文件绝对路径,包含所有出现过的jar包
     * 
     * @param resourcePathInJar
     *            资源文件路径
     * @return 路径不存在或者不在jar包中返回空列表，找到返回该路径列表，可能多个jar包中存在, 返回所有的jar包带路径
     * @throws IOException
     */
    public static List<String> getJarAbsolutePathsList(ClassLoader loader, String resourcePathInJar) throws IOException {
        // Parse available URLs
        List<URL> resourcesList = ClassLoaderResourceUtil.getResourcesList(loader, resourcePathInJar);
        List<String> jarRealPathsList = Lists.newArrayListWithCapacity(resourcesList.size());

        for (URL resource : resourcesList) {
            // Each URL is resolved on its own. Unsupported protocols and missing files give null
            // and are dropped by the blank check, so the result may be shorter than the URL list.
            String jarRealPath = resolveJarAbsolutePath(resource);
            if (StringUtils.isNotBlank(jarRealPath)) {
                jarRealPathsList.add(jarRealPath);
            }
        }

        // Locked
        return Collections.unmodifiableList(jarRealPathsList);
    }

    /**
     * 根据jar中的实体路径URL，获取jar文件所在的绝对路径
     * 
     * @param jarEntryURL
     *            形如 jar:file:/path/to/lib.jar!/org/example/params 文件路径
     * @return 返回其所在绝对路径，协议不支持或文件不存在返回null
     */
    public static String resolveJarAbsolutePath(URL jarEntryURL) {

        // 仅支持jar或file协议
        String protocol = jarEntryURL.getProtocol();
        // Other protocols, such as http, give null rather than an exception, unlike
        // getRelativePath.
        if (!"jar".equals(protocol) && !"file".equals(protocol)) {
            return null;
        }

        String jarEntryURLPath = jarEntryURL.toExternalForm();
        // The cut runs from just after the first ":/" to the first ".jar" after it. For example,
        // jar:file:/path/to/lib.jar!/org/x yields path/to/lib, so the leading slash and extension
        // are put back to give /path/to/lib.jar. A file:/path/to/lib.jar URL resolves the same
        // way.
        String jarPath = "/" + StringUtils.substringBetween(jarEntryURLPath, ":/", ".jar") + ".jar";

        // Decoding comes after the cut, so escapes in directory names, such as %20 for a space,
        // are real characters before the existence check.
        jarPath = decodePath(jarPath);

        File jarFile = new File(jarPath);
        return jarFile.exists() ? jarFile.getAbsolutePath() : null;
    }

    /**
     * 解码路径
     * 
     * @param path
     * @return 解码后路径，null表示解码失败
     */
    private static String decodePath(String path) {
        String resolvedPath = null;

        // Decode
        try {
            // A URL path keeps '+' as it is, which URLDecoder would turn into a space, so it is
            // escaped first; a malformed % escape throws and leaves the result null.
            resolvedPath = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            // Ignore, return null
        }

        // 返回解码后路径
        return resolvedPath;
    }

    /***
     * 迭代展开jar包，根据jar包绝对路径和解压目录路径
     * 
     * @param jarSourceFile
     *            jar包绝对路径
     * @param targetDirectory
     *            解压目录路径
     * @throws IOException
     */
    public static void extract(File jarSourceFile, File targetDirectory) throws IOException {
        // No filters are passed, so which entries get written depends on how AND mode treats an
        // empty filter set.
        extract(jarSourceFile, targetDirectory, FilterMode.AND);
    }

    /**
     * 迭代展开jar包，根据jar包绝对路径和解压目录路径
     * 
     * @param jarSourceFile
     *            jar包绝对路径
     * @param targetDirectory
     *            解压目录路径
     * @param filters
     *            过滤器列表
     * @throws IOException
     */
    public static void extract(File jarSourceFile, File targetDirectory, final FilterMode mode,
            final JarEntryFilter... filters) throws IOException {

        // Create the JAR file
        JarFile jarFile = new JarFile(jarSourceFile);
        // The finally block closes the JarFile even when a copy fails or an entry escapes the
        // target directory.
        try {
            // Filter
            List<JarEntry> jarEntriesList = filter(jarFile, mode, filters);

            // Iterate the available entries and write to disk
            for (JarEntry jarEntry : jarEntriesList) {
                // Determine file location
                String jarEntryName = jarEntry.getName();
                File targetFile = new File(targetDirectory, jarEntryName);
                // Entry names may contain .. segments. The containment check rejects such an entry
                // before anything is written for it, and the IOException ends the whole
                // extraction, leaving files written earlier in place.
                if (!isWithinDirectory(targetDirectory, targetFile)) {
                    throw new IOException(String.format("jar实体[%s]不在解压目录中", jarEntryName));
                }
                // Evaluate directory
                if (jarEntry.isDirectory()) {
                    targetFile.mkdirs();
                } else {
                    // Create a file output stream
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        // Open
                        inputStream = jarFile.getInputStream(jarEntry);
                        // Copy
                        if (inputStream != null) {
                            // Create parent directory
                            File parentFile = targetFile.getParentFile();
                            // Parents are created on demand because a file entry may come before
                            // its directory entry, or have none at all.
                            if (!parentFile.exists()) {
                                parentFile.mkdirs();
                            }
                            // Create output stream
                            outputStream = new FileOutputStream(targetFile);
                            // Copy
                            IOUtils.copy(inputStream, outputStream);
                        }
                    } finally {
                        // Output closes before input. Both closes are quiet, so a close error
                        // cannot hide an exception from the copy.
                        IOUtils.closeQuietly(outputStream);
                        IOUtils.closeQuietly(inputStream);
                    }
                }

            }
        } finally {
            jarFile.close();
        }
    }

    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling that shares the prefix from counting as inside.
        // With base /tmp/out, /tmp/outside/a fails while /tmp/out/a passes, and the base itself
        // also counts as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * 
     * 获取jar资源文件流， 仅支持jar:[协议][;后缀]！/[路径]的url格式。
     * 
     * @param jarEntryResourceURL
     *            资源URL
     * @return 返回资源文件的inputStream对象
     * @throws IOException
     *             获取文件的InputStream时出错，IO错误
     * @throws IllegalArgumentException
     *             获取单个文件资源时，URL参数错误
     */
    public static InputStream getFileInputStream(URL jarEntryResourceURL) throws IOException, NullPointerException,
            IllegalArgumentException {

        InputStream inputStream = null;

        // 获取jarFile
        JarFile jarFile = toJarFile(jarEntryResourceURL);
        // toJarFile returns null for a protocol other than jar or file, or for a missing jar; both
        // are reported as an unsupported protocol.
        if (jarFile == null) {
            String message = String.format("仅支持\"jar\"协议，jarResourceURL参数协议[%s]不支持！",
                    jarEntryResourceURL.getProtocol());
            throw new IllegalArgumentException(message);
        }

        // 休整urlSet中的文件和目录资源
        JarEntryScanner jarEntryScanner = JarEntryScanner.getSingleton();
        Set<JarEntry> jarEntriesSet = jarEntryScanner.scan(jarEntryResourceURL, false);
        int size = jarEntriesSet.size();
        // 如果只存在一个
        if (size == 1) {
            JarEntry jarEntry = jarEntriesSet.iterator().next();
            if (!jarEntry.isDirectory()) {
                // The JarFile is left open because the returned stream reads from it; closing the
                // JarFile would close the stream too.
                inputStream = jarFile.getInputStream(jarEntry);
                return inputStream;
            }
        }

        // Every other case closes the jar and throws: no entry, several entries, or a single
        // directory.
        jarFile.close();
        String message = String.format("jarResourceURL[%s]指定实体不是文件！", jarEntryResourceURL.toString());
        throw new IllegalArgumentException(message);
    }

    /**
     * 迭代JarEntry过滤器
     */
    public static interface JarEntryFilter extends Filter<JarEntry> {
        /**
         * Narrows the generic Filter to JarEntry, so filters can be passed as JarEntryFilter
         * varargs.
         */
        public boolean accept(JarEntry jarEntry);
    }
}
