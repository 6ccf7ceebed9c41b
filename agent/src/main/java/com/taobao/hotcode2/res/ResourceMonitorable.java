package com.taobao.hotcode2.res;

import com.taobao.hotcode2.logging.Tag;

/**
 * 资源变化
 * 
 *
 */
public interface ResourceMonitorable {

	/**
	 * 该类变化
	 * @return
	 */
	public boolean modified(Tag plugin);

	/**
	 * 变化
	 * @return
	 */
	public boolean modified();
	
	/**
	 * 获取资源
	 * @return
	 */
	public Resource getResource();
}
