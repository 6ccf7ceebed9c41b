/*
 * Clears the final modifier on the destroy method that the transformed class declares, so that
 * subclasses can override it.
 */
package norbetro.plugin.webx3.transformer.support;

import java.lang.reflect.Modifier;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

import norbetro.plugin.webx3.transformer.base.AbstractWebx3BytecodeTransformer;

/**
 * <code>BeanSupport</code>类增强，使得destroy方法可以被子类强制修改。
 * 
 */
public class BeanSupportTransformer extends AbstractWebx3BytecodeTransformer {

	@Override
	protected void transform(ClassLoader loader, ClassPool classPool,
			CtClass ctClass) throws Throwable {
		// When the class declares no destroy, getDeclaredMethod throws and the exception is
		// dropped.
		try {
			CtMethod destroy = ctClass.getDeclaredMethod("destroy");
			// Masking with the complement clears only the FINAL bit: public final (0x0011) becomes
			// public (0x0001).
			destroy.setModifiers(destroy.getModifiers() & ~Modifier.FINAL);
		} catch (Exception e) {
			// no destroy method to unfinalize; leave the class unchanged
		}
	}
}
