/*
 * Runs antx-style auto-configuration over a project's compiled-class directories and its webroot,
 * then watches them for file changes. doAutoConfig sorts the given paths into one webroot and any
 * target/classes directories, finds antx.properties through getAntxProperties, runs configTarget
 * and configWebroot, and on its first run only starts JNotify watches whose AutoConfigFileListener
 * calls those two methods again. Each configuration run builds a non-interactive
 * HotCode2ConfigRuntimeImpl, switches the thread's context class loader and installs a
 * HotCode2Local callback that records generated template paths through AutoConfigUtil, and
 * restores both in a finally block. The static bases set and inited flag are shared by every call.
 */
package com.taobao.hotcode2.antx;

import com.taobao.hotcode2.antx.config.ConfigRuntimeImpl;
import com.taobao.hotcode2.antx.config.HotCode2ConfigRuntimeImpl;
import com.taobao.hotcode2.antx.config.HotCode2Local;
import com.taobao.hotcode2.antx.config.descriptor.ConfigDescriptor;
import com.taobao.hotcode2.antx.config.descriptor.ConfigGenerate;
import com.taobao.hotcode2.antx.config.generator.HotCode2ConfigGeneratorCallback;
import com.taobao.hotcode2.antx.util.CharsetUtil;
import com.taobao.hotcode2.logging.Level;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.plugin.AutoConfigUtil;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.ArrayUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.logging.impl.LogOutputStream;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;

/**
 * 自动化配置
 *
 */
public class AutoConfigExecution {
	/**
	 * Stays null until addBaseDir is first called; doAutoConfig reports true only when it holds at
	 * least one entry.
	 */
	private static Set<String> bases = null;

	/**
	 * Set once, at the end of the first doAutoConfig call; after that addBaseDir ignores its
	 * input, the log tag switches from -0 to -1 and no further watches are started.
	 */
	private static AtomicBoolean inited = new AtomicBoolean(false);

	private static final Logger logger = LoggerFactory.getLogger(AutoConfigExecution.class);

	/**
	 * Shared by every runtime built here, so runtime output goes to the logger at INFO and errors
	 * at ERROR.
	 */
	private static OutputStream out = new LogOutputStream(Level.INFO);
	private static OutputStream err = new LogOutputStream(Level.ERROR);

	/**
	 * Only takes effect before the first doAutoConfig completes; a repeated path collapses into
	 * one entry of the set.
	 */
	public static void addBaseDir(String baseDir) {
		if (!inited.get()) {
			if (bases == null) {
				bases = new HashSet<String>();
			}
			bases.add(baseDir);
		}
	}

	public static Set<String> getConfigBases() {
		return bases;
	}
	
	/**
	 * Lookup order is the antx.properties system property, then webBase, then projectBase, then
	 * the user home directory; the property is returned without checking that its file exists, and
	 * null means none was found.
	 */
	public static String getAntxProperties(String projectBase, String webBase){
		String v = System.getProperty("antx.properties");
		String def = System.getProperty("user.home")+File.separator+"antx.properties";
		if(v!=null){
			return v;
		}
		if(webBase!=null&&new File(webBase+File.separator+"antx.properties").exists()){
			return webBase+File.separator+"antx.properties";
		}
		if(projectBase!=null && new File(projectBase+File.separator+"antx.properties").exists()){
			return projectBase+File.separator+"antx.properties";
		}
		
		if(new File(def).exists()){
			return def;
		}
		return null;
	}

	/**
	 * Example: src {"/p/web/src/main/webapp", "/p/core/target/classes"} gives webroot
	 * "/p/web/src/main/webapp", klass {"/p/core/target/classes"} and webBase "/p/web"; paths
	 * matching neither pattern are ignored, and when several look like a webroot the last one
	 * wins. The result depends only on bases, not on whether configuration ran.
	 */
	public static boolean doAutoConfig(String[] src, String[] dest, String projectBase) {
		String webroot = null;

		// 解析webroot和target
		String WEBROOT = "src" + File.separator + "webroot";
		String WEBAPP = "src" + File.separator + "main" + File.separator + "webapp";
		List<String> klass = new ArrayList<String>(src.length);
		for (int i = 0; i < src.length; i++) {
			// Forward slashes become the platform separator so the separator-based checks below
			// also match Windows paths.
			String path = src[i].replace("/", File.separator).trim();

			if (path.contains(WEBROOT) || path.contains(WEBAPP)) {
				webroot = path;
			} else if (path.contains("target" + File.separator + "classes")) {
				klass.add(path);
			}
		}

		String[] klassArray = klass.toArray(new String[klass.size()]);

		String webBase = null;
		try {
			if (webroot != null) {
				// Cuts the webroot at "/src/main", e.g. "/p/web/src/main/webapp" becomes "/p/web";
				// when that segment is absent indexOf returns -1, substring throws and the catch
				// cuts after "/bundle/war/" instead.
				webBase = webroot.substring(0, webroot.indexOf(File.separator + "src" + File.separator + "main"));
			}
		} catch (StringIndexOutOfBoundsException e) {
			webBase = webroot.substring(0, webroot.indexOf("/bundle/war/") + "/bundle/war/".length());
		}

		// With no antx.properties nothing is configured and no watch is started, yet inited is
		// still set below, so later calls never start watches either.
		String antx = getAntxProperties(projectBase, webBase);

		if (antx != null) {
			if (!inited.get()) {
				logger.info("[NorbeTro-0] start to auto config for: " + ArrayUtils.toString(src));
			} else {
				logger.info("[NorbeTro-1] start to auto config for: " + ArrayUtils.toString(src));
			}

			// 还需要对target/classes进行auto config
			// 如果有antx.properties，那么就对target/classes进行autoconfig
			configTarget(klassArray, antx);

			if (webroot != null) {
				// 对webroot进行auto config
				configWebroot(webroot, antx, webBase);
			}

			if (!inited.get()) {
				logger.info("[NorbeTro-0] end to auto config.");
				// Watches are started only on the first call and only when antx.properties was
				// found.
				startWatchAutoconfig(webroot, klassArray, webBase, projectBase);
			} else {
				logger.info("[NorbeTro-1] end to auto config.");
			}
		} else {
			String antxNotFound = "[NorbeTro] antx.properites not found, ignore auto config. \nYou can use -Dantx.properties=/your/path/antx.properties.";
			logger.info(antxNotFound);
			System.out.println(antxNotFound);
		}

		// compareAndSet makes the flag flip just once, regardless of which branch ran above.
		inited.compareAndSet(false, true);
		return (bases != null && bases.size() > 0);
	}

	/**
	 * The callback runs for each config descriptor the runtime adds and records every template
	 * path, so AutoConfigFileListener later recognises edits to those files; the first exception
	 * is printed and skips the remaining generates of that descriptor.
	 */
	public static void configTarget(final String[] classes, final String antx) {
		logger.info("[NorbeTro] start to config target: " + ArrayUtils.toString(classes));

		final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
		ConfigRuntimeImpl runtime = new HotCode2ConfigRuntimeImpl(System.in, out, err, null);
		runtime.setUserPropertiesFile(antx, CharsetUtil.detectedSystemCharset());
		runtime.setDests(classes);
		runtime.setInteractiveMode("off");

		try {
			// The runtime starts with ConfigRuntimeImpl's own loader as context loader; the
			// finally block restores the caller's loader and clears the callback even when start
			// throws.
			Thread.currentThread().setContextClassLoader(ConfigRuntimeImpl.class.getClassLoader());

			HotCode2Local.setCallback(new HotCode2ConfigGeneratorCallback() {
				@Override
				public void configDescriptorAdded(ConfigDescriptor cd) {
					ConfigGenerate[] cgs = cd.getGenerates();

					String template = null;
					try {
						for (ConfigGenerate cg : cgs) {
							template = cg.getTemplate();
							String base = cg.getConfigDescriptor().getBaseFile().getAbsolutePath();
							// An absolute template is appended to the base as is; a relative one
							// gets a separator, so both forms yield the same kind of recorded
							// path.
							if (template.startsWith(File.separator)) {
								// 绝对路径
								AutoConfigUtil.insideAutoconfig(base, template);
								AutoConfigUtil.setRecordedFile(base + template);
							} else {
								AutoConfigUtil.insideAutoconfig(base, File.separator + template);
								AutoConfigUtil.setRecordedFile(base + File.separator + template);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});

			runtime.start();
		} finally {
			HotCode2Local.clearCallback();
			Thread.currentThread().setContextClassLoader(tccl);
		}
	}

	/**
	 * 
	 * @param webroot
	 * @param antx
	 * @param webBase : 
	 * a. webroot的/bundle/war
	 * b. webroot的上一级(或上_级_级)
	 */
	public static void configWebroot(final String webroot, final String antx, final String webBase) {
		logger.info("[NorbeTro] start to config webroot: " + webroot);

		// 目标目录.norbetro/autoconfig下
		String output = null;
		// Output is mirrored under ~/.norbetro/autoconfig. On Windows the drive colon is stripped,
		// so for example C:\app\webroot maps to ~/.norbetro/autoconfig/C\app\webroot.
		if (webroot.startsWith(File.separator)) {
			// unix/linux/...
			output = System.getProperty("user.home") + File.separator + ".norbetro"
					+ File.separator + "autoconfig" + webroot;
		} else {
			// windows
			output = System.getProperty("user.home") + File.separator + ".norbetro"
					+ File.separator + "autoconfig" + File.separator + webroot.replace(":", "");
		}
		// Unlike configTarget, this run writes into the mirrored output directory rather than in
		// place.
		ConfigRuntimeImpl runtime = new HotCode2ConfigRuntimeImpl(System.in, out, err, null);
		runtime.setDests(new String[] { webroot });
		runtime.setUserPropertiesFile(antx, CharsetUtil.detectedSystemCharset());
		runtime.setOutputs(new String[] { output });
		runtime.setInteractiveMode("off");

		final ClassLoader tccl = Thread.currentThread().getContextClassLoader();

		//TOP 需要从webapp的WEB-INF/classes下复制文件到webBase/target/classes,动态变化
		final List<File> copiedFiles = new ArrayList<File>();
		try {
			// When WEB-INF/classes does not exist yet, the whole directory is queued for deletion
			// and individual copies are not tracked; otherwise each copied file is queued instead,
			// so cleanup removes what this run put into the webroot.
			final AtomicBoolean addCoppiedFile = new AtomicBoolean(true);
			File webInfClassesFile = new File(webroot, "WEB-INF" + File.separator + "classes");
			if (!webInfClassesFile.exists()) {
				copiedFiles.add(webInfClassesFile);
				addCoppiedFile.set(false);
			}

			Thread.currentThread().setContextClassLoader(ConfigRuntimeImpl.class.getClassLoader());

			HotCode2Local.setCallback(new HotCode2ConfigGeneratorCallback() {
				@Override
				public void configDescriptorAdded(ConfigDescriptor cd) {
					ConfigGenerate[] cgs = cd.getGenerates();
					String template = null;
					try {
						for (ConfigGenerate cg : cgs) {
							template = cg.getTemplate();
							cg.getDestfile();
							String base = cg.getConfigDescriptor().getBaseFile().getAbsolutePath();

							// Example: base "/p/web/src/main/webapp" and template
							// "WEB-INF/classes/a.xml.vm" give base "/p/web/target/classes" and
							// template "a.xml.vm"; the recorded file is
							// "/p/web/target/classes/a.xml.vm", and
							// webBase/target/classes/a.xml.vm is copied into
							// webroot/WEB-INF/classes/a.xml.vm. The match uses a literal forward
							// slash.
							if (template.contains("WEB-INF/classes")) {
								// 用户在autoconf.xml中配置的
								// SRC_WEBROOT/WEB-INF/classes/xxx --> target/classes/xxx，文件是统一的
								base = base.substring(0, base.indexOf(File.separator + "src" + File.separator + "main"
										+ File.separator))
										+ File.separator
										+ "target"
										+ File.separator + "classes";
								// The +1 drops the slash that follows "WEB-INF/classes".
								template = template.substring(template.indexOf("WEB-INF/classes") + "WEB-INF/classes".length() + 1);

								AutoConfigUtil.insideAutoconfig(base, File.separator + template);
								AutoConfigUtil.setRecordedFile(base + File.separator + template);

								// 复制文件，去掉WEB-INF部分
								File src = new File(webBase, "target" + File.separator + "classes" + File.separator + template);
								if (!src.exists()) {
									logger.info("src: " + src + "not exists");
								} else {
									File dest = new File(webroot, "WEB-INF" + File.separator + "classes" + File.separator + template);
									if (!dest.getParentFile().exists()) {
										dest.getParentFile().mkdir();
									}

									FileUtils.copyFile(src, dest);
									if (addCoppiedFile.get()) {
										copiedFiles.add(dest);
									}
									logger.info("move autoconfig template file: " + src + " to " + dest);
								}
							} else {

								// 一般webroot下的文件，template，xx.conf.vm
								AutoConfigUtil.setRecordedFile(template.startsWith(File.separator) ? base + template
										: base + File.separator + template);
							}
						}
					} catch (Exception e) {
						logger.error(e);
					}
				}
			});

			runtime.start();
		} finally {
			try {
				// 还需要把webroot的WEB-INF/classes再复制到的target/classes下
				File tmp = new File(output, "WEB-INF" + File.separator + "classes");
				File to = new File(webBase, "target" + File.separator + "classes");
				if (tmp.exists() && tmp.isDirectory()) {
					for (File f : tmp.listFiles()) {
						if (f.isFile()) {
							FileUtils.copyFileToDirectory(f, to);
						} else if (f.isDirectory()) {
							FileUtils.copyDirectoryToDirectory(f, to);
						}
						logger.info("move autoconfig dest file from WEB-INF/classes: " + f + " to " + to);
					}
					FileUtils.forceDelete(tmp);
				}

				HotCode2Local.clearCallback();

				Thread.currentThread().setContextClassLoader(tccl);

				// 删除之前webroot中copy的文件
				for (File f : copiedFiles) {
					if (f.exists()) {
						FileUtils.forceDelete(f);
						logger.info("delete template file from WEB-INF/classes: " + f + "(" + f.exists() + ")");
					}
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

	}

	/**
	 * Each watch covers the whole subtree for create, delete, modify and rename events and gets
	 * its own listener holding the same webroot, webBase and projectBase; a JNotifyException ends
	 * the remaining registrations.
	 */
	private static void startWatchAutoconfig(String webroot, String[] classes, String webBase, String projectBase) {
		try {
			if (webroot != null && webroot.length() > 0) {
				JNotify.addWatch(webroot, JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED | JNotify.FILE_RENAMED, true,
						new AutoConfigFileListener(webroot, getAntxProperties(projectBase, webBase), webBase, projectBase));
				logger.info("[NorbeTro-0 start to watch auto config webroot: " + webroot);
			}

			if (classes != null) {
				for (String klass : classes) {
					JNotify.addWatch(klass, JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED | JNotify.FILE_RENAMED, true,
							new AutoConfigFileListener(webroot, getAntxProperties(projectBase, webBase), webBase, projectBase));
					logger.info("[NorbeTro-0 start to watch auto config target: " + klass);
				}
			}
		} catch (JNotifyException e) {
			logger.error(e);
		}

	}
}
