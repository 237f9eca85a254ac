package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A configuration property whose number is entered with a unit.
 */
public class UnitConfigProperty
{
    /**
     * A unit that can be selected for the number of a property.
     */
    @JsonData
    public static class Unit
    {
        private String label;

        private double factor;

        /**
         * Create a unit.
         * 
         * @param label the localized label of the unit
         * @param factor the factor from this unit to the base unit of the number
         */
        public Unit( @Nonnull String label, double factor )
        {
            this.label = label;
            this.factor = factor;
        }
    }
}
