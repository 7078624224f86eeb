/*
 * Holds one process-wide fixed thread pool for background work.
 */
package it.quamezo.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Esecutore condiviso per le elaborazioni asincrone (thread daemon, uno per CPU). */
public class AsyncExecutor {
	private static final AtomicInteger THREAD_NUM = new AtomicInteger();

	/**
	 * At least 2 threads, otherwise one per processor; threads are named elaborazione-1,
	 * elaborazione-2 and so on, and are daemons, so they do not keep the JVM alive.
	 */
	public static final ExecutorService ELABORAZIONE_EXECUTOR = Executors.newFixedThreadPool(
			Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
				Thread t = new Thread(r, "elaborazione-" + THREAD_NUM.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
}
