/*
 * Prints each log line to standard output, followed by a line break.
 */
package com.taobao.hotcode2.logging.impl;

import com.taobao.hotcode2.logging.Appender;

public class ConsoleAppender implements Appender {
    
    @Override
	public void doAppend(String text) {
	    System.out.println(text);
	}
}
