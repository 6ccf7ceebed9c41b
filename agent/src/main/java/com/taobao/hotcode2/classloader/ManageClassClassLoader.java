/*
 * Class loader that serves generated shadow ($$S$) and assist ($$A$) classes for reloadable types
 * and hands every other name to a delegate loader. A managed name is split to find its origin
 * class, looked up in the ClassReloaderManager registered for the delegate, and rebuilt from the
 * mapped class bytes through a chain of ASM visitors before being defined here. Each instance
 * serves one ManageClassType; a request for the other type is answered by the manager. Instances
 * are registered as parallel capable.
 */
package com.taobao.hotcode2.classloader;

import com.taobao.hotcode2.adapter.AnonymousInnerClassAdapter;
import com.taobao.hotcode2.adapter.BeforeAccessChangeAdapter;
import com.taobao.hotcode2.adapter.FinallyAccessChangeAdapter;
import com.taobao.hotcode2.adapter.MethodBodyTransformAdapter;
import com.taobao.hotcode2.adapter.StaticFieldDefaultValueAdapter;
import com.taobao.hotcode2.adapter.loader.AssistClassAdapter;
import com.taobao.hotcode2.adapter.loader.ShadowClassAdapter;
import com.taobao.hotcode2.asm.ClassWriterEnhancer;
import com.taobao.hotcode2.logging.Logger;
import com.taobao.hotcode2.logging.LoggerFactory;
import com.taobao.hotcode2.reloader.CRMManager;
import com.taobao.hotcode2.reloader.ClassReloader;
import com.taobao.hotcode2.reloader.ClassReloaderManager;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassWriter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.MethodVisitor;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.LocalVariablesSorter;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.commons.Method;
import com.taobao.hotcode2.util.ClassDumper;
import com.taobao.hotcode2.util.HotCodeUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import sun.misc.Unsafe;

public class ManageClassClassLoader extends ClassLoader {
	private static final Logger logger = LoggerFactory.getLogger(ManageClassClassLoader.class);
	/**
	 * Loader that non-managed names go to, and the key for finding this loader's
	 * ClassReloaderManager.
	 */
	private ClassLoader delegate;
	/**
	 * Which managed kind this instance defines itself.
	 */
	private ManageClassType type;

	/**
	 * Single permission set granting AllPermission, given to every class defined here.
	 */
	public static final PermissionCollection PERMISSION_COLLECTION;
	static {
		// A parallel capable loader is not locked by the JVM while it loads a class, so the
		// monitor release below (Unsafe.monitorExit, gone from newer JDKs) is never needed.
		ClassLoader.registerAsParallelCapable();
		AllPermission all = new AllPermission();
		PERMISSION_COLLECTION = all.newPermissionCollection();
		PERMISSION_COLLECTION.add(all);
	}

	public ManageClassClassLoader(ClassLoader delegate, ManageClassType type) {
		super(delegate);
		this.delegate = delegate;
		this.type = type;
	}

	public ClassLoader getDelegate() {
		return delegate;
	}

	/**
	 * Loads the class; shadow ("$$S$") and assist ("$$A$") classes are also
	 * loaded by this method.
	 */
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return performLoadClass(name, false);
	}

	/**
	 * Both loadClass overloads route through performLoadClass, so the managed-class lookup applies
	 * whichever one the JVM or callers use.
	 */
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return performLoadClass(name, resolve);
	}

	/**
	 * Loads the class.<br/>
	 * <br/>
	 * First, returns the class if it has already been loaded.<br/>
	 * Second, tries to find or create a managed (shadow or assist) class.<br/>
	 * Third, tries to load the class using the delegate class loader.<br/>
	 * Finally, if didn't found return null.
	 * 
	 * @throws ClassNotFoundException
	 */
	private Class<?> performLoadClass(String name, boolean resolve) throws ClassNotFoundException {
		// If the calling thread holds this loader's monitor, it is released for the recursive load
		// and re-entered in finally, so the monitor count is restored even when loading throws.
		if(Thread.holdsLock(this)) {
			Unsafe unsafe = UnsafeHolder.UNSAFE;
			unsafe.monitorExit(this);
			try {
				return performLoadClass(name, resolve);
			} finally {
				unsafe.monitorEnter(this);
			}
		}
		
		// A null name yields null, not an exception.
		if (name == null) {
			return null;
		}
		Class<?> clazz = findLoadedClass(name);
		if (clazz != null) {// Has already been loaded
			return clazz;
		}

		try {
			// Unmanaged names throw ClassNotFoundException here, which is swallowed so the search
			// moves on to the delegate.
			clazz = findManageClass(name);
			if (clazz != null) {
				return clazz;
			}
		} catch (ClassNotFoundException cnfe) {
			// Continue search...
		} catch (LinkageError le) {
			// A LinkageError can mean the class was defined meanwhile, for example by a concurrent
			// load of the same name; if findLoadedClass now sees it, that copy is returned,
			// otherwise the error propagates.
			clazz = findLoadedClass(name);
			if (clazz != null) {
				return clazz;
			}
			throw le;
		}

		try {
			clazz = delegate.loadClass(name);		 
			if (clazz == null) {
				return null;
			}
		} catch (ClassNotFoundException cnfe) {
			// A class the delegate cannot find yields null rather than an exception.
			return null;
		}
		
		if (resolve)
			resolveClass(clazz);
		return clazz;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		throw new ClassNotFoundException(name);
	}

	/**
	 * Return the loaded(or created) managed (shadow or assist) class with the given name.
	 * 
	 * @param name
	 *            The managed class' name
	 * @return the managed class, or null if the original class is not reloadable
	 */
	protected Class<?> findManageClass(String name) throws ClassNotFoundException {
		ManageClassType type = null;
		String originClassName = null;
		// The origin name is the text before the marker, for example "com.foo.Bar$$S$2" gives
		// shadow type and origin "com.foo.Bar".
		if (name.indexOf("$$S$") != -1) {// shadow class
			type = ManageClassType.shadow;
			originClassName = name.substring(0, name.indexOf("$$S$"));
		} else if (name.indexOf("$$A$") != -1) {// assist class
			type = ManageClassType.assist;
			originClassName = name.substring(0, name.indexOf("$$A$"));
		}
		if (type == null) {
			throw new ClassNotFoundException(name);
		}
		// The delegate selects the manager, and the origin's internal name selects its reloader
		// index.
		final Long classReloaderManagerIndex = CRMManager.getIndex(delegate);
		ClassReloaderManager classReloaderManager = CRMManager.getClassReloaderManager(classReloaderManagerIndex);
		final Long classReloaderIndex = classReloaderManager.getIndex(HotCodeUtil.getInternalName(originClassName));
		// A null reloader index means the origin class is not reloadable, so no managed class
		// exists.
		if(classReloaderIndex == null) return null;
		// A request for the other managed kind is answered by the manager's shadow class instead
		// of being built here.
		if (type != this.type) {
			return classReloaderManager.getShadowClass(originClassName);
		}
		ClassReloader classReloader = classReloaderManager.getClassReloader(classReloaderIndex);
		Class<?> clazz = null;
		// Classes are generated only once a versioned class file exists; otherwise null is
		// returned.
		if (classReloader.getVersionedClassFile() != null) {// has any transform
			byte[] classFile = HotCodeUtil.getManageClassBytes(delegate, classReloaderManager, classReloader,
					originClassName); // mapped class bytes
			
			ClassReader cr = new ClassReader(classFile);
			// Frames and max stack are recomputed, with the delegate resolving common superclasses
			// for the new code.
			ClassWriter cw = new ClassWriterEnhancer(cr, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, delegate);
			ClassVisitor cv = null;
			if (type == ManageClassType.shadow) {
				cv = new ShadowClassAdapter(cw, name, classReloaderManager, classReloader);
			} else {
				// Visitors wrap outward, so class events pass through them in reverse:
				// AnonymousInnerClassAdapter first, then BeforeAccessChangeAdapter, the local
				// renamer, the method transformer, AssistClassAdapter, FinallyAccessChangeAdapter,
				// StaticFieldDefaultValueAdapter, and finally the writer.
				cv = new StaticFieldDefaultValueAdapter(cw, classReloader.getLatestClass().getFields(), originClassName);
				cv = new FinallyAccessChangeAdapter(cv);
				cv = new AssistClassAdapter(cv, name, classReloader);
				// Turns each non-constructor instance method that is not abstract into a public
				// static method whose descriptor is rewritten by addThisToDesc with the origin
				// class, and makes static methods public. In both cases the synchronized flag is
				// cleared and its kind recorded.
				cv = new ClassVisitor(Opcodes.ASM4, cv) {
					private String originClassName;

					@Override
					public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
						super.visit(version, access, name, signature, superName, interfaces);
						// The origin name is taken from the class being visited, which is the
						// internal name from the mapped bytes.
						this.originClassName = HotCodeUtil.getClassName(name);
					}

					@Override
					public MethodVisitor visitMethod(int access, final String name, String desc, String signature, String[] exceptions) {
						int newAccess = access;
						String newDesc = desc;
						MethodSynchronizedType type = MethodSynchronizedType.none;
						if (!name.equals("<init>") && !Modifier.isStatic(access) && !Modifier.isAbstract(access)) {
							newAccess = HotCodeUtil.clearAccSynchronized(HotCodeUtil.changeAccToPublic(HotCodeUtil.changeAccToStatic(access)));
							newDesc = HotCodeUtil.addThisToDesc(desc, originClassName);
							if(Modifier.isSynchronized(access)) {
								type = MethodSynchronizedType.instanceMethod;
							}
						} else if (!name.equals("<init>") && Modifier.isStatic(access)) {
							newAccess = HotCodeUtil.clearAccSynchronized(HotCodeUtil.changeAccToPublic(access));
							if(Modifier.isSynchronized(access)) {
								type = MethodSynchronizedType.staticMethod;
							}
						}
						// The transformer receives the original access flags but the rewritten
						// descriptor, together with both indexes so the generated body can find
						// its manager and reloader.
						MethodBodyTransformAdapter methodAdapter = new MethodBodyTransformAdapter(access, new Method(name, newDesc),
								super.visitMethod(newAccess, name, newDesc, signature, exceptions), classReloaderManagerIndex, classReloaderIndex);
						// The synchronized kind passes the cleared flag's meaning on to the body
						// transformer; none means neither instance nor static synchronization
						// applied.
						methodAdapter.setInstanceMethodSynchronized(type);
						return methodAdapter;
					}
				};
				cv = new ClassVisitor(Opcodes.ASM4, cv) {
					@Override
					public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
						MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
						// Debug entries named "this" are renamed "that", since in the new static
						// method slot 0 holds the former receiver as an ordinary parameter.
						return new LocalVariablesSorter(access, desc, mv) {
							@Override
							public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
								name = name.equals("this") ? "that" : name;
								super.visitLocalVariable(name, desc, signature, start, end, index);
							}
						};
					}
				};
				cv = new BeforeAccessChangeAdapter(cv);
				cv = new AnonymousInnerClassAdapter(cv, classReloaderManager, classReloader);
			}

			// EXPAND_FRAMES is needed by the LocalVariablesSorter in the chain, which works only
			// on expanded frames.
			cr.accept(cv, ClassReader.EXPAND_FRAMES);
			byte[] classRedefined = cw.toByteArray();
			
			
			ClassDumper.dump(name.replace('.', '/'), classRedefined, this);
			// Defined under a protection domain with no code location or certificates, holding the
			// all-permission set.
			clazz = super.defineClass(name, classRedefined, 0, classRedefined.length,
					new ProtectionDomain(new CodeSource(null, (Certificate[]) null), PERMISSION_COLLECTION));

		}
		return clazz;
	}

	/**
	 * Kind of managed class, matched to the $$S$ and $$A$ name markers.
	 */
	public enum ManageClassType {
		shadow, assist
	}
	/**
	 * How a rewritten method was synchronized before its flag was cleared.
	 */
	public enum MethodSynchronizedType {
		instanceMethod, staticMethod, none
	}
	
	/**
	 * Holder class whose static initializer runs on first use, reading the Unsafe singleton
	 * reflectively and rethrowing lookup failures as linkage errors.
	 */
	private static final class UnsafeHolder {
		static Unsafe UNSAFE;
		static {
			try {
				Field field = Unsafe.class.getDeclaredField("theUnsafe");
				field.setAccessible(true);
				UNSAFE = (Unsafe) field.get(null);
			} catch (IllegalAccessException e) {
				throw new IllegalAccessError(e.getMessage());
			} catch (NoSuchFieldException e) {
				throw new NoSuchFieldError(e.getMessage());
			}
		}
	}
}
