package com.inet.config.structure.model;

/**
 * A configuration property whose number is entered with a unit.
 */
public class UnitConfigProperty
{
    /**
     * A unit that can be selected for the number of a property.
     */
    public static class Unit
    {
    }
}
