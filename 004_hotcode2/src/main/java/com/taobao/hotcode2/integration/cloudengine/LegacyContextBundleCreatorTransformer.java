package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

/**
 * Patches the bundle creator so the synthetic library bundle exports HotCode plugin packages.
 */
public class LegacyContextBundleCreatorTransformer extends JavassistBytecodeTransformer {
	
	/**
	 * Cached after the first successful scan; never invalidated, so plugin paths added later are
	 * not seen.
	 */
	private static String[] packages;

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool,
			CtClass ctClass) throws Throwable {
		
		classPool.importPackage("com.taobao.hotcode2.integration.cloudengine");
		CtMethod ctMethod=ctClass.getDeclaredMethod("addExportPackages");
		// Runs after the original method, so the extra exports are appended to what it already
		// added.
		ctMethod.insertAfter("{ if ($1.getBundleSymbolicName().getSymbolicName().equals(\"ce-kernel-synthetic-library\")"
				+ " || $1.getBundleSymbolicName().getSymbolicName().equals(\"com.alipay.cloudengine.kernel.synthetic.library\")) {"
				+ "String[] pkgs = LegacyContextBundleCreatorTransformer.getPluginPackages();"
				+ "for(int i = 0; i < pkgs.length; i++) $1.getExportPackage().addExportedPackage(pkgs[i]);"
				+ "$1.getImportPackage().addImportedPackage(\"com.ibatis.sqlmap.engine.builder.xml\");"
				+ "}}");
		ctMethod=ctClass.getDeclaredMethod("addAllJars");
		// Skips this one jar file by name; directories with that name are still processed.
		ctMethod.insertBefore("{if(!$1.isDirectory() && $1.getName().endsWith(\"ibatis-sqlmap-2.3.4.726.jar\")){return;}}");
	}
	
    /**
     * Uses the context class loader via reflection; invoke passes the Class as receiver, which
     * only works if getPluginPaths is static.
     */
    public static String[] getPluginPackages() throws Exception{
    	
    	if(packages != null){
    		return packages;
    	}
    	List<String> tempPackages = new ArrayList<String>();
    	ClassLoader cl = Thread.currentThread().getContextClassLoader();
    	Class<?> pluginManagerClass = cl.loadClass("com.taobao.hotcode2.plugin.PluginManager");
    	Method method = pluginManagerClass.getDeclaredMethod("getPluginPaths", new Class<?>[]{});
    	@SuppressWarnings("unchecked")
		List<String> pluginPaths = (List<String>) method.invoke(pluginManagerClass, new Object[]{});
    	// Any path that is missing or not a directory aborts the whole scan with an exception,
    	// leaving nothing cached.
    	for(String pluginPath:pluginPaths){
        	File file = new File(pluginPath);
        	if(file.exists() && file.isDirectory()) {
        	    @SuppressWarnings("unchecked")
    			Collection<File> jarFiles = FileUtils.listFiles(file, new String[]{"jar"}, true);
				for(File jarFile:jarFiles){
        	    	// Every entry name is converted, so file entries such as classes become dotted
        	    	// names too. Example: "hotcode/foo/" becomes "hotcode.foo", and
        	    	// "hotcode/A.class" becomes "hotcode.A.class".
        	    	ZipFile zipFile = new ZipFile(jarFile);
        	    	Enumeration<?> enumeration = zipFile.entries();
        	    	while(enumeration.hasMoreElements()){
        	    		ZipEntry entry = (ZipEntry) enumeration.nextElement();
        	    		String pkg = entry.getName().replace("/", ".").replace("\\", ".");
        	    		if(pkg.startsWith(".") && pkg.length() > 1){
        	    			pkg = pkg.substring(1);
        	    		}
        	    		if(pkg.endsWith(".")){
        	    			pkg = pkg.substring(0, pkg.length() - 1);
        	    		}
        	    		// Only entries under a top-level hotcode path are kept; duplicates across
        	    		// jars are not removed.
        	    		if(!pkg.startsWith("hotcode")){
        	    			continue;
        	    		}
        	    		tempPackages.add(pkg);
        	    	}

        	    }
        	} else {
        		throw new RuntimeException("Wrong plugin path");
        	}
    	}
    	packages = new String[tempPackages.size()];
        for(int i=0;i<packages.length;i++){
        	packages[i]=tempPackages.get(i);
        }
       return packages;
	}
}
