// Stand-in for the web-script framework: messages from the resource bundles registered at start.
package org.springframework.extensions.surf.util;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public final class I18NUtil {
    private static final List<String> BUNDLES = new CopyOnWriteArrayList<>();

    private I18NUtil() {
    }

    public static void registerResourceBundle(String bundleBaseName) {
        if (!BUNDLES.contains(bundleBaseName)) {
            BUNDLES.add(bundleBaseName);
        }
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /** The message for the key, or null when no bundle holds it. */
    public static String getMessage(String messageKey) {
        for (String bundle : BUNDLES) {
            try {
                return ResourceBundle.getBundle(bundle, getLocale()).getString(messageKey);
            } catch (MissingResourceException e) {
                // try the next bundle
            }
        }
        return null;
    }

    public static String getMessage(String messageKey, Object... params) {
        String message = getMessage(messageKey);
        return message == null ? null : MessageFormat.format(message, params);
    }

    public static Locale parseLocale(String localeStr) {
        return localeStr == null ? null : Locale.forLanguageTag(localeStr.replace('_', '-'));
    }
}
