/*
 * Declares the settings contract the agent reads: per-class-name checks for escaping and
 * verification, sysout switches, dump and remote options, workspace resource mappings, and sets of
 * plugin names. It also has lookups that turn a resource name and its class loader into a mapped
 * class file or resource URLs. ConfigurationFactory hands out the single instance, built as a
 * HotCodeConfiguration.
 */
package com.taobao.hotcode2.config;

import com.taobao.hotcode2.adapter.SysoutMethodInfoAdapter;
import com.taobao.hotcode2.config.impl.WorkspaceResourceMapping;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

public interface Configuration {

    public boolean isEscapedClass(String className);

    public boolean isSkipResource();

    public boolean isVerify(String className);

    public boolean isSysout(SysoutMethodInfoAdapter.Type type);

    public boolean isEnableDump();

    public String getDumpPath();

    public String getRemote();

    public Map<String, WorkspaceResourceMapping> getResourceMappings();

    public void addPlugin(String plugin);

    public Set<String> getPlugins();

    public void addEarlyInitPlugin(String plugin);

    public Set<String> getEarlyInitPlugins();

    public Set<String> getConfigedEarlyInitPlugins();

    public File getMappedClassFile(String resourceName, ClassLoader classLoader);

    public URL findMappedResource(URL originUrl, String name, ClassLoader classLoader);

    public Enumeration<URL> findMappedResources(Enumeration<URL> originUrls, String name,
                                                ClassLoader classLoader);
}
