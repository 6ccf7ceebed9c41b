/*
 * Reacts to JNotify events on the watched webroot and class directories by rerunning
 * auto-configuration and recording the change for remote push. Create, modify and rename events go
 * to autoconf unless the name contains auto-config.xml.log; deletions are only logged. autoconf
 * skips a directory configured within the last five seconds, reconfigures only for recorded
 * template files or auto-config.xml files, and calls AutoConfigExecution.configWebroot or
 * configTarget. When projectBase is set, registerChange adds an entry to
 * HotCode2RemoteServer.CHANGE_INFOS.
 */
package com.taobao.hotcode2.antx;

import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.plugin.AutoConfigUtil;
import com.taobao.hotcode2.remote.HotCode2RemoteServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.contentobjects.jnotify.JNotifyListener;

public class AutoConfigFileListener implements JNotifyListener {

	private String webroot = null;
	private String antx = null;
	private String webBase = null;
	private String projectBase = null;

	private static final Logger logger = LoggerFactory.getLogger(AutoConfigFileListener.class);

	public AutoConfigFileListener(String webroot, String antx, String webBase, String projectBase) {
		this.webroot = webroot;
		this.antx = antx;
		this.webBase = webBase;
		this.projectBase = projectBase;
	}

	@Override
	public void fileCreated(int wd, String rootPath, String name) {
		logger.info("created " + rootPath + " : " + name);
		System.out.println("created " + rootPath + " : " + name);

		// Names containing auto-config.xml.log would otherwise pass the auto-config.xml check in
		// autoconf, so they are stopped here.
		if (name.contains("auto-config.xml.log")) {
			logger.info("skip autoconfig log file" + name);
			return;
		}
		autoconf(rootPath, name);
	}

	@Override
	public void fileDeleted(int wd, String rootPath, String name) {
		logger.info("delete " + rootPath + " : " + name);
	}

	@Override
	public void fileModified(int wd, String rootPath, String name) {
		logger.info("modified " + rootPath + " : " + name);
		System.out.println("modified " + rootPath + " : " + name);

		if (name.contains("auto-config.xml.log")) {
			logger.info("skip autoconfig log file" + name);
			return;
		}
		autoconf(rootPath, name);
	}

	@Override
	public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
		logger.info("renamed " + rootPath + " : " + oldName + " : " + newName);
		System.out.println("renamed " + rootPath + " : " + oldName + " : " + newName);

		// The check uses the new name, which is what gets configured.
		if (newName.contains("auto-config.xml.log")) {
			logger.info("skip autoconfig log file" + newName);
			return;
		}

		autoconf(rootPath, newName);
	}

	private void autoconf(String source, String name) {

		// 5秒内只执行一次，5秒内多个文件被改动，会同时触发，不必执行多次
		if (System.currentTimeMillis() - AutoConfigUtil.lastAutoconfigTime(source) < 5000) {
			logger.info("did auto config for dir " + source + "in 5 seconds, skip");
			if (projectBase != null) {
				registerChange(source, name);
			}
			return;
		}

		// 不是自动化配置相关的文件，不处理
		if (AutoConfigUtil.isRecoredFile(source + File.separator + name) || name.contains("auto-config.xml")) {
			String webTarget = webBase + File.separator + "target" + File.separator + "classes";
			AutoConfigUtil.setAutoconfigTime(source, System.currentTimeMillis());
			// rootPath is the watch root, so this holds only for events from the webroot watch; a
			// class-directory event reconfigures that directory and then the webroot as well, when
			// there is one.
			if (source.equals(this.webroot)) {
				AutoConfigExecution.configWebroot(this.webroot, antx, this.webBase);
				AutoConfigUtil.afterAutoconfig(webTarget);
				logger.info("success to reconfig webroot: " + webroot);
			} else {
				AutoConfigExecution.configTarget(new String[] { source }, antx);
				if (webroot != null) {
					AutoConfigExecution.configWebroot(this.webroot, antx, this.webBase);
					AutoConfigUtil.afterAutoconfig(webTarget);
				}
				AutoConfigUtil.afterAutoconfig(source);
				logger.info("success to reconfig target: " + source);
			}
		} else {
			logger.debug("not a autoconfig file, skip");
		}

		//如果使能远程推送，记录推送自动化配置的changeInfo
		if (projectBase != null) {
			registerChange(source, name);
		}
	}

	/**
	 * 注册远程推送信息
	 *
	 * @param source
	 * @param name
	 * source 绝对的文件夹  name文件名
	 *
	 */
	private void registerChange(String source, String name) {
		String dest = source;

		// Example: projectBase "/p", source "/p/core/target/classes", name "a.xml" give the key
		// "core/target/classes/a.xml"; a source outside projectBase keeps its full path.
		if (dest.startsWith(projectBase + File.separator)) {
			dest = dest.substring(projectBase.length() + 1);
		}

		dest = dest.replace("\\", "/");
		name = name.replace("\\", "/");

		// Keyed by dest and file name: a file changed again before the next /clist keeps one entry.
		Map<String, String> info = HotCode2RemoteServer.CHANGE_INFOS.get(dest + "/" + name);
		// An existing entry for the same key is left as it is, and putIfAbsent keeps the first map
		// if another thread stored one meanwhile.
		if (info == null) {
			info = new HashMap<String, String>();
			info.put("name", name);
			info.put("dest", dest);
			HotCode2RemoteServer.CHANGE_INFOS.putIfAbsent(dest + "/" + name, info);
		}
	}
}
