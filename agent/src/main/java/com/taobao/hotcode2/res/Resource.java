package com.taobao.hotcode2.res;

import java.net.URL;

/**
 * 文件资源
 * 
 *
 */
public interface Resource {

	/**
	 * 获取字节码内容
	 * @return
	 */
	public byte[] getBytes();
	
	/**
	 * 上次修改时间
	 * 如果是HTTP方式，请尽量返回服务器端的文件修改时间，而不是客户端的传递时间。
	 * @return
	 */
	public long lastModified();
	
	/**
	 * 转成URL
	 * @return
	 */
	public URL toURL();
}
