package com.inet.plugin;

import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.config.recovery.RecoveryLauncher;

import javax.annotation.Nonnull;

/**
 * Config server plugins needs this to be able to start the server.
 */
public interface CoreServerPlugin extends ServerPlugin
{
    /**
     * Returns the default config name, the scope name and the config name separated by a slash.
     * 
     * @return the default config name
     */
    public default String getDefaultConfig()
    {
        // The result has the form "<scope name>/<default config name>". The scope is the one
        // ConfigurationUtils reports for the default configuration name.
        String name = ConfigurationManager.NAME_DEFAULT;
        int scope = ConfigurationUtils.getDefaultConfigScope( name );
        return ConfigurationManager.getScopeName( scope ) + '/' + name;
    }

    /**
     * Returns the RecoveryLauncher to start the server with an other directory.
     * 
     * @return launcher instance
     */
    public @Nonnull RecoveryLauncher getRecoveryLauncher();

    /**
     * Hook to preinitialize with the descriptor of this plugin. Does nothing by default.
     * 
     * @param spd is the descriptor without any initialize data.
     */
    default void preInit( ServerPluginDescription spd )
    {
    }

    /**
     * Should be the server started by a ProcessStarter or should the {@link ServerPluginManager} start directily.
     * 
     * @return true, if a process starter should be used.
     */
    default boolean startWithProcessStarter()
    {
        return true;
    }

    /**
     * the information of the application.
     * 
     * @return application description
     */
    public ApplicationDescription getApplicationDescription();

    /**
     * All Command line parameters passed to the application through start command
     */
    @SuppressWarnings("javadoc")
    public abstract class Start
    {
        /**
         * This is process-wide static state. It stays null until setArgs is called.
         */
        private static String[] args;

        /**
         * @return the arguments passed to the Server to start up or an empty array if none were set.
         */
        public static @Nonnull String[] getArgs()
        {
            // An unset value reads as a new empty array, so callers never need a null check. A set
            // array is returned as-is, so changes a caller makes to it are seen by every later
            // caller.
            return args != null ? args : new String[0];
        }

        /**
         * Sets the start parameters.
         * 
         * @param args the programm arguments
         */
        public static void setArgs( String[] args )
        {
            // Only the reference is stored. Passing null makes getArgs return an empty array
            // again.
            Start.args = args;
        }
    }
}
