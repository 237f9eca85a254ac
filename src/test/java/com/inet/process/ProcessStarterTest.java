package com.inet.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProcessStarterTest
{
    /**
     * The parent starts a child with the same main class and arguments; the child runs in its own process and the
     * parent goes on only when the child has ended.
     */
    @Test
    public void parentRunsChildAndEndsAfterIt( @TempDir File dir ) throws Exception
    {
        Process parent = new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java", "-cp",
                                             System.getProperty( "java.class.path" ), ProcessStarterTest.class.getName(), "a", "b c" ).directory( dir ).redirectErrorStream( true ).start();
        String out = new String( parent.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertEquals( 0, parent.waitFor(), out );
        assertEquals( "child [a, b c] System/Default\nparent after child\n", out.replace( "\r", "" ) );
    }

    /**
     * The program of the test: parent and child.
     * 
     * @param args the arguments
     * @throws Exception if the child can not be started
     */
    public static void main( String[] args ) throws Exception
    {
        if( ProcessStarter.start( ProcessStarterTest.class, args, "System/Default", "test" ) )
        {
            System.out.println( "parent after child" );
        }
        else
        {
            System.out.println( "child " + java.util.Arrays.toString( args ) + " " + System.getProperty( "inet_processstarter" ) );
        }
    }
}
