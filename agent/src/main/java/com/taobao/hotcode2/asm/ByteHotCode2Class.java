/*
 * Gives a HotCode2Class view of a type read straight from class-file bytes, so the
 * common-superclass search can walk a hierarchy without loading that type. The constructor pulls
 * the access flags, super name and interface names from the class header once. getSuperclass and
 * getInterfaces then resolve those names on demand through ClassWriterEnhancer.get with the same
 * loader, so parents may be byte-backed or Class-backed.
 */
package com.taobao.hotcode2.asm;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Opcodes;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 
 * 只用在getCommonSuperClass方法中 
 */
class ByteHotCode2Class extends HotCode2Class {
	private final ClassLoader loader;
	int access;
	/**
	 * superName and interfaces hold internal slash-separated names; name keeps whatever the caller
	 * passed, which ClassWriterEnhancer supplies in dotted form.
	 */
	String superName;
	String[] interfaces;
	String name;

	public ByteHotCode2Class(ClassReader reader, String name, ClassLoader loader) {
		this.loader = loader;
		this.name = name;
		// After the constant pool the header holds access flags at +0, this class at +2, the super
		// index at +4, the interface count at +6, then two-byte interface indexes from +8.
		int header = reader.header;
		this.access = reader.readUnsignedShort(header);
		char[] charBuffer = new char[2048];
		int i = reader.getItem(reader.readUnsignedShort(header + 4));
		// A zero super index gives item offset 0, leaving superName null so getSuperclass ends the
		// chain.
		this.superName = i == 0 ? null : reader.readUTF8(i, charBuffer);
		interfaces = new String[reader.readUnsignedShort(header + 6)];
		header += 8;
		int interfaceIndex = 0;
		// j steps over the two-byte index slots, so interface k is read at header + 2k.
		int j = interfaceIndex;
		while (interfaceIndex < this.interfaces.length) {
			interfaces[interfaceIndex] = reader.readClass(header + j, charBuffer);
			interfaceIndex += 1;
			j += 2;
			
		}
	}

	@Override
	HotCode2Class getSuperclass() {
		if (superName == null) {
			return null;
		}
		// Each call builds a fresh parent view; nothing is cached between calls.
		return ClassWriterEnhancer.get(superName.replace('/', '.'), loader);
	}

	@Override
	boolean isInterface() {
		return (access & Opcodes.ACC_INTERFACE) != 0;
	}

	@Override
	String name() {
		return name;
	}

	@Override
	HotCode2Class[] getInterfaces() {
		if (interfaces == null) {
			return new HotCode2Class[0];
		}
		HotCode2Class[] clazzes = new HotCode2Class[interfaces.length];
		for (int i = 0; i < clazzes.length; i += 1) {
			clazzes[i] = ClassWriterEnhancer.get(interfaces[i].replace('/', '.'), loader);
		}
		return clazzes;
	}

	/**
	 * Ad hoc check that parses one class file from a fixed path and prints the parsed fields
	 * through the reflective toString.
	 */
	public static void main(String[] args) {
		File file = new File(
				"/Users/devuser/middleware/norbetro/norbetro.sdk/target/classes/com/taobao/hotcode2/res/impl/MonitorResource.class");
		FileReader fr = null;
		try {
			fr = new FileReader(file);
			byte[] code = FileUtils.readFileToByteArray(file);
			if(code == null) {
				return;
			}
			ClassReader cr = new ClassReader(code);
			HotCode2Class c = new ByteHotCode2Class(cr, "com.taobao.hotcode2.integration.DefaultIntegration", Thread
                .currentThread().getContextClassLoader());
			System.out.println(c);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fr);
		}

	}
}
