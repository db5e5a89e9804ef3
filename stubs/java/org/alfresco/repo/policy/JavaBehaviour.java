// Stand-in for the Alfresco host: a behaviour that calls a Java method by name.
package org.alfresco.repo.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaBehaviour implements Behaviour {
    private final Object instance;
    private final String method;
    private final NotificationFrequency frequency;

    public JavaBehaviour(Object instance, String method) {
        this(instance, method, NotificationFrequency.EVERY_EVENT);
    }

    public JavaBehaviour(Object instance, String method, NotificationFrequency frequency) {
        this.instance = instance;
        this.method = method;
        this.frequency = frequency;
    }

    @Override
    public NotificationFrequency getNotificationFrequency() {
        return frequency;
    }

    /** Calls the named method with the policy's arguments. */
    public void invoke(Object... args) {
        // Picks a public method by its name and argument count only, without checking parameter
        // types, unlike Alfresco, which calls a JavaBehaviour through a proxy of the policy
        // interface.
        for (Method m : instance.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.invoke(instance, args);
                    return;
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + method + " on " + instance.getClass());
    }

    @Override
    public String toString() {
        return "JavaBehaviour[" + instance.getClass().getName() + "." + method + "]";
    }
}
