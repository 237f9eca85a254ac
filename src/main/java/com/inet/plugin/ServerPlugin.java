package com.inet.plugin;

/**
 * Describes all components that a server plugin could provide or require for its use.
 *
 */
public interface ServerPlugin {

	/**
	 * The core version of this product what support this plugin.
	 */
	String CORE_VERSION = "26.4.321";

	/**
	 * Register all help providers.
	 *
	 * @param container the container to register add help providers
	 */
	default void registerHelp(HelpProviderContainer container) {
	}

	/**
	 * Register all extensions. This method must be implemented by all plugins.
	 *
	 * @param spm The server plugin manager
	 * 
	 * @see ServerPluginManager#register(Class, Object)
	 */
	void registerExtension(ServerPluginManager spm);

	/**
	 * Init the plugin
	 *
	 * @param spm The server plugin manager
	 */
	void init(ServerPluginManager spm);

	/**
	 * Reset the plugin.
	 */
	void reset();

	/**
	 * Restarts the plugin.
	 */
	void restart();
	
	/**
	 * Uninstall the plugin.
	 * @param isFullUninstall Whether complete uninstall or upgrade take place
	 */
	default void uninstall(boolean isFullUninstall) {
	}

}
