package com.inet.search;

/**
 * The data type of the values of a {@link SearchTag}. It decides how values are indexed, converted and compared. The
 * name of the type is stored with every tag index.
 */
public enum SearchDataType
{
    /** Text that a tokenizer splits into lower-case words. */
    String,
    /** An identifier that is indexed as it is, without lower-casing. */
    ID,
    /** Keys with display names from {@link SearchTag#getMapData()}, stored as strings. */
    StringMap,
    /** Keys with display names from {@link SearchTag#getMapData()}, stored as integers. */
    IntegerMap,
    /** Long numbers. */
    Long,
    /** Points in time, stored as Long milliseconds. */
    Date,
    /** Integer numbers. */
    Integer,
    /** Floating point numbers. */
    Double,
    /** Values that an {@link com.inet.search.index.ApiSearchTag} resolves itself; nothing is indexed. */
    Api;

    /**
     * Whether tags of this type take part in a free text search, a search term without a field name. Numbers and dates
     * only take part if the field is named.
     *
     * @return true if a free text search looks into tags of this type
     */
    public boolean allowInTextSearch()
    {
        switch( this )
        {
            case Long:
            case Date:
            case Integer:
            case Double:
                return false;
            default:
                return true;
        }
    }
}
