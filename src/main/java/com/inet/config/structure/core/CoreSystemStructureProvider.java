package com.inet.config.structure.core;

/**
 * The configuration structure of the core system. Its class loader resolves the resources of the core, such as
 * the images of the application.
 */
public class CoreSystemStructureProvider
{
}
