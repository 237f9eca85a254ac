package com.inet.shared.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * A enumeration that can be made from several enumeration instances.
 *
 * @param <E>
 *            the type of the enumeration
 */
public class CompoundEnumeration<E> implements Enumeration<E> {

    private Enumeration<E>[] enumerations;

    private int              pos;

    /**
     * Creates a new compound enumeration. The enumerations are enumerated in the order as they are in the array of
     * enumerations.
     * 
     * @param enumerations
     *            array of enumerations
     */
    @SafeVarargs
    public CompoundEnumeration( @Nonnull Enumeration<E>... enumerations ) {
        this.enumerations = enumerations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreElements() {
        while( pos < enumerations.length ) {
            if( enumerations[pos] != null && enumerations[pos].hasMoreElements() ) {
                return true;
            }
            pos++;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E nextElement() {
        if( !hasMoreElements() ) {
            throw new NoSuchElementException();
        }
        return enumerations[pos].nextElement();
    }
}
