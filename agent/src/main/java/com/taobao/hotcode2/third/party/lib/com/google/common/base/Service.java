package com.taobao.hotcode2.third.party.lib.com.google.common.base;

import com.taobao.hotcode2.third.party.lib.com.google.common.annotations.Beta;

import java.util.concurrent.Future;

@Beta
public abstract interface Service {
	/**
	 * Lifecycle states. start and stop are asynchronous, and the AndWait forms block until the
	 * transition completes.
	 */
	public static enum State {
		NEW, STARTING, RUNNING, STOPPING, TERMINATED, FAILED;
	}
	
	public abstract Future<State> start();
	
	public abstract State startAndWait();
	
	public abstract boolean isRunning();
	
	public abstract State state();
	
	public abstract Future<State> stop();
	
	public abstract State stopAndWait();
}
