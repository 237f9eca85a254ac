package com.inet.config;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The modules of the web interface that are shown first, in this order.
 */
public class ModulePriority
{
    private List<String> priorityModules = new ArrayList<>();

    /**
     * Set the modules that are shown first.
     * 
     * @param priorityModules the paths of the modules, e.g. "/store", in the order of their priority
     */
    public void setPriorityModules( @Nonnull List<String> priorityModules )
    {
        this.priorityModules = priorityModules;
    }
}
