/*
 * Static helpers called from bytecode that the rewriters in this package inject into reflection
 * methods. Each helper looks up the loader's ClassReloaderManager and the class's ClassReloader
 * through CRMManager. It falls back to a plain parse, a null result or no action when the class
 * has the bootstrap loader or either lookup returns null. Otherwise it calls checkAndReload and
 * answers from the shadow class that the manager keeps for the original class. A null from the
 * generic-type helpers tells the injected prologue to run the method's own body.
 */
package com.taobao.hotcode2.adapter.jdk.reflect.klass;

import com.taobao.hotcode2.adapter.jdk.annotation.JdkAnnotationHelper;
import com.taobao.hotcode2.constant.HotCodeConstant;
import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.reloader.ClassReloaderManager;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import sun.reflect.ConstantPool;
import sun.reflect.annotation.AnnotationParser;

public class JdkClassReflectHelper {

	/**
	 * Stands in for AnnotationParser.parseAnnotations and has the same signature. It parses the
	 * given bytes unless the class has a reloaded version, in which case it parses the shadow
	 * class's raw annotations and constant pool against the shadow class.
	 */
	public static Map<?, ?> initAnnotationsIfNecessary(byte[] rawAnnotations, ConstantPool cp, Class<?> originClass){
		if(originClass.getClassLoader() == null){
			return AnnotationParser.parseAnnotations(rawAnnotations, cp, originClass);
		}
		ClassReloaderManager crm = CRMManager.getClassReloaderManager(originClass.getClassLoader());
		if(crm == null){
			return AnnotationParser.parseAnnotations(rawAnnotations, cp, originClass);
		}
		ClassReloader classReloader = CRMManager.getClassReloader(originClass);
		if(classReloader == null){
			return AnnotationParser.parseAnnotations(rawAnnotations, cp, originClass);
		}
		classReloader.checkAndReload();
		// Checked after checkAndReload: a null reloaded class means no update has taken place, so
		// the original raw annotations are still current.
		if(classReloader.getReloadedClass() == null){
			// 没发生过更新，直接返回
			return AnnotationParser.parseAnnotations(rawAnnotations, cp, originClass);
		} else {
			// 返回新值
			Class<?> shadowClass = crm.getShadowClass(originClass);
			try{
				// getRawAnnotations and getConstantPool are non-public members of Class, reached
				// by reflection. Any failure is printed and rethrown as a RuntimeException naming
				// the original class.
				Method getRawAnnotationsMethod = Class.class.getDeclaredMethod("getRawAnnotations", (Class[]) null);
				getRawAnnotationsMethod.setAccessible(true);
				Method getConstantPoolMethod = Class.class.getDeclaredMethod("getConstantPool", (Class[]) null);
				getConstantPoolMethod.setAccessible(true);
				return AnnotationParser.parseAnnotations((byte[])getRawAnnotationsMethod.invoke(shadowClass), 
						(ConstantPool)getConstantPoolMethod.invoke(shadowClass), shadowClass);
			}catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException("Failed to invoke initAnnotationsIfNecessary, class: " + originClass, e);
			}
		}
	}
	
	/**
	 * Runs just before toArray with a copy of the parsed map. For classes that have a
	 * ClassReloader, it rebuilds the map with re-keyed annotation types and stores the result into
	 * the Class field named by fieldName. Reflection and loading failures propagate as the
	 * declared exceptions.
	 */
	public static void processAnnotations(Map<?, ?> annotations, Class<?> originClass, String fieldName) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchFieldException, ClassNotFoundException{
		// 不需要处理系统类
		if(originClass.getClassLoader() == null){
			return;
		}
		ClassReloaderManager crm = CRMManager.getClassReloaderManager(originClass.getClassLoader());
		if(crm == null){
			return;
		}
		ClassReloader classReloader = CRMManager.getClassReloader(originClass);
		if(classReloader == null){
			return;
		}
		Method getRawAnnotationsMethod = Class.class.getDeclaredMethod("getRawAnnotations", (Class[]) null);
		getRawAnnotationsMethod.setAccessible(true);
		Method getConstantPoolMethod = Class.class.getDeclaredMethod("getConstantPool", (Class[]) null);
		getConstantPoolMethod.setAccessible(true);
		Map<?, ?> originClassAnnotations = AnnotationParser.parseAnnotations((byte[])getRawAnnotationsMethod.invoke(originClass), 
				(ConstantPool)getConstantPoolMethod.invoke(originClass), originClass);
		Map originClassNameAnnotations = new HashMap();
		for(Entry<?, ?> entry : originClassAnnotations.entrySet()){
			originClassNameAnnotations.put(((Class)entry.getKey()).getName(), entry.getValue());
		}
		// 替换AnnotationField中的Class的classloader
		if(annotations != null){
			Map newAnnotations = new HashMap();
			for(Entry entry : annotations.entrySet()){
				Class<?> annotationType = (Class<?>)entry.getKey();
				// If JdkAnnotationHelper gives an origin name for the key's type, the entry is
				// re-keyed by the class that the key type's own loader returns for that name, and
				// the value stays the same. Keys without an origin name are copied as they are.
				String originClassName = JdkAnnotationHelper.getOriginAnnotationClassName(annotationType);
				if(originClassName != null){
					// 用已经更新的类加载器加载原类
					
					newAnnotations.put(annotationType.getClassLoader().loadClass(originClassName), entry.getValue());
				} else {
					newAnnotations.put(entry.getKey(), entry.getValue());
				}
			}
			// fieldName is annotations or declaredAnnotations, as set by GetXAnnotationsModifier.
			// The pending toArray still works on the map reference it was given, not on this
			// replacement. When annotations is null, nothing is written.
			Field f = Class.class.getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(originClass, newAnnotations);
		}
	}
	
	/**
	 * Returns null so the injected prologue runs Class's own getTypeParameters. Otherwise it
	 * forces a reload check and answers from the shadow class.
	 */
	public static TypeVariable<?>[] getTypeParameters(Class<?> originClass){
		if(originClass.getClassLoader() == null){
			return null;
		}
		ClassReloaderManager crm = CRMManager.getClassReloaderManager(originClass.getClassLoader());
		if(crm == null){
			return null;
		}
		ClassReloader classReloader = CRMManager.getClassReloader(originClass);
		if(classReloader == null){
			return null;
		}
		classReloader.checkAndReload();
		Class<?> shadowClass = crm.getShadowClass(originClass);
		if(shadowClass == null){
			return null;
		}
		return shadowClass.getTypeParameters();
	}
	
	public static Type getGenericSuperclass(Class<?> originClass){
		// Also gives null for any class whose name HotCodeConstant.isManageClass accepts, leaving
		// such classes to the normal lookup.
		if(originClass.getClassLoader() == null || HotCodeConstant.isManageClass(originClass.getName())){
			return null;
		}
		ClassReloaderManager crm = CRMManager.getClassReloaderManager(originClass.getClassLoader());
		if(crm == null){
			return null;
		}
		ClassReloader classReloader = CRMManager.getClassReloader(originClass);
		if(classReloader == null){
			return null;
		}
		classReloader.checkAndReload();
		Class<?> shadowClass = crm.getShadowClass(originClass);
		if(shadowClass == null){
			return null;
		}
		Type res = shadowClass.getGenericSuperclass();
		// 如果返回的加载的是ConcreteClass,则手动加载OriginClass
		if(res != null && res instanceof Class && 
				HotCodeConstant.isManageClass(((Class)res).getName())){
			String originName = HotCodeUtil.getOriginClassName(((Class)res).getName());
			try {
				return ((Class)res).getClassLoader().loadClass(originName);
			} catch (ClassNotFoundException e) {
				return res;
			}
		}
		return res;
	}
	
	/**
	 * Follows the same steps as getTypeParameters. The shadow's generic interfaces are returned
	 * without the origin-name mapping that getGenericSuperclass applies.
	 */
	public static Type[] getGenericInterfaces(Class<?> originClass){
		if(originClass.getClassLoader() == null){
			return null;
		}
		ClassReloaderManager crm = CRMManager.getClassReloaderManager(originClass.getClassLoader());
		if(crm == null){
			return null;
		}
		ClassReloader classReloader = CRMManager.getClassReloader(originClass);
		if(classReloader == null){
			return null;
		}
		classReloader.checkAndReload();
		Class<?> shadowClass = crm.getShadowClass(originClass);
		if(shadowClass == null){
			return null;
		}
		return shadowClass.getGenericInterfaces();
	}
}
