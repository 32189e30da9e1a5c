package com.evdano.dating;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
