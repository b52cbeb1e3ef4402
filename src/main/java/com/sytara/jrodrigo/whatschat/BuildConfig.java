package com.sytara.jrodrigo.whatschat;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
