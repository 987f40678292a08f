/*
 * The counter starts at 1000, so the first code is 1001. AtomicInteger keeps codes distinct across
 * threads.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call, so PendingIntents never share one.
 */
public class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
