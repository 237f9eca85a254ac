package com.inet.notification;

import com.inet.plugin.NamedExtension;

/**
 * A group of notifications. Groups are registered as extensions; the extension name is the unique name of the group.
 */
public interface NotificationGroup extends NamedExtension
{
}
