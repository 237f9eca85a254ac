package com.inet.notification;

/**
 * The group of the notifications of the system itself.
 */
public class SystemNotificationGroup implements NotificationGroup
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "system";
    }
}
