package com.taobao.hotcode2.executor;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.HttpClient;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's background work: one shared pool of daemon threads, so that it never keeps the
 * application's JVM alive, and one HTTP client that those threads share.
 */
public class HotCodeExecutorFactory {

    /**
     * Shared by every thread the pool creates, so names run 1, 2, 3 and stay unique even after
     * idle threads end and new ones start.
     */
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "norbetro-executor-" + THREAD_NUMBER.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * A multi-threaded connection manager, because pool threads may use this one client at the
     * same time.
     */
    private static final HttpClient HTTP_CLIENT = new HttpClient(new MultiThreadedHttpConnectionManager());

    public static Future<?> submit(Runnable task) {
        return EXECUTOR.submit(task);
    }

    public static HttpClient getDefaultHttpClient() {
        return HTTP_CLIENT;
    }
}
