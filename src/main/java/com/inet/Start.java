package com.inet;

import com.inet.logging.LogManager;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.process.ProcessStarter;

import java.awt.GraphicsEnvironment;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import javax.swing.JOptionPane;

/**
 * This starts only the Core Server Plugin and calls the plugin manager to initiate loading all other plugins. If the
 * first argument is the id of the core plugin, it is removed. All other arguments will be passed to the Core Server
 * Plugin.
 */
public class Start
{

    /**
     * Runs once when the class is loaded, before main. A Java version outside 21 (inclusive) to 26
     * (exclusive) is only reported; startup is never stopped here.
     */
    static
    {
        try
        {
            AccessController.doPrivileged( (PrivilegedAction<String>)() -> {
                String javaVersion = System.getProperty( "java.vm.specification.version" );
                String error;
                // The property is parsed as a double, so "21" becomes 21.0. A value that is not a
                // number throws, and the catch below prints it.
                double version = Double.parseDouble( javaVersion );
                if( version < 21.0 )
                {
                    error = "Your Java version " + javaVersion + " is too old. Please try a newer version of Java. The minimum version is " + 21
                        + "\nCurrent Java installation directory: " + System.getProperty( "java.home" );
                }
                else if( version >= 26.0 )
                {
                    error = "Your Java version " + javaVersion
                        + " is too new and has never been tested with this software. Please update to the latest version of the product or switch to Java version "
                        + ( 25 ) + "\nCurrent Java installation directory: " + System.getProperty( "java.home" );
                }
                else
                {
                    error = null;
                }
                if( error != null )
                {
                    // Without a display the message goes to stderr. Otherwise a modal dialog
                    // blocks this thread until the user closes it.
                    if( GraphicsEnvironment.isHeadless() )
                    {
                        System.err.println( error );
                    }
                    else
                    {
                        JOptionPane.showMessageDialog( null, error, "Setup Error", JOptionPane.ERROR_MESSAGE );
                    }
                }
                return null;
            } );
        }
        catch( Throwable t )
        {
            // Any failure of the version check is printed only; main still runs afterwards.
            t.printStackTrace( System.err );
        }
    }

    /**
     * @param args the command line arguments
     * @throws Exception if the process can not be started
     */
    public static void main( String[] args ) throws Exception
    {
        try
        {
            //
            // find the default core plugin
            //
            String pluginIDSearch = args.length == 0 ? null : args[0];
            // A null search, when there are no arguments, leaves the choice of the core plugin to
            // the plugin manager.
            ServerPluginDescription pluginDescription =
                ServerPluginManager.getInstance().loadCoreServerPluginDescriptionForServerStart( pluginIDSearch );
            if( pluginDescription == null )
            {
                System.err.println( "ERROR: Core Plugin not found in " + ServerPluginManager.getInstance().getPluginDir() );
                System.err.println();
                System.err.println( "Syntax: java -cp inetcore.jar " + Start.class.getName() + " <Plugin ID>" );
                System.err.flush();
                System.out.flush();
                // Exit code -12 means no core plugin was found, as distinct from -13 for a fatal
                // start error.
                System.exit( -12 );
                return;
            }
            String[] startArgs = args;
            // equalsIgnoreCase(null) is false, so nothing is removed without arguments. Example:
            // args ["mycore", "-x"] with id "MyCore" gives ["-x"].
            if( pluginDescription.getId().equalsIgnoreCase( pluginIDSearch ) )
            { // remove first argument if it is the plugin id of the core plugin
                startArgs = Arrays.copyOfRange( startArgs, 1, startArgs.length );
            }
            CoreServerPlugin.Start.setArgs( startArgs ); // store the start arguments for the core plugin

            //
            // Initiate the start of the plugin manager
            //
            CoreServerPlugin plugin = (CoreServerPlugin)pluginDescription.getServerPlugin();
            String mainClassName = plugin.getDefaultConfig();
            // ProcessStarter is only asked if the plugin wants it, and it gets the original args
            // including the plugin id. If it returns false, the manager is started in this
            // process.
            if( !plugin.startWithProcessStarter() || !ProcessStarter.start( Start.class, args, mainClassName, pluginDescription.getId() ) )
            {
                //
                // No separate process was started, so init the plugin manager in this process.
                //
                ServerPluginManager.getInstance().init( pluginDescription );
            }
        }
        catch( Throwable t )
        {
            System.err.flush();
            System.out.flush();
            // Short pauses separate the flushed output from the fatal report.
            Thread.sleep( 20 );
            System.err.println( "ERROR: fatal error on starting the process." + ServerPluginManager.getDiagnostic() );
            Thread.sleep( 20 );
            t.printStackTrace( System.err );
            LogManager.getConfigLogger().fatal( t );
            // The log spooler is stopped before System.exit ends the JVM with code -13.
            LogManager.stopSpooler();
            System.err.flush();
            System.out.flush();
            System.exit( -13 );
        }
    }

}
