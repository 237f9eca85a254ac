package com.inet.field.fieldtypes;

import com.inet.field.Field;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory to create FieldType visible for the UI.
 *
 */
public abstract class FieldTypeFactory
{

  /**
   * Create auto instances of FieldType for the supported types.
   * 
   * @return decorator to configure the auto FieldType
   * @see FieldTypeFactory#custom()
   */
  public static FieldTypeFactory auto()
  {
    // Chooses the FieldType by the field's value class. The comparison is by exact Class identity,
    // so a subclass of a listed type is not recognized.
    return new FieldTypeFactory()
    {

      @Override
      public <VALUE> FieldType<VALUE> create( Field<VALUE> field, String key, Supplier<String> displayname )
      {
        // The flag is read when create runs, not when the factory is built, so a
        // withoutSearchTag() call made any time before create still takes effect.
        if( this.skipSearchtag )
        {
          if( field.getValueType() == String.class )
          {
            return (FieldType<VALUE>)FieldTypeString.withoutSearchtag( key );
          }
          if( field.getValueType() == Integer.class )
          {
            return (FieldType<VALUE>)FieldTypeInteger.withoutSearchtag( key );
          }
          if( field.getValueType() == Long.class )
          {
            // Long values are mapped to date field types, in this branch and in the one below.
            return (FieldType<VALUE>)FieldTypeDate.withoutSearchtag( key, true );
          }
          if( field.getValueType() == Boolean.class )
          {
            return (FieldType<VALUE>)FieldTypeBoolean.withoutSearchtag( key );
          }
          if( field.getValueType() == Double.class )
          {
            return (FieldType<VALUE>)FieldTypeDouble.withoutSearchtag( key );
          }
          if( field.getValueType() == GUID.class )
          {
            return (FieldType<VALUE>)FieldTypeGUID.withoutSearchtag( key );
          }
          // Unlisted types do not fail here. They get a generic type that shows the String form,
          // returns no search tag and supports no operators. Unlike the typed variants above, it
          // keeps the given displayname.
          return (FieldType<VALUE>)new FieldType<Object>( key, displayname )
          {

            @Override
            public @Nullable String getDisplayValue( @Nullable Object value )
            {
              return StringFunctions.stringValueOf( value );
            }

            @Override
            public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory fieldTypeFactory )
            {
              return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Set<FieldOperator> getSupportedOperators()
            {
              return Set.of();
            }
          };
        }

        FieldType type = null;
        // These checks are independent, not else-if. A value class can equal only one of them, so
        // at most one assignment happens.
        if( field.getValueType() == String.class )
        {
          type = new FieldTypeString( key, displayname );
        }
        if( field.getValueType() == Integer.class )
        {
          type = new FieldTypeInteger( key, displayname );
        }
        if( field.getValueType() == Long.class )
        {
          type = new FieldTypeDate( key, displayname, true );
        }
        if( field.getValueType() == Boolean.class )
        {
          type = new FieldTypeBoolean( key, displayname );
        }
        if( field.getValueType() == Double.class )
        {
          type = new FieldTypeDouble( key, displayname );
        }
        if( field.getValueType() == GUID.class )
        {
          type = new FieldTypeGUID( key, displayname );
        }

        // Without skipSearchtag, an unlisted value type is an error. Such fields need custom() and
        // their own createFieldType.
        if( type == null )
        {
          throw new UnsupportedOperationException( "Cannot create auto fieldType for type " + field.getValueType()
              + " in " + key + ". Use custom and override createFieldType" );
        }
        return type;
      }
    };
  }

  /**
   * Create a factory using the FieldType from {@link Field#createFieldType()}.
   * 
   * @return decorator to configure the custom FieldType
   * @see FieldTypeFactory#custom()
   * @see FieldTypeFactory#auto()
   */
  public static FieldTypeFactory custom()
  {
    return custom( null );
  }

  /**
   * Create a factory using the FieldType from {@link Field#createFieldType(Object)}.
   * 
   * @param dependency the itemfield that use this field in their {@link ItemField#get(Object)} or set or{@code null} if
   *          the field is used as ItemField it self
   * @return decorator to configure the custom FieldType
   * @see FieldTypeFactory#custom()
   * @see FieldTypeFactory#auto()
   */
  public static FieldTypeFactory custom( Object dependency )
  {
    // create never reads skipSearchtag or the other settings. The field's own type decides whether
    // to pass its tag through applyConfiguredChangesToSearchTag.
    return new FieldTypeFactory()
    {

      @Override
      public <VALUE> FieldType<VALUE> create( Field<VALUE> field, String key, Supplier<String> displayname )
      {
        // A null dependency selects the no-argument createFieldType. Any other value is handed on
        // unchanged.
        if( dependency == null )
        {
          return field.createFieldType();
        }
        return field.createFieldType( dependency );
      }
    };
  }

  /**
   * Settings are shared by every field created through this instance. The with* methods modify
   * this instance and return it. A null value means the default tag's own value is kept.
   */
  protected boolean skipSearchtag = false;

  protected @Nullable Integer searchPrio;

  protected @Nullable SearchDataType searchDataType;

  protected @Nullable SearchTokenizer tokenizer;

  protected @Nullable Boolean supportsNull;

  protected @Nullable BooleanSupplier showInTextSearchStrategy;

  protected @Nullable BooleanSupplier isInTextSearchEnabledStrategy;

  /**
   * Create the FieldType for the given field
   * 
   * @param <VALUE> dataType of the field
   * @param field which should used be the basis for the FieldType
   * @param key of the FieldType. This should be the same key as the given field use in its {@link Field#getKey()}
   * @param label of the field
   * @return the fieldType for the field
   */
  public abstract <VALUE> FieldType<VALUE> create( Field<VALUE> field, String key, Supplier<String> label );

  /**
   * Configure the factory to not return a search tag for the fieldType
   * 
   * @return itself
   */
  public FieldTypeFactory withoutSearchTag()
  {
    skipSearchtag = true;
    return this;
  }

  /**
   * Configure the factory by assigning a priority to search tags. The greater the value, the higher the priority. The
   * default priority is 100.
   * 
   * @param prio The priority of the search tag.
   * @return itself
   */
  public FieldTypeFactory withSearchPrio( int prio )
  {
    searchPrio = prio;
    return this;
  }

  /**
   * Overrides the default search datatype. So just override it if there is need for a different SearchDatatype.
   * 
   * @param type But when you want to that your field can be searched in text search please refer to
   *          {@link SearchDataType#allowInTextSearch()} for the types that support this.
   * @return itself
   */
  public FieldTypeFactory withSearchDataType( SearchDataType type )
  {
    searchDataType = type;
    return this;
  }

  /**
   * Overrides the default tokenizer.
   * 
   * @param tokenizer for the field
   * @return itself
   */
  public FieldTypeFactory withTokenizer( SearchTokenizer tokenizer )
  {
    this.tokenizer = tokenizer;
    return this;
  }

  /**
   * Overrides the default null search option. Some tokenizer and datatypes supports this option and some don't.
   * 
   * @param nullSupported true if it should be able to search null values with this field else false
   * @return itself
   */
  public FieldTypeFactory withNullSupported( boolean nullSupported )
  {
    supportsNull = nullSupported;
    return this;
  }

  /**
   * Overrides the default strategy to check if the search tag is used as suggested tag in the text search. An example
   * of a text search is the search in the navbar. When enabled the value of the search tag is added as a suggestion to
   * the text input. It does not indicate whether a text search is even supported, for this use
   * {@link FieldTypeFactory#withIsInTextSearchEnabled(BooleanSupplier)}.
   * 
   * @param strategy to choose if the search tag is used in a text search or not
   * @return itself
   */
  public FieldTypeFactory withShowInTextSearch( BooleanSupplier strategy )
  {
    showInTextSearchStrategy = strategy;
    return this;
  }

  /**
   * @param showInTextSearch true if the search tag should show in the text search
   * @return itself
   * @see {@link FieldTypeFactory#withShowInTextSearch(BooleanSupplier strategy)}
   */
  public FieldTypeFactory withShowInTextSearch( boolean showInTextSearch )
  {
    // The boolean is captured once, so the strategy always answers the same.
    showInTextSearchStrategy = () -> showInTextSearch;
    return this;
  }

  /**
   * As isTextSearchEnabled behaves similar to isSuggestedTag, it is important to override {@link SearchTag#isSuggestedTag}
   * if you implemented {@link SearchTag#isTextSearchEnabled}
   * 
   * @param methodImpl to check if a search tag should participate in the displayed TextSearch.
   * @return itself
   */
  public FieldTypeFactory withIsInTextSearchEnabled( BooleanSupplier methodImpl )
  {
    isInTextSearchEnabledStrategy = methodImpl;
    return this;
  }

  /**
   * check if the text search strategy is configured
   * 
   * @return false if {@link SearchTag#isTextSearchEnabled} should use the default
   */
  public boolean hasIsInTextSearchEnabledStrategy()
  {
    return isInTextSearchEnabledStrategy != null;
  }

  /**
   * applies the fields from the decorator to the {@link SearchTag}
   * 
   * @param defaultSearchtag the ready build {@link SearchTag}
   * @return the SearchTag with all customized fields of this decorator
   */
  public SearchTag applyConfiguredChangesToSearchTag( final SearchTag defaultSearchtag )
  {
    // With nothing configured, the original tag is returned as is, so its class and overrides stay
    // intact.
    if( searchPrio == null && searchDataType == null && tokenizer == null && supportsNull == null
        && showInTextSearchStrategy == null && isInTextSearchEnabledStrategy == null )
    {
      return defaultSearchtag;
    }
    // The constructor arguments are a snapshot of the settings. The display name is fetched lazily
    // from the default tag on each call.
    return new SearchTag( defaultSearchtag.getTag(),
                          searchDataType == null ? defaultSearchtag.getDataType() : searchDataType,
                          supportsNull == null ? defaultSearchtag.supportsNullValues() : supportsNull,
                          tokenizer == null ? defaultSearchtag.getTokenizer() : tokenizer,
                          searchPrio == null ? defaultSearchtag.getPriority() : searchPrio,
                          () -> defaultSearchtag.getDisplayName(),
                          false )
    {

      @Override
      public boolean isSuggestedTag()
      {
        // Without its own strategy, the default's suggestion still also requires text search to be
        // enabled. The this call makes a configured isTextSearchEnabled apply here too.
        if( showInTextSearchStrategy == null )
        {
          return defaultSearchtag.isSuggestedTag() && isTextSearchEnabled();
        }
        return showInTextSearchStrategy.getAsBoolean() && this.isTextSearchEnabled();
      }

      @Override
      public boolean isTextSearchEnabled()
      {
        if( isInTextSearchEnabledStrategy == null )
        {
          return defaultSearchtag.isTextSearchEnabled();
        }
        return isInTextSearchEnabledStrategy.getAsBoolean();
      }

      // These methods forward to the default tag, so behaviour it overrides, such as map data from
      // a field type, is not lost through the wrapping.
      @Override
      public @Nonnull Map<? extends Comparable<?>, String> getMapData()
      {
        return defaultSearchtag.getMapData();
      }

      @Override
      public @Nonnull String getDisplayValue( Object value )
      {
        return defaultSearchtag.getDisplayValue( value );
      }

      @Override
      public int getPriority()
      {
        // Reads the factory field at call time. A later withSearchPrio on the same factory
        // therefore changes the priority of tags already built; the two strategies behave the same
        // way.
        if( searchPrio != null )
        {
          return searchPrio.intValue();
        }
        return defaultSearchtag.getPriority();
      }

      @Override
      public boolean isPhraseContainsIn( @Nonnull String normalizePhrase, @Nullable Object val )
      {
        return defaultSearchtag.isPhraseContainsIn( normalizePhrase, val );
      }

      @Override
      public boolean showAlsoNonMapValues()
      {
        return defaultSearchtag.showAlsoNonMapValues();
      }

      @Override
      public boolean useDisplaynamesForComparisonSign()
      {
        return defaultSearchtag.useDisplaynamesForComparisonSign();
      }
    };
  }
}
