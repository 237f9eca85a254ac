package com.inet.plugin;

/**
 * An action which can be executed.
 */
public abstract class Executable
{

    /**
     * Run the execute.
     */
    public abstract void execute();
}
