package com.g5e;

/**
 * The engine stand-in's log of the calls it got (stubs/native/main.c), for the start and the tests.
 */
public final class EngineLog {
	/** Answers the calls logged since the last take, one a line, and empties the log. */
	public static native String take();
}
