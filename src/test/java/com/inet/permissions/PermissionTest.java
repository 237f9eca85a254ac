package com.inet.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.inet.permissions.url.URLPermissionChecker;

public class PermissionTest
{
    /**
     * Permissions are found by key once created; an unknown key is an IllegalArgumentException; equal keys are equal.
     */
    @Test
    public void registry()
    {
        assertSame( Permission.CONFIGURATION, Permission.valueOf( "configuration" ) );
        assertThrows( IllegalArgumentException.class, () -> Permission.valueOf( "test.plugin" ) );
        Permission added = new Permission( "test.plugin" );
        assertSame( added, Permission.valueOf( "test.plugin" ) );
        assertEquals( added, new Permission( "test.plugin" ) );
    }

    /**
     * Loopback and wildcard addresses are this machine; other hosts, unknown or empty names are not.
     */
    @Test
    public void localHost()
    {
        assertTrue( URLPermissionChecker.isLocalHost( "127.0.0.1" ) );
        assertTrue( URLPermissionChecker.isLocalHost( "::1" ) );
        assertTrue( URLPermissionChecker.isLocalHost( "0.0.0.0" ) );
        assertFalse( URLPermissionChecker.isLocalHost( "8.8.8.8" ) );
        assertFalse( URLPermissionChecker.isLocalHost( "" ) );
        assertFalse( URLPermissionChecker.isLocalHost( null ) );
    }
}
