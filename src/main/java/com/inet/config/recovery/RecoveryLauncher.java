package com.inet.config.recovery;

/**
 * Starts the server with another directory, the recovery configuration (system property "inet_recovery"), so that
 * a broken configuration can be repaired. A core plugin gives it with {@code CoreServerPlugin.getRecoveryLauncher()}.
 */
public class RecoveryLauncher
{
}
