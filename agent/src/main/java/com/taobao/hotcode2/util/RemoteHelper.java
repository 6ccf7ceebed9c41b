/*
 * Prepares a project root for remote mode and starts the remote server on it. start reads the root
 * and port from its arguments. It then either builds workspace.xml from interactively gathered
 * mappings or parses an existing one, collecting output paths into a workspace list. Along the way
 * it may run an autoconfig step through a supplied reflective Method, and it adds an autoconfig
 * mapping when that directory exists. Status lines collect in the static sb and are printed after
 * the server starts. The static autoConfig flag records whether autoconfig stayed enabled and is
 * read through isAutoConfig.
 */
package com.taobao.hotcode2.util;

import com.taobao.hotcode2.common.AutoParseUtil;
import com.taobao.hotcode2.remote.HotCode2RemoteServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 远程模式帮助类，生成默认的workspace, 启动远程服务器
 * 
 */
public class RemoteHelper {
	/**
	 * Starts true. The hotcode.remoteAutoconfig property can override it, and start clears it when
	 * autoconfig is disabled or fails.
	 */
	private static boolean autoConfig = true;
	private static final int DEFAULT_PORT = 9999;
	/**
	 * Shared across calls to start: messages are appended and never cleared, so a later call
	 * prints the earlier lines again.
	 */
	private static StringBuilder sb = new StringBuilder();
	/**
	 * An autoconfig directory under the user's home; modifyPath strips its root prefix wherever it
	 * is used as a mapping path.
	 */
	private static String AUTO_CONFIG_PATH = System.getProperty("user.home")
			+ File.separator + ".norbetro" + File.separator + "autoconfig";

	public static void start(String[] args, Method autoconfigExecute)
			throws IOException, InterruptedException {
		String remoteAutoConfig = System
				.getProperty("hotcode.remoteAutoconfig");
		// Boolean.valueOf gives true only for "true" in any case, so any other value disables
		// autoconfig.
		if (remoteAutoConfig != null) {
			autoConfig = Boolean.valueOf(remoteAutoConfig);
		}
		// check start arg
		if (args == null || args.length == 0) {
			System.out
					.println("arg is null, args[0]: RootPath, [args[1]: port(default 9999)]");
			return;
		}

		String projectBase = args[0];
		if (projectBase.equals(".")) {
			File file = new File(".");
			projectBase = file.getAbsolutePath();
			// to deal with path like /path/to/project/./
			if (projectBase.contains(File.separator + "."))
				projectBase = projectBase.substring(0,
						projectBase.lastIndexOf(File.separator + "."));
		}

		File baseFile = new File(projectBase);
		if (!baseFile.exists() || !baseFile.isDirectory()) {
			System.out.println("rootPath must be a exist directory");
			return;
		}
		// the mappings' dests are absolute paths, so the root is spelled the same way (a trailing
		// separator or a relative root would cut them at the wrong place)
		projectBase = baseFile.getAbsolutePath();
		// The port is read from the last argument only when there is more than one. For example,
		// [/p, 8080] gives 8080 and [/p] keeps 9999. A non-numeric port throws
		// NumberFormatException.
		String portString = args[args.length - 1];
		int port = DEFAULT_PORT;
		if (args.length > 1) {
			port = Integer.parseInt(portString);
		}

		// workspace.xml sits directly in the root; whether it exists decides between interactive
		// setup and parsing.
		File workspaceLocation = new File(baseFile + File.separator
				+ "workspace.xml");

		boolean fileExist = false;
		if (workspaceLocation.exists()) {
			fileExist = true;
			sb.append("workspace.xml exits\n");
		}

		List<String> workspaces = new ArrayList<String>();
		// Turns absolute dests into root-relative ones. With root /home/u/p (length 9), dest
		// /home/u/p/target/classes gives substring(10), which is target/classes.
		int baseLength = projectBase.length();
		String pkgPath = null;
		if (!fileExist) {
			// workspace.xml not exists
			Map<String, Map<String, String>> mappings = TerminalHelper
					.interactiveHelper(projectBase, pkgPath);
			// The package path is read from TerminalHelper after the interactive call; the pkgPath
			// passed to that call is still null.
			pkgPath = TerminalHelper.pkgPath;
			for (Map.Entry<String, Map<String, String>> entry : mappings
					.entrySet()) {
				workspaces.add(entry.getValue().get("dest")
						.substring(baseLength + 1).replace("\\", "/"));
			}
			// Autoconfig runs over the workspaces gathered so far, before its own directory is
			// added to the list.
			if (autoConfigIfNecessary(autoconfigExecute, workspaces,
					projectBase)) {
				// The mapping and workspace entry are added only when autoconfig reported success
				// and its directory exists.
				if (addAutoconfigPath(mappings, workspaces, projectBase))
					workspaces
							.add(modifyPath(AUTO_CONFIG_PATH).replace("\\", "/"));
			} else {
				autoConfig = false;
			}
			// The file is written whether or not autoconfig ran, using the interactively chosen
			// package path.
			generateWorkspaceFile(mappings, projectBase, pkgPath,
					workspaceLocation);
			sb.append("workspace.xml generated\n");
		} else {
			// workspace.xml exists
			// startup autoconfig
			Map<String, Map<String, String>> mappings = AutoParseUtil
					.parseWorkspace(workspaceLocation);
			// Parsed dests are taken as written in the file, not stripped of the root. Any key
			// containing autoconfig is replaced by the root-less autoconfig directory.
			for (Map.Entry<String, Map<String, String>> entry : mappings
					.entrySet()) {
				if (entry.getKey().contains("autoconfig")) {
					workspaces
							.add(modifyPath(AUTO_CONFIG_PATH).replace("\\", "/"));
				} else {
					workspaces.add(entry.getValue().get("dest"));
				}
			}
			if (autoConfigIfNecessary(autoconfigExecute, workspaces,
					projectBase)) {
				// The file is rewritten only after autoconfig succeeds and the autoconfig mapping
				// is added. pkgPath is null on this branch, so the rewritten deploy element has no
				// packages attribute.
				if (!mappings.containsKey("autoconfig ")
						&& addAutoconfigPath(mappings, workspaces, projectBase)) {
					workspaces
							.add(modifyPath(AUTO_CONFIG_PATH).replace("\\", "/"));
					generateWorkspaceFile(mappings, projectBase, pkgPath,
							workspaceLocation);
					sb.append("workspace.xml regenerated\n");
				}
			} else {
				autoConfig = false;
			}
		}

		// The server receives the root's absolute path, the workspace list and the message buffer;
		// the port line is appended after it returns.
		HotCode2RemoteServer.startRemoteServer(port,
				baseFile.getAbsolutePath(), workspaces, sb);
		sb.append("\nStart Norbetro Remote Server on: ").append(port);
		TerminalColor.colorPrintln(sb.toString(), "cyan");
		TerminalHelper.out.flush();
	}

	/**
	 * Same current-directory resolution as the "." branch of start.
	 */
	private static String convertPath() {
		File file = new File(".");
		String projectBase = file.getAbsolutePath();
		// to deal with path like /path/to/project/./
		if (projectBase.contains(File.separator + "."))
			projectBase = projectBase.substring(0,
					projectBase.lastIndexOf(File.separator + "."));
		return projectBase;
	}

	private static void parseHelper(String projectBase,
			Map<String, Map<String, String>> sortedMapping, List<String> webroots) {
		// Keys containing webroot go to webroots when that list is given. Every other mapping, and
		// webroot ones when the list is null, becomes a map holding dest and base.
		Map<String, String> mappings = AutoParseUtil.parseMappings(projectBase,
				false);
		for (Map.Entry<String, String> mapping : mappings.entrySet()) {
			if (webroots != null && mapping.getKey().contains("webroot")) {
				webroots.add(mapping.getValue());
			} else {
				Map<String, String> attr = new HashMap<String, String>();
				attr.put("dest", mapping.getValue());
				attr.put("base", projectBase);
				sortedMapping.put(mapping.getKey(), attr);
			}
		}
	}

	/**
	 * Runs autoconfig through reflection when it is enabled
	 * 
	 * @param autoconfigExecute
	 * @return whether autoconfig succeeded
	 */
	private static boolean autoConfigIfNecessary(Method autoconfigExecute,
			List<String> workspaces, String projectBase) {
		if (!autoConfig)
			return false;
		System.out.println("start autoconfig in remote mode");
		try {
			// Invoked with a null receiver, so the Method must be static. It receives the absolute
			// workspace paths, a null second argument and the root. Any failure is printed and
			// treated as false, including a result that is not a Boolean.
			return (Boolean) autoconfigExecute
					.invoke(null, getAutoconfigPath(workspaces, projectBase),
							null, projectBase);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String[] getAutoconfigPath(List<String> workspaces,
			String projectBase) {
		String[] path = new String[workspaces.size()];

		int i = 0;
		for (String workspace : workspaces) {
			// Each entry is joined to the root, e.g. target/classes under /home/u/p becomes
			// /home/u/p/target/classes.
			workspace = projectBase + File.separator + workspace;
			System.out.println("adding autoconfig path: " + workspace);
			path[i++] = workspace;
		}
		return path;
	}

	private static boolean addAutoconfigPath(
			Map<String, Map<String, String>> mappings, List<String> workspaces,
			String projectBase) {
		Map<String, String> mapping = getAutoconfigMap(projectBase);
		// Without the autoconfig directory there is no mapping, and the caller leaves workspaces
		// unchanged.
		if (mapping == null) {
			return false;
		}

		// Stored under the key autoconfig; generateWorkspace recognizes it by its dest path
		// containing autoconfig.
		mappings.put("autoconfig", mapping);
		TerminalHelper.out.println(TerminalColor.colors.get("cyan")
				+ "add autoconfig path");
		return true;
	}

	private static Map<String, String> getAutoconfigMap(String projectBase) {
		File file = new File(AUTO_CONFIG_PATH);
		Map<String, String> mapping = null;
		if (file.exists()) {
			// On Unix the dest is the autoconfig directory without its leading "/" plus the
			// project path, e.g. home/u/.norbetro/autoconfig/p. On Windows the drive colon is
			// removed, so D:\work\p becomes ...\autoconfig\D\work\p. The method returns null when
			// the directory does not exist.
			mapping = new HashMap<String, String>(1);
			if (isWindows()) {
				mapping.put(
						"dest",
						modifyPath(AUTO_CONFIG_PATH) + File.separator
								+ projectBase.replace(":", ""));
			} else {
				mapping.put("dest",
						modifyPath(AUTO_CONFIG_PATH) + projectBase);
			}
		}
		return mapping;
	}

	private static void generateWorkspaceFile(
			Map<String, Map<String, String>> mappings, String projectBase,
			String pkgPath, File workspace) {
		StringBuilder remote = generateWorkspace(mappings, projectBase, pkgPath);
		try {
			FileWriter writer = new FileWriter(workspace);
			try {
				writer.write(remote.toString());
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// A write failure is only printed, and start still records the file as generated.
			e.printStackTrace();
		}
	}

	public static boolean isAutoConfig() {
		return autoConfig;
	}

	public static StringBuilder generateWorkspace(
			Map<String, Map<String, String>> mappings, String projectBase,
			String pkgPath) {
		StringBuilder remote = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>                                               \n"
						+ "<workspace>                                                                    \n");
		// A null pkgPath omits the packages attribute.
		if (pkgPath == null) {
			remote.append("    <deploy>                          \n");
		} else {
			remote.append("    <deploy packages=\"" + pkgPath + "\">  \n");
		}

		for (Map.Entry<String, Map<String, String>> entry : mappings.entrySet()) {
			String dest = entry.getValue().get("dest");

			// Autoconfig dests keep their full path with forward slashes. Other dests containing
			// the root are cut after the root and its separator, e.g. /home/u/p/target/classes
			// under /home/u/p becomes target/classes.
			if (!dest.contains("autoconfig")) {
				String fullDest = entry.getValue().get("dest");
				if (fullDest.contains(projectBase)
						|| fullDest.replace("\\", "/").contains(projectBase)) {
					dest = fullDest.substring(projectBase.length() + 1).replace(
							"\\", "/");
				} else {
					// Dests outside the root stay full-length, with forward slashes.
					dest = fullDest.replace("\\", "/");
				}
			} else {
				dest = dest.replace("\\", "/");
			}

			// saveto is written only when the mapping carries one.
			if (entry.getValue().get("saveto") != null) {
				remote.append("        <mapping src=\"" + entry.getKey()
						+ " \" dest=\"" + dest + "\" saveto=\""
						+ entry.getValue().get("saveto") + "\" />\n");
			} else {
				remote.append("        <mapping src=\"" + entry.getKey()
						+ " \" dest=\"" + dest + "\" />\n");
			}
		}
		// When set, hotcode.plugins is a comma-separated list, and each name becomes a plugin
		// element; otherwise three fixed plugin elements are written.
		String plugins = System.getProperty("hotcode.plugins");
		if (plugins != null) {
			remote.append("    </deploy>\n                                                                          \n"
					+ "    <plugins>                                                                            \n");
			String[] ps = plugins.split(",");
			for (String p : ps) {
				remote.append("        <plugin name=\""
						+ p
						+ "\"></plugin>                                         \n");
			}
			remote.append("    </plugins>                                                                           \n"
					+ "</workspace>                                                                             \n");

		} else {
			remote.append("    </deploy>\n                                                                          \n"
					+ "    <plugins>                                                                            \n"
					+ "        <plugin name=\"spring_plugin\"></plugin>                                         \n"
					+ "        <plugin name=\"ibatis_plugin\"></plugin>                                         \n"
					+ "        <plugin name=\"webx3_plugin\"></plugin>                                          \n"
					+ "    </plugins>                                                                           \n"
					+ "</workspace>                                                                             \n");
		}
		return remote;
	}

	private static String modifyPath(String path) {
		if (isWindows()) {
			// Drops a three-character drive prefix on Windows or the leading / elsewhere, making
			// the path root-less: /home/u/x becomes home/u/x.
			return path.substring(3);
		} else {
			return path.substring(1);
		}
	}

	public static boolean isWindows() {
		// Matches any os.name that contains win, ignoring case.
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	public static String getPrefixPathinWin() {
		return System.getProperty("user.home").substring(0, 3);
	}
}
