package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All ServerPlugin must have this annotation.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface PluginInfo {

	/**
	 * The id of this plugin.
	 * @return plugin id
	 */
	String id();

	/**
	 * Dependencies to other plugins.
	 *
	 * <p>
	 * Example: <code>@PluginInfo(<br/>
	 * dependencies="pluginId1"<br/>
	 * )</code>
	 *
	 * @return dependencies plugins ID
	 */
	String dependencies() default "";

	/**
	 * Optional dependencies to other plugins.
	 *
	 * <p>
	 * Example: <code>@PluginInfo(<br/>
	 * optionalDependencies="pluginId1"<br/>
	 * )</code>
	 *
	 * @return dependencies plugins ID
	 */
	String optionalDependencies() default "";

	/**
	 * Plugins after which this plugin should be initialized.
	 *
	 * @return initAfter plugins
	 */
	String initAfter() default "";

	/**
	 * External jars of this plugin.
	 *
	 * @return expressions to identify external jars
	 */
	String external() default "";

	/**
	 * Internal jars of this plugin.
	 *
	 * @return expressions to identify internal jars
	 */
	String internal() default "";

    /**
     * Packages that belong to this plugin.
     *
     * @return list of packages
     */
    String packages() default "";

    /**
	 * The version of this plugin.
	 *
	 * @return version
	 */
    String version() default ServerPlugin.CORE_VERSION;

    /**
     * Flags of this plugin.
     * @return flag
     */
    String flags() default "";

    /**
     * The name of the group this plugin belongs to.
     * @return group name
     */
    String group();

    /**
     * The url to use as icon for this plugin.
     * @return icon url.
     */
    String icon() default "";

}
