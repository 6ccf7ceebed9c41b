/*
 * Patches the launcher's framework builder so that, after its bundle list is parsed, the synthetic
 * kernel bundle is swapped ahead of the deployer bundle whenever it was found later in the list.
 * The injected code runs on the builder instance and works on its bundleEntries list directly.
 * Entries are matched by a substring of each entry's URI.
 */
package com.taobao.hotcode2.integration.cloudengine;

import com.taobao.hotcode2.transformer.JavassistBytecodeTransformer;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

public class FrameworkBuilderTransformer extends JavassistBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass clazz) throws Throwable {
        //在bundleEntries中，将ce-kernel-deployer和ce-kernel-synthetic的顺序弄对
        //在parseLauncherBundlesProperty()方法最后插入代码
        classPool.importPackage("com.alipay.cloudengine.launcher.parser");
        // getDeclaredMethod by name alone takes the first declared method with that name.
        // BundleEntry in the injected code resolves through the parser package imported above.
        CtMethod parseLauncherBundlesPropertiesMethod = clazz.getDeclaredMethod("parseLauncherBundlesProperty");
        // insertAfter is used without the finally flag, so the reorder runs only when the method
        // returns normally. The swap check sits inside the loop. For example, with the deployer at
        // 2 and the synthetic bundle at 5, the entries swap when i is 5. Later iterations meet the
        // same condition and repeat the same two sets, which leaves the order unchanged. If either
        // bundle is absent, nothing moves.
        parseLauncherBundlesPropertiesMethod.insertAfter("{" +
                "BundleEntry syntheticBundleEntry = null;\n" +
                "int syntheticBundleEntryIndex = -1;\n" +
                "BundleEntry deployerBundleEntry = null;\n" +
                "int deployerBundleEntryIndex = -1;" +
                "for (int i = 0; i < this.bundleEntries.size(); i++) {\n" +
                "    if (((BundleEntry)this.bundleEntries.get(i)).getURI().toString().contains(\"ce-kernel-deployer\")) {\n" +
                "        deployerBundleEntry = this.bundleEntries.get(i);\n" +
                "        deployerBundleEntryIndex = i;\n" +
                "    }\n" +

                "    if (((BundleEntry)this.bundleEntries.get(i)).getURI().toString().contains(\"ce-kernel-synthetic\")) {\n" +
                "        syntheticBundleEntry = this.bundleEntries.get(i);\n" +
                "        syntheticBundleEntryIndex = i;\n" +
                "    }\n" +
                "    if(syntheticBundleEntryIndex >= 0 && deployerBundleEntryIndex >= 0 && syntheticBundleEntryIndex > deployerBundleEntryIndex) {\n" +
                "        this.bundleEntries.set(syntheticBundleEntryIndex, deployerBundleEntry);\n" +
                "        this.bundleEntries.set(deployerBundleEntryIndex, syntheticBundleEntry);\n" +
                "    }\n" +
                "}" +
                "}");
    }

}
