// Stand-in for the Alfresco host: checks that a bean's mandatory property was set.
package org.alfresco.util;

public final class PropertyCheck {
    private PropertyCheck() {
    }

    public static void mandatory(Object target, String propertyName, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Property '" + propertyName + "' of " + target + " must be set");
        }
    }
}
