/*
 * Runs Start as a separate JVM with the same Java home and class path and an unknown core plugin
 * id, then checks its exit status and the error text it prints.
 */
package com.inet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.inet.plugin.ServerPluginManager;

public class StartTest
{
    /**
     * Without a core plugin of the given id, Start names the plugin folder and exits with -12.
     */
    @Test
    public void unknownCorePluginEndsWithMinus12() throws Exception
    {
        Process process = new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java", "-cp",
                                              System.getProperty( "java.class.path" ), Start.class.getName(), "nosuchplugin" ).start();
        // Closing the child's standard input lets any read on it end at once instead of waiting.
        process.getOutputStream().close();
        String err = new String( process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8 );
        // POSIX systems report only the low 8 bits of the exit status, so -12 arrives as 244; the
        // byte cast turns 244 back into -12.
        assertEquals( -12, (byte)process.waitFor(), err );
        assertTrue( err.contains( "ERROR: Core Plugin not found in " + ServerPluginManager.getInstance().getPluginDir() ), err );
    }
}
