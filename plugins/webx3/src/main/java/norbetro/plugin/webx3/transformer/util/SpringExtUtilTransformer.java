package norbetro.plugin.webx3.transformer.util;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;

import norbetro.plugin.webx3.transformer.base.AbstractWebx3BytecodeTransformer;

/**
 * While SpringReloaderManager reads a changed configuration file again, a service defined without
 * an id keeps its default name (e.g. formService) instead of getting a free one (formService#0):
 * the new definition replaces the old, and the prototype copies (__$$formService$$__ and the like)
 * are cloned from it.
 */
public class SpringExtUtilTransformer extends AbstractWebx3BytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        // Javassist's $1 to $4 are the parameters in declared order. Only with $4 false, $1
        // non-null and a reload running is the name returned as given, trimmed ("formService "
        // gives "formService"); otherwise Spring's own naming runs.
        ctClass.getDeclaredMethod("generateBeanName", classPool.get(new String[] { "java.lang.String",
                "org.springframework.beans.factory.support.BeanDefinitionRegistry",
                "org.springframework.beans.factory.config.BeanDefinition", "boolean" }))
                .insertBefore("if (!$4 && $1 != null && SpringReloaderManager.isReloading()) return $1.trim();");
    }
}
