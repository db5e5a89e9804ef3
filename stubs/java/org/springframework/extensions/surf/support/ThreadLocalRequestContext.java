// Stand-in for the web-script framework: the current web request's context (none in this repository host).
package org.springframework.extensions.surf.support;

public final class ThreadLocalRequestContext {
    private static final ThreadLocal<Object> CONTEXT = new ThreadLocal<>();

    private ThreadLocalRequestContext() {
    }

    public static Object getRequestContext() {
        return CONTEXT.get();
    }
}
