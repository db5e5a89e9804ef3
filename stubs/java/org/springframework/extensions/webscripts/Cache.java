// Stand-in for the web-script framework: how a web script's response may be cached (this host caches nothing).
package org.springframework.extensions.webscripts;

public class Cache {
}
