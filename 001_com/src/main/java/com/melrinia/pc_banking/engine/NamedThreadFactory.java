/*
 * Wraps another thread factory so that each thread it creates is named from a fixed prefix and a
 * running number starting at 1; the prefix "io" gives io-1, io-2 and so on. The atomic counter
 * keeps numbers distinct across threads.
 */
package com.melrinia.pc_banking.engine;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

	private final AtomicInteger threadIdGenerator = new AtomicInteger(1);

	private final String name;
	private final ThreadFactory defaltThreadFactory;

	public NamedThreadFactory(final String name, ThreadFactory threadFactory) {
		this.name = name;
		this.defaltThreadFactory = threadFactory;
	}

	public Thread newThread(Runnable runnable) {
		Thread thread = defaltThreadFactory.newThread(runnable);
		thread.setName(this.name + "-" + this.threadIdGenerator.getAndIncrement());
		return thread;
	}

}
