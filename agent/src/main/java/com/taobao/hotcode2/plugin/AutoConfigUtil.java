/*
 * Keeps process-wide static state that lets autoconfig-generated files reload once per autoconfig
 * run. It records the last autoconfig time per source, a set of recorded absolute file names, and
 * a nested map from path to file name to lowercase plugin tag to a reload flag. insideAutoconfig
 * registers a file with its flags cleared, afterAutoconfig sets every flag under a path, and
 * canReload reads and clears one flag. The nested map is a plain HashMap, so every access locks on
 * the map itself; the other two collections are concurrent.
 */
package com.taobao.hotcode2.plugin;

import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.logging.Tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AutoConfigUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(AutoConfigUtil.class);
	/**
	 * Nothing in this class removes entries, so the containsKey-then-get in lastAutoconfigTime
	 * cannot lose a value it just saw.
	 */
	private static Map<String, Long> autoconfigDir = new ConcurrentHashMap<String, Long>();
	/**
	 * Reentrant locking lets contains and setValue run inside callers that already hold this map's
	 * monitor.
	 */
	private static Map<String, Map<String, Map<String, Boolean>>> autoconfigFiles = new HashMap<String, Map<String, Map<String,Boolean>>>();
	private static Set<String> recordedFiles = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * An unknown source gives 0.
	 */
	public static long lastAutoconfigTime(String source) {
		long lastTime = 0;
		if (autoconfigDir.containsKey(source)) {
			lastTime = autoconfigDir.get(source);
		}
		
		return lastTime;
	}
	
	public static void setAutoconfigTime(String source, long currentTime) {
		autoconfigDir.put(source, currentTime);
	}
	
	public static void setRecordedFile(String absoluteFileName) {
		logger.info("add " + absoluteFileName + " to recored file");
		recordedFiles.add(absoluteFileName);
	}
	
	public static boolean isRecoredFile(String absoluteFileName) {
		return recordedFiles.contains(absoluteFileName);
	}
	
	/**
	 * The file name is matched exactly as passed, while insideAutoconfig stores Windows-style
	 * names with backslashes, so callers must pass that same form.
	 */
	public static boolean contains(String path, String fileName) {
		synchronized (autoconfigFiles) {
			if (autoconfigFiles.containsKey(path)) {
				return autoconfigFiles.get(path).containsKey(fileName);
			} else {
				return false;
			}
		}
	}
	
	public static void insideAutoconfig(String path, String fileName) {
		synchronized (autoconfigFiles) {
			// Any name containing ':' is treated as a Windows absolute path, e.g. "C:/app/a.xml"
			// is stored as "C:\app/a.xml" with every slash turned to a backslash.
			if (fileName.contains(":")) { // windows下的绝对路径统一使用反斜杠分隔符
				fileName = fileName.replace("/", "\\");
			}
			
			Map<String, Map<String, Boolean>> files = autoconfigFiles.get(path);
			if (files == null) {
				files = new HashMap<String, Map<String,Boolean>>();
				Map<String, Boolean> plugin = new HashMap<String, Boolean>();
				// A new entry is seeded only with the spring tag set to false, so spring cannot
				// reload until afterAutoconfig runs.
				plugin.put(Tag.SPRING.getType().toLowerCase(), false);
				files.put(fileName, plugin);
				autoconfigFiles.put(path, files);
				logger.info("[NorbeTro] adding new template: " + fileName);
			} else {
				Map<String, Boolean> plugin = files.get(fileName);
				if (plugin == null) {
					plugin = new HashMap<String, Boolean>();
					plugin.put(Tag.SPRING.getType().toLowerCase(), false);
					files.put(fileName, plugin);
				} else {
					// An existing entry keeps its tags, and each one is cleared again.
					for (String key : plugin.keySet()) {
						plugin.put(key, false);
					}
				}
			}
		}
	}
	
	/**
	 * An unknown path does nothing.
	 */
	public static void afterAutoconfig(String path) {
		synchronized (autoconfigFiles) {
			Map<String, Map<String, Boolean>> files = autoconfigFiles.get(path);
			if (files != null) {
				for (Map<String, Boolean> confFile : files.values()) {
					for (String key : confFile.keySet()) {
						confFile.put(key, true);
					}
				}
			}
		}
	}
	
	/**
	 * If the path or file is not registered, nothing is written.
	 */
	private static void setValue(String path, String fileName,
			String tag, boolean value) {
		synchronized (autoconfigFiles) {
			if (contains(path, fileName)) {
				autoconfigFiles.get(path).get(fileName).put(tag, value);
			}
		}
	}
	
	/**
	 * Reads the flag and clears it under one lock, so only one of several concurrent callers gets
	 * true. A tag without a flag yet (any but spring) may reload and gets its flag here.
	 */
	public static boolean canReload(String path, String fileName, Tag plugin) {
		String tag = plugin.getType().toLowerCase();
		boolean canLoad;
		synchronized (autoconfigFiles) {
			// The flag is null when the path, the file or the tag is not registered, and null
			// counts as reloadable.
			Boolean flag = contains(path, fileName) ? autoconfigFiles.get(path).get(fileName).get(tag) : null;
			canLoad = flag == null || flag; // 可能在别的线程中已经被reload
			if (canLoad) {
				logger.info("can reload: " + fileName);
				// Example: after insideAutoconfig the spring flag is false, so this returns false;
				// after afterAutoconfig the first caller gets true and clears it, and later
				// callers get false. For an unregistered file setValue writes nothing, so every
				// call returns true.
				setValue(path, fileName, tag, false);
			}
		}
		return canLoad;
	}
}
