/*
 * Hands out ids from one static atomic counter starting at 0, so concurrent callers each get a
 * distinct value.
 */
package com.elnodex.minitoy.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicIntegerUtil {
	private static final AtomicInteger mAtomiciteger = new AtomicInteger();	
	public static int getIncrementID(){
		return mAtomiciteger.getAndIncrement();
	}
}
