/*
 * Lifecycle contract over six states. start and stop return a Future of the resulting State, while
 * startAndWait and stopAndWait return a State directly. isRunning and state report the current
 * state.
 */
package com.taobao.hotcode2.third.party.lib.com.google.common.base;

import com.taobao.hotcode2.third.party.lib.com.google.common.annotations.Beta;

import java.util.concurrent.Future;

@Beta
public interface Service {
	public static enum State {
		NEW, STARTING, RUNNING, STOPPING, TERMINATED, FAILED;
	}
	
	public Future<State> start();
	
	public State startAndWait();
	
	public boolean isRunning();
	
	public State state();
	
	public Future<State> stop();
	
	public State stopAndWait();
}
