// Stand-in for the web-script framework: how a web script's response may be cached.
package org.springframework.extensions.webscripts;

public class Cache {
    private boolean neverCache = true;

    public boolean getNeverCache() {
        return neverCache;
    }

    public void setNeverCache(boolean neverCache) {
        this.neverCache = neverCache;
    }
}
