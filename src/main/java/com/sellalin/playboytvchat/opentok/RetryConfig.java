/*
 * Holds a shared table of five retry delays, each one second.
 */
package com.sellalin.playboytvchat.opentok;

public class RetryConfig {
    public final static long[] delaysMs = new long[] {1000, 1000, 1000, 1000, 1000};
}
