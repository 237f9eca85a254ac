package com.inet.search;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * One hit of a search. After the hits are found, the caller gives each one the data it needs to show itself and the
 * hits are sorted by their rank: the smaller entry is the better hit.
 *
 * @param <ID> the class of the IDs of the searchable objects
 */
public interface SearchResultEntry<ID> extends Comparable<SearchResultEntry<ID>>
{

    /**
     * @return the ID of the found object
     */
    ID getId();

    /**
     * Set the factory that creates the two display lines of this hit.
     *
     * @param factory the factory
     */
    void setResultLinesFactory( ResultLineFactory factory );

    /**
     * Set the cache entry of the found object, its values by tag name.
     *
     * @param cacheEntry the cache entry
     */
    void setCacheEntry( Map<String, Object> cacheEntry );

    /**
     * Set the fields that the display name is made of.
     *
     * @param fieldsIncludeInDisplayName the field names
     */
    void setFieldsInculdeInDisplayName( List<String> fieldsIncludeInDisplayName );

    /**
     * Set the display name of the found object.
     *
     * @param displayName the name, can be null
     */
    void setDisplayName( @Nullable Comparable<?> displayName );

    /**
     * Set the field that the second display line shows.
     *
     * @param field the field name
     */
    void setFieldKeyForSecondResultLine( String field );

    /**
     * @return the first display line
     */
    String getFirstResultLine();

    /**
     * @return the second display line
     */
    String getSecondResultLine();

    /**
     * @return the names of the fields in which the search terms were found
     */
    Set<String> getMatchedFields();
}
