package com.inet.process;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs the server in a child process: the parent starts a child Java with the same Java options, class path, main
 * class and arguments, passes its output through and ends when the child ends.
 */
public class ProcessStarter
{
    /**
     * The system property that marks the child process; its value is the configuration.
     */
    private static final String CHILD_PROPERTY = "inet_processstarter";

    /**
     * Start the child process, unless this is the child process.
     * 
     * @param mainClass the main class of the child
     * @param args the arguments of the child
     * @param config the configuration, "scope/name", which marks the child
     * @param pluginId the id of the core plugin
     * @return true if a child process was started and has ended; false in the child process, which then runs the
     *         server itself
     * @throws IOException if the child can not be started
     * @throws InterruptedException if the wait for the child is interrupted
     */
    public static boolean start( @Nonnull Class<?> mainClass, @Nonnull String[] args, @Nullable String config,
                                 @Nonnull String pluginId )
        throws IOException, InterruptedException
    {
        if( System.getProperty( CHILD_PROPERTY ) != null )
        {
            return false;
        }
        List<String> command = new ArrayList<>();
        command.add( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java" );
        command.addAll( ManagementFactory.getRuntimeMXBean().getInputArguments() );
        command.add( "-D" + CHILD_PROPERTY + '=' + (config == null ? pluginId : config) );
        command.add( "-cp" );
        command.add( System.getProperty( "java.class.path" ) );
        command.add( mainClass.getName() );
        command.addAll( Arrays.asList( args ) );

        Process child = new ProcessBuilder( command ).inheritIO().start();
        // if this process is stopped, the child must stop too
        Thread stopChild = new Thread( child::destroy, "stop " + pluginId );
        Runtime.getRuntime().addShutdownHook( stopChild );
        child.waitFor();
        Runtime.getRuntime().removeShutdownHook( stopChild );
        return true;
    }
}
