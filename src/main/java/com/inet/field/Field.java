package com.inet.field;

import com.inet.cache.MemorySize;
import com.inet.classloader.I18nMessages;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.Scope;
import com.inet.logging.LogManager;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValidationException;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A field with a unique key, a default value and a field type that is created by a {@link FieldTypeFactory}.
 * <p>
 * Override {@link #copyValue(Object)} if the value is an array or any other mutable object.<br>
 * Override {@link #validate(Object)} to add further checks of the value.
 */
public abstract class Field<VALUE> implements MemorySize
{

  /**
   * Translations for the Field
   */
  public static final I18nMessages MSG = new I18nMessages( "com.inet.field.i18n.BaseField", Field.class );

  private String                   key;

  private VALUE                    defaultValueField;

  @Nonnull
  private final Class<VALUE>       valueType;

  @Nonnull
  private final Type               genericType;

  private FieldType<VALUE>         fieldType;

  private SearchTag                searchTag;

  /**
   * @param key the unique key
   * @param defaultValue the default value
   * @param typeFactory the factory that returns the corresponding FieldType for this field
   */
  public Field( @Nonnull String key, VALUE defaultValue, @Nonnull FieldTypeFactory typeFactory )
  {
    // Blank keys are rejected before reflection or the factory run.
    this.key = throwIfInvalidKey( key );
    defaultValueField = defaultValue;
    // Reflection needs a subclass that binds VALUE to a concrete type. Otherwise construction
    // throws IllegalArgumentException and the other constructor must be used.
    valueType = FieldUtils.getValueTypeViaReflection( getClass() );
    genericType = FieldUtils.getGenericTypeViaReflection( getClass() );
    initFieldType( typeFactory );
  }

  /**
   * Use this constructor when the generic type of the parent class cannot be identified via Reflection.
   *
   * @param key the unique key
   * @param defaultValue the default value
   * @param typeFactory the factory that returns the corresponding FieldType for this field
   * @param valueClass the class of the value type <VALUE>
   */
  public Field( @Nonnull String key, VALUE defaultValue, @Nonnull FieldTypeFactory typeFactory, @Nonnull Class<VALUE> valueClass )
  {
    this.key = throwIfInvalidKey( key );
    defaultValueField = defaultValue;
    valueType = valueClass;
    // Here the generic type is just the raw class, so type arguments such as the String in
    // List<String> are not available.
    genericType = Objects.requireNonNull( valueClass );
    initFieldType( typeFactory );
  }

  private void initFieldType( @Nonnull FieldTypeFactory typeFactory )
  {
    // This runs from the constructor, so an override of findFieldType sees a subclass whose own
    // fields are not yet set.
    this.fieldType = findFieldType( typeFactory );
    // The label is passed as a supplier, so getLabel is not called while the object is still being
    // constructed.
    this.searchTag = fieldType.createSearchTag( () -> getLabel(), typeFactory );
    // The factory must return a type with exactly this key; a mismatch aborts construction.
    if( !this.key.equals( Objects.requireNonNull( fieldType ).getKey() ) )
    {
      throw new IllegalArgumentException( "Keys of Field and fieldType must be equal!" );
    }
  }

  /**
   * Get the key of the field.
   *
   * @return non null key
   */
  public final @Nonnull String getKey()
  {
    return key;
  }

  /**
   * Get the field type of the field.
   *
   * @return the field type
   */
  public final @Nonnull FieldType<VALUE> getFieldType()
  {
    return fieldType;
  }

  /**
   * Get the search tag searching in this field.
   *
   * @return the search tag
   */
  public final SearchTag getSearchTag()
  {
    return searchTag;
  }

  /**
   * Find the field type
   *
   * @param typeFactory the factory to create the field type
   * @return the field type
   */
  protected FieldType<VALUE> findFieldType( FieldTypeFactory typeFactory )
  {
    return typeFactory.create( this, key, () -> getLabel() );
  }

  /**
   * Create the field type. Must be overridden if you use a field type factory to provide a special field type without
   * label methods.
   *
   * @return new instance
   */
  public @Nonnull FieldType<VALUE> createFieldType()
  {
    throw new UnsupportedOperationException(
                                             "Must override createFieldType in " + getClass() + " when using custom FieldType factory" );
  }

  /**
   * Create the field type. Must be overridden if you use a field type factory to provide a special field type without
   * label methods.
   *
   * @param fieldTypeDependency that was passed by the factoring creating this field type
   * @return new instance
   */
  public @Nonnull FieldType<VALUE> createFieldType( Object fieldTypeDependency )
  {
    throw new UnsupportedOperationException(
                                             "Must override createFieldType in " + getClass() + " when using custom FieldType factory" );
  }

  /**
   * Get the class of the value type
   *
   * @return the value type
   */
  public @Nonnull Class<VALUE> getValueType()
  {
    return valueType;
  }

  /**
   * Get the generic type of the value type
   *
   * @return the value type
   */
  public @Nonnull Type getGenericType()
  {
    return genericType;
  }

  /**
   * Validate the value and return the value. If the value is not valid the default value is return.
   *
   * @param value the value to check
   * @param entryID currently edited entry
   * @return the validated value
   */
  public VALUE getValidOrDefaultValue( VALUE value, @Nullable GUID entryID )
  {
    try
    {
      // Only FieldValidationException falls back to the default. Other runtime exceptions from
      // validate propagate to the caller.
      validate( value );
      return value;
    }
    catch( FieldValidationException ex )
    {
      String logMessage;
      if( entryID != null )
      {
        logMessage = String.format( "Value of the field \"%s\" defined for entry with ID \"%s\" is invalid." +
                                           " Default value will be used instead. Reason: %s",
                                     getKey(), entryID, ex.getMessage() );
      }
      else
      {
        logMessage = String.format( "Value of the field \"%s\" is invalid." +
                                           " Default value will be used instead. Reason: %s",
                                     getKey(), ex.getMessage() );
      }

      // A null value is logged at debug level only; any other invalid value is logged as a
      // warning.
      if( value == null )
      {
        LogManager.getApplicationLogger().debug( logMessage );
      }
      else
      {
        LogManager.getApplicationLogger().warn( logMessage );
      }
    }
    // Reached only after a failed validation. The default goes through copyValue.
    return getDefaultValue();
  }

  /**
   * Check if the value is valid. Throws a {@link FieldValidationException} if not.
   *
   * @param value the value to check
   */
  public void validate( VALUE value )
  {
    // Null always passes this base check. The type test uses the raw class, so generic arguments
    // are not checked.
    if( value != null && !getValueType().isAssignableFrom( value.getClass() ) )
    {
      throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.invalidvaluetype", value.getClass() ) );
    }
  }

  /**
   * Return the default value. In case of an array or an object this value have to return a copy.
   *
   * @return the cloned default value
   */
  public VALUE getDefaultValue()
  {
    // Because this goes through copyValue, a mutable default without an overridden copyValue
    // throws IllegalArgumentException here.
    return copyValue( defaultValueField );
  }

  /**
   * Set a value to use as default value for this field. The value will not be cloned and use directly from the field.
   *
   * @param defaultValue the default value
   */
  public void setDefaultValue( VALUE defaultValue )
  {
    this.defaultValueField = defaultValue;
  }

  /**
   * Copy the value. This method must be overridden when you return an array or any object that can be changed in your
   * return value.
   *
   * @param value the value than should be copied
   * @return a copy of the value
   */
  public VALUE copyValue( VALUE value )
  {
    // These types are treated as immutable and returned shared. Everything else must be copied by
    // an override.
    if( value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof GUID )
    {
      return value;
    }
    throw new IllegalArgumentException( "You need to implement copyValue in class: " + getClass().getName() );
  }

  @Override
  public String toString()
  {
    return getKey();
  }

  @Override
  public long getSizeInMemory()
  {
    return 0;
  }

  /**
   * Get the translated field label.
   *
   * @return the translated field label
   */
  public abstract String getLabel();

  /**
   * Get the translated field label for a specific locale.
   *
   * @param locale the locale for which the field label should be determined
   * @return the translated field label
   */
  public final String getLabel( Locale locale )
  {
    // The locale scope covers only this getLabel call and is closed even if getLabel throws.
    try( Scope s = ClientLocale.scope( locale ) )
    {
      return getLabel();
    }
  }

  /**
   * Check if key is a valid field key: Not null or empty
   *
   * @param key the key to check
   * @return the key if it is valid
   * @throws IllegalArgumentException if the key is invalid
   */
  public static String throwIfInvalidKey( String key )
  {
    // Whitespace-only keys are rejected, but a valid key is returned untrimmed, so " a " stays " a
    // ".
    String error = null;
    if( key == null )
    {
      error = UsersAndGroups.MSG.getMsg( "fieldvalidation.null" );
    }
    else if( key.trim().isEmpty() )
    {
      error = UsersAndGroups.MSG.getMsg( "fieldvalidation.notEmpty" );
    }
    if( error != null )
    {
      throw new IllegalArgumentException( error );
    }
    return key;
  }

  /**
   * Tells if the display value should be rendered
   *
   * @return true for rendering
   */
  public boolean renderDisplayValueInReporting()
  {
    return false;
  }

}
