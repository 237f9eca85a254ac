package com.inet.config.structure.provider;

/**
 * Access to the settings of the configuration structure, handed to an application e.g. when it builds the request
 * for a trial license.
 */
public interface ConfigStructureSettings
{
}
