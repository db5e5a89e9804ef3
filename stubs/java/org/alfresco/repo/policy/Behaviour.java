// Stand-in for the Alfresco host: a behaviour that a policy calls.
package org.alfresco.repo.policy;

public interface Behaviour {
    enum NotificationFrequency {
        EVERY_EVENT, FIRST_EVENT, TRANSACTION_COMMIT
    }

    NotificationFrequency getNotificationFrequency();
}
