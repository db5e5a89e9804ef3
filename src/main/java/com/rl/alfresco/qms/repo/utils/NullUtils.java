/*
 * Checks an array of references. isNotNull is true when no element is null, and isNull is true
 * when every element is null. An empty array makes both true, and a null array throws.
 */
package com.rl.alfresco.qms.repo.utils;

public final class NullUtils {

  public static boolean isNotNull(final Object[] objects) {
    for(Object o: objects) {
      if(null == o) {
        return false;
      }
    }
    return true;
  }

  public static boolean isNull(final Object[] objects) {
    for(Object o: objects) {
      if(null != o) {
        return false;
      }
    }
    return true;
  }
}
