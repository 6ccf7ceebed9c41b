package com.taobao.hotcode2.util;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.impl.FileResource;
import com.taobao.hotcode2.res.impl.URLResource;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class ResourceUtils {

	public static byte[] urlToBytes(URL url) throws IOException {
		return IOUtils.toByteArray(url);
	}

	/**
	 * The extension is given without a dot, as FileUtils.listFiles expects.
	 */
	static final String[] JAR_EXTENSION = { "jar" };

	public static URL[] listJarsFromPluginPath(String pluginsBase,
			String pluginName) {
		try {
			File baseFile = new File(pluginsBase + File.separatorChar
					+ pluginName);
			Collection<File> jars = FileUtils.listFiles(baseFile, JAR_EXTENSION,
					false);
			List<URL> urls = new ArrayList<URL>(jars.size() + 1);
			// The plugin directory itself comes first, then its jars from that one level only; any
			// failure is logged and rethrown unchecked.
			urls.add(baseFile.toURI().toURL());
			for (File jar : jars) {
				urls.add(jar.toURI().toURL());
			}

			return urls.toArray(new URL[urls.size()]);
		} catch (Throwable e) {
			HotCodeSDKLogger
					.getLogger()
					.error("failed to list jars from plugins path " + pluginsBase + " for plugin "
							+ pluginName + " : " + e.getMessage(), e);
			
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static Properties loadProperties(URL url) {
		try {
			// Returns null on any failure after logging it; the stream is closed even when loading
			// fails.
			InputStream input = url.openStream();
			try {
				Properties properties = new Properties();
				properties.load(input);
				return properties;
			} finally {
				input.close();
			}
		} catch (Throwable e) {
			HotCodeSDKLogger.getLogger().error("failed to load properties for url " + url 
					+ " : " + e.getMessage(), e);
			return null;
		}
	}

	public static File[] listSubDirectories(File directory,
			final boolean skippDotPrefix) {
		// Relative directories always yield an empty array. File.listFiles returns null when the
		// path is not a directory or cannot be read.
		if (!directory.isAbsolute()) {
			return new File[0];
		}

		return directory.listFiles(new FilenameFilter() {
			// Accept
			@Override
			public boolean accept(File dir, String name) {
				// Dot-prefixed names are skipped only when skippDotPrefix is set.
				return new File(dir, name).isDirectory() && !(skippDotPrefix && name.startsWith("."));
			}
		});
	}

	public static File getFile(URL url) {
		return getFile(url, "URL");
	}

	/**
	 * Resolve the given resource URL to a <code>java.io.File</code>, i.e. to a
	 * file in the file system.
	 * 
	 * @param url
	 *            the URL of the resource
	 * @param type
	 *            a description of the resource, must not be null
	 * @return a corresponding File object
	 */
	public static File getFile(URL url, String type) {
		// type is used only for this null check.
		if (type == null) {
			throw new IllegalArgumentException(
					"Resource URL must not be null");
		}
		try {
			// The scheme-specific part comes back decoded, so file:/a%20b gives /a b.
			return new File(toURI(url).getSchemeSpecificPart());
		} catch (URISyntaxException e) {
			// Fallback for URLs that are not valid URIs (should hardly ever
			// happen).
			return new File(url.getFile());
		}
	}

	/**
	 * Determine whether the given URL points to a resource in the file system,
	 * that is, has protocol "file", "vfsfile" or "vfs".
	 * 
	 * @param url
	 *            the URL to check
	 * @return whether the URL has been identified as a file system URL
	 */
	public static boolean isFileURL(URL url) {
		String protocol = url.getProtocol();
		// A file URL is accepted without checking existence; vfsfile and vfs count only when the
		// resolved file exists.
		return "file".equals(protocol) || ("vfsfile".equals(protocol) && getFile(
				url).exists())
				|| ("vfs".equals(protocol) && getFile(url).exists());
	}

	public static boolean isJarURL(URL url) {
		String protocol = url.getProtocol();
		// code-source counts only when its path contains "!/".
		return ("jar".equals(protocol) || "zip".equals(protocol)
				|| "wsjar".equals(protocol) || ("code-source".equals(protocol) && url
				.getPath().indexOf(JAR_URL_SEPARATOR) != -1));
	}

	public static URL extractJarFileURL(URL url) {
		// For jar:file:/p/lib.jar!/a/B.class the file part is file:/p/lib.jar!/a/B.class, giving
		// file:/p/lib.jar. A URL without "!/" is returned unchanged.
		String file = url.getFile();
		int separatorIndex = file.indexOf(JAR_URL_SEPARATOR);
		if (separatorIndex != -1) {
			String jarFile = file.substring(0, separatorIndex);
			try {
				return new URL(jarFile);
			} catch (MalformedURLException e) {
				// Probably no protocol in original jar URL, like
				// "jar:C:/mypath/myjar.jar".
				// This usually indicates that the jar file resides in the file
				// system.
				if (!jarFile.startsWith("/")) {
					// A bare path such as C:/x.jar becomes file:/C:/x.jar.
					jarFile = "/" + jarFile;
				}
				try {
					return new URL(FILE_URL_PREFIX + jarFile);
				} catch (MalformedURLException me) {
					throw new RuntimeException(me);
				}
			}
		} else {
			return url;
		}
	}

	public static String extractJarEntryPath(URL url) {
		String file = url.getFile();
		int i = file.indexOf(JAR_URL_SEPARATOR);
		if (i != -1) {
			// jar:file:/p/lib.jar!/a/B.class gives a/B.class; null when there is no "!/".
			return file.substring(i + JAR_URL_SEPARATOR.length());
		}
		return null;
	}

	/**
	 * Create a URI instance for the given URL, replacing spaces with "%20" URI
	 * encoding first.
	 * 
	 * @param url
	 *            the URL to convert into a URI instance
	 * @return the URI instance
	 * @throws URISyntaxException
	 *             if the URL wasn't a valid URI
	 * @see java.net.URL#toURI()
	 */
	public static URI toURI(URL url) throws URISyntaxException {
		return toURI(url.toString());
	}

	/**
	 * Create a URI instance for the given location String, replacing spaces
	 * with "%20" URI encoding first.
	 * 
	 * @param location
	 *            the location String to convert into a URI instance
	 * @return the URI instance
	 * @throws URISyntaxException
	 *             if the location wasn't a valid URI
	 */
	public static URI toURI(String location) throws URISyntaxException {
		// Only spaces are encoded; any other character illegal in a URI still raises
		// URISyntaxException.
		return new URI(replace(location, " ", "%20"));
	}

	/**
	 * Replace the given string with a new string. Returns null if original is
	 * null.
	 * 
	 * @param inString
	 * @param oldPattern
	 * @param newPattern
	 * @return
	 */
	private static String replace(String inString, String oldPattern,
			String newPattern) {
		if (null == inString) {
			return null;
		}

		if (null == oldPattern || null == newPattern) {
			return inString;
		}

		StringBuilder buffer = new StringBuilder();

		int i = 0;
		int j = inString.indexOf(oldPattern);
		final int k = oldPattern.length();

		// Matches are replaced left to right without overlap, e.g. "a b c" becomes "a%20b%20c".
		while (j >= 0) {
			// Appends everything up until the next match
			buffer.append(inString.substring(i, j));

			// Append the replacement
			buffer.append(newPattern);

			// Resume search
			i = j + k;
			j = inString.indexOf(oldPattern, i);
		}

		// Add the rest
		buffer.append(inString.substring(i));

		// return the resulting string
		return buffer.toString();
	}

	private static final String FILE_URL_PREFIX = "file:";

	private static final String URL_PROTOCOL_FILE = "file";

	private static final String URL_PROTOCOL_VFSFILE = "vfsfile";

	private static final String URL_PROTOCOL_VFS = "vfs";

	private static final String URL_PROTOCOL_JAR = "jar";

	private static final String URL_PROTOCOL_ZIP = "zip";

	private static final String URL_PROTOCOL_WSJAR = "wsjar";

	private static final String URL_PROTOCOL_CODE_SOURCE = "code-source";

	private static final String JAR_URL_SEPARATOR = "!/";

	public static Resource asResource(URL url) {
		if (url == null) {
			return null;
		}
		// File-system URLs become FileResource and all others URLResource.
		if (isFileURL(url)) {
			return new FileResource(url);
		} else {
			return new URLResource(url);
		}
	}

	public static Resource[] asResources(URL[] urls) {
		if (urls == null) {
			return null;
		}

		Resource[] resources = new Resource[urls.length];
		for (int i = 0; i < urls.length; i++) {
			// Null elements stay null in the result.
			resources[i] = ResourceUtils.asResource(urls[i]);
		}

		return resources;
	}
}
