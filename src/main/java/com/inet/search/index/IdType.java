package com.inet.search.index;

import javax.annotation.Nonnull;

/**
 * The type of the IDs of an index and how a leaf of the index tree holds several IDs under one value:
 * <ul>
 * <li>'A': Integer IDs in sorted int arrays ({@link SortedIntSet})</li>
 * <li>'L': any IDs in hash sets ({@link HashIdSet})</li>
 * <li>'S': large sets that are moved into files of their own ({@link IntDiskExtendedSet} for Integer IDs, else
 * {@link DiskExtendedSet} for Comparable IDs)</li>
 * </ul>
 *
 * @param <T> the class of the IDs
 */
public final class IdType<T>
{
    /**
     * Comparable IDs in hash sets, for indexes that live in memory only.
     */
    public static final IdType<Comparable<?>> COMPARABLE = new IdType<>( Comparable.class, 'L' );

    @Nonnull
    private final Class<?> type;

    private final char nodeType;

    /**
     * Create an ID type.
     *
     * @param type the class of the IDs
     * @param nodeType 'A' (only for Integer IDs), 'L' or 'S'
     */
    public IdType( @Nonnull Class<?> type, char nodeType )
    {
        this.type = type;
        this.nodeType = nodeType;
    }

    /**
     * @return the class of the IDs
     */
    @Nonnull
    public Class<?> getType()
    {
        return type;
    }

    /**
     * @return 'A', 'L' or 'S'
     */
    public char getNodeType()
    {
        return nodeType;
    }

    /**
     * @return the class name of the IDs, stored with the index to detect a change of the type
     */
    @Nonnull
    public String getTypeName()
    {
        return type.getName();
    }
}
