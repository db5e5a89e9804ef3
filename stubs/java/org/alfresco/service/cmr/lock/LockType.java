// Stand-in for the Alfresco host: the kinds of lock.
package org.alfresco.service.cmr.lock;

public enum LockType {
    READ_ONLY_LOCK, WRITE_LOCK, NODE_LOCK
}
