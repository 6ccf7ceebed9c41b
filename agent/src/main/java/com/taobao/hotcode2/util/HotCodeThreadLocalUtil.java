/*
 * Records, per thread, which generated class names are being loaded, with a separate record for
 * assist classes and for shadow classes. Callers wrap a load between startLoadManageClass and
 * endLoadManageClass, and loadingManageClass asks whether the current thread is inside such a wrap
 * for a name. Any other type is ignored: start and end do nothing and the query returns false.
 */
package com.taobao.hotcode2.util;

import com.taobao.hotcode2.classloader.ManageClassClassLoader;

import java.util.HashMap;
import java.util.Map;

public class HotCodeThreadLocalUtil {
	
	/**
	 * Names are the keys; the stored value is always TRUE, so only whether a key is present
	 * matters.
	 */
	private static final ThreadLocal<Map<String,Boolean>> LOADING_SHADOW_CLASS = 
			new ThreadLocal<Map<String,Boolean>>();
	
	private static final ThreadLocal<Map<String,Boolean>> LOADING_ASSIST_CLASS = 
			new ThreadLocal<Map<String,Boolean>>();
	
	public static void startLoadManageClass(String generateClassName, ManageClassClassLoader.ManageClassType type){
		ThreadLocal<Map<String,Boolean>> threadLocal = null;
		
		if(type == ManageClassClassLoader.ManageClassType.assist){
			threadLocal = LOADING_ASSIST_CLASS;
		}else if(type == ManageClassClassLoader.ManageClassType.shadow){
			threadLocal = LOADING_SHADOW_CLASS;
		}else{
			return;
		}
		
		Map<String,Boolean> loadingClassMap = threadLocal.get();		
		// The map is created the first time this thread starts a load, then reused.
		if(loadingClassMap == null){
			loadingClassMap = new HashMap<String,Boolean>();
			threadLocal.set(loadingClassMap);
		}
		
		// Starting the same name twice leaves a single entry, so one end call clears it.
		loadingClassMap.put(generateClassName, Boolean.TRUE);
	}
	
	public static void endLoadManageClass(String generateClassName, ManageClassClassLoader.ManageClassType type){
		ThreadLocal<Map<String,Boolean>> threadLocal = null;
		
		if(type == ManageClassClassLoader.ManageClassType.assist){
			threadLocal = LOADING_ASSIST_CLASS;
		}else if(type == ManageClassClassLoader.ManageClassType.shadow){
			threadLocal = LOADING_SHADOW_CLASS;
		}else{
			return;
		}
		
		Map<String,Boolean> loadingClassMap = threadLocal.get();
		
		// An end call with no earlier start on this thread finds no map and does nothing.
		if(loadingClassMap != null){
			loadingClassMap.remove(generateClassName);
		}
	}
	
	public static boolean loadingManageClass(String generateClassName, ManageClassClassLoader.ManageClassType type){
		
		boolean result = false;
		
		ThreadLocal<Map<String,Boolean>> threadLocal = null;
		
		if(type == ManageClassClassLoader.ManageClassType.assist){
			threadLocal = LOADING_ASSIST_CLASS;
		}else if(type == ManageClassClassLoader.ManageClassType.shadow){
			threadLocal = LOADING_SHADOW_CLASS;
		}else{
			return result;
		}
		
		Map<String,Boolean> loadingClassMap = threadLocal.get();
		
		if(loadingClassMap != null){
			// After start("X", shadow) on this thread, a shadow query for X is true and an assist
			// query is false. Another thread gets false.
			result = loadingClassMap.containsKey(generateClassName);
		}
		
		return result;
	}
}
