package com.inet.field.fieldtypes;

import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchTag;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base implementation for a field type.
 *
 * @param <VALUE> The type of values the field type can handle. Using this generic is generally safe and
 *            equal to {@code FieldType<Object>}
 */
public abstract class FieldType<VALUE>
{

    private SearchTag searchTag;

    private String key;

    /** default search priority */
    public static final int DEFAULT_SEARCH_PRIO = 100;

    /**
     * Constructor.
     * 
     * @param key The key of the field type
     * @param displayName the name used for displaying, used for the search tag, see
     *            {@link SearchTag#getDisplayName()}
     */
    public FieldType( @Nonnull String key, @Nonnull Supplier<String> displayName )
    {
        this.key = key;
        // createSearchTag is called from this constructor, before subclass fields are set. The key
        // is assigned first because the built-in tags use getKey().
        searchTag = createSearchTag( displayName );
    }

    /**
     * Return the value of a search entry as string. The value can be {@code null} and can be of any type.
     * 
     * @param value the value of a search entry
     * @return the value as string
     */
    @Nullable
    public abstract String getDisplayValue( @Nullable VALUE value );

    /**
     * Create a new search tag for the field type. Called from the constructor; types that build their tag in
     * {@link #createSearchTag(Supplier, FieldTypeFactory)} keep this default.
     * 
     * @param displayName a lazy provider for the label
     * @return the search tag or {@code null} if no search tage is available
     */
    @Nullable
    protected SearchTag createSearchTag( Supplier<String> displayName )
    {
        return null;
    }

    /**
     * Create the search tag of a field with this type. This default hands on the tag made by
     * {@link #createSearchTag(Supplier)} with the settings of the factory applied.
     * 
     * @param displayName a lazy provider for the label
     * @param fieldTypeFactory the factory whose search settings apply
     * @return the search tag or {@code null} if no search tag is available
     */
    @Nullable
    public SearchTag createSearchTag( Supplier<String> displayName, @Nonnull FieldTypeFactory fieldTypeFactory )
    {
        return searchTag == null ? null : fieldTypeFactory.applyConfiguredChangesToSearchTag( searchTag );
    }

    /**
     * Get the operators that conditions on this type can use.
     * 
     * @return the supported operators; this default offers equality and presence
     */
    @Nonnull
    public Set<FieldOperator> getSupportedOperators()
    {
        return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.IS_NOT_EMPTY );
    }

    /**
     * Evaluate a condition on values of this type, given in their string form (see {@link #asString}).
     * 
     * @param leftValue the value of the field
     * @param rightValue the value to compare with
     * @param operator the operator of the condition
     * @param filters see {@link FieldOperator#evaluate(String, String, Set)}
     * @return true if the condition holds
     */
    public boolean evaluateCondition( @Nullable String leftValue, @Nullable String rightValue, @Nonnull FieldOperator operator,
                                      @Nonnull Set<String> filters )
    {
        return operator.evaluate( leftValue, rightValue, filters );
    }

    /**
     * Get the key of the field.
     * 
     * @return the key of the field, must be set on implementation
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * Gets the search tag of the field.
     * 
     * @return the search tag, if any
     */
    @Nullable
    public SearchTag getSearchTag()
    {
        return searchTag;
    }

    /**
     * Sets the search tag for the type.
     * 
     * @param searchTag the new tag, may be {@code null} to skip searching
     */
    public void setSearchTag( SearchTag searchTag )
    {
        // FieldTypeFactory.auto replaces the tag this way when search options are customized; null
        // disables search for the type.
        this.searchTag = searchTag;
    }

    /**
     * Return the value of a search entry as string. The value can be {@code null} and can be of any type.
     *
     * @param value the value of a search entry
     * @return the value as string
     */
    @Nullable
    public String asString( @Nullable VALUE value )
    {
        // Subclasses override this to produce a form that their valueOf can parse back.
        return StringFunctions.stringValueOf( value );
    }

    /**
     * Parses a string value. Not supported by this base implementation, subclasses override it.
     * 
     * @param value the string to parse, can be {@code null}
     * @return the parsed value, see {@link #asString} for the inverse method
     * @throws UnsupportedOperationException if the type does not support parsing
     */
    @Nullable
    public VALUE valueOf( @Nullable String value )
    {
        // Types without an override fail on the first parse, not at construction.
        throw new UnsupportedOperationException( "in class " + getClass() );
    }
}
