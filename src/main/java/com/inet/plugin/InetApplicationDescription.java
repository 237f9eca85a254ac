/*
 * Supplies fixed application metadata for the global application description: a constant version,
 * name, support address and default port. It also builds a remote GUI description that lists
 * module paths to rank first and attaches logo and favicon images read from the classpath. Trial
 * license parameters are left untouched, and the other methods fall back to the interface
 * defaults.
 */
package com.inet.plugin;

import com.inet.config.ModulePriority;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.util.ArrayList;

/**
 * Info about the application.
 */
public class InetApplicationDescription implements ApplicationDescription
{

    /**
     * The version is parsed once per instance, so every getVersion call returns the same object.
     */
    private final Version version = new Version( "26.4.321 (2026-08-07)" );

    /**
     * {@inheritDoc}
     */
    @Override
    public Version getVersion()
    {
        return version;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationName()
    {
        return "Example Suite";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendTrialLicenseParameters( StringBuilder licenseURL, ConfigStructureSettings settings )
    {
        /* not used in enterprise server */
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultSupportAddress()
    {
        return "contact@vendor.example";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDefaultPort()
    {
        return 80;
    }

    @Override
    public RemoteGuiInformation getRemoteGuiInformation()
    {
        ModulePriority priority = new ModulePriority();
        // The modules are handed to ModulePriority in this insertion order, each as a path with a
        // leading slash.
        ArrayList<String> priorityModules = new ArrayList<>();
        // default modules in enterprise remoteServerFrame
        priorityModules.add( "/licensetool" );
        priorityModules.add( "/cowork" );
        priorityModules.add( "/testmonitor" );
        priorityModules.add( "/repo" );
        // maintenance of the plugins
        priorityModules.add( "/store" );
        priorityModules.add( "/pluginstoremanagement" );
        priority.setPriorityModules( priorityModules );
        RemoteGuiInformation information = new RemoteGuiInformation( priority );
        // The height of 96 has no effect, because getLogoURL returns the same resource for any
        // height.
        information.setLogoURL( getLogoURL( 96 ) );
        information.setFaviconURL( CoreSystemStructureProvider.class.getResource( "/com/inet/plugin/image/enterprise.ico" ) );
        return information;
    }

    @Override
    public URL getLogoURL( int size )
    {
        // The absolute path is resolved through the class loader of CoreSystemStructureProvider,
        // and the result is null if the image is not present there.
        return CoreSystemStructureProvider.class.getResource( "/com/inet/plugin/image/enterprise_48.png" );
    }
}
