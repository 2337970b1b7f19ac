/*
 * Counts request codes up from one in a process-wide atomic counter, so two calls in one process
 * get distinct codes until the int wraps.
 */
package com.obvavik.mansoursalmi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so that two PendingIntents never
 * stand for the same one.
 */
final class RequestCodeGenerator {
	private static final AtomicInteger lastCode = new AtomicInteger();

	static int next() {
		return lastCode.incrementAndGet();
	}
}
