package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the old JSSE provider class com.sun.net.ssl.internal.ssl.Provider, absent from
 * Java 17, where SSL/TLS comes with the JDK's SunJSSE provider. This provider holds no services,
 * so adding it to {@link java.security.Security} changes nothing.
 */
public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE-Legacy", "17", "Stand-in for the legacy JSSE provider; TLS comes from SunJSSE");
	}
}
