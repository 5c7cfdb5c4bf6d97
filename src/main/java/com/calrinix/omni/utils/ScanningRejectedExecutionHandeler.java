/*
 * Runs each refused task on a new thread outside the pool, so neither the pool's size nor its
 * shutdown stops the task from running.
 */
package com.calrinix.omni.utils;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Used by every pool in the app (8 threads, a queue of 12). A task that a full pool rejects is not
 * lost: it runs on a thread of its own.
 */
public class ScanningRejectedExecutionHandeler implements RejectedExecutionHandler {

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		new Thread(r).start();
	}
}
