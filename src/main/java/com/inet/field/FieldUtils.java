package com.inet.field;

import com.inet.lib.util.StringFunctions;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;

/**
 * Utility class with helper functions that are related to {@link Field}s
 */
public class FieldUtils
{

  /**
   * Retrieves the class of the generic type of the input class defined through the parameterized type.
   * Example: class B extends Field&lt;ArrayList&lt;String&gt;&gt;
   * B value class is ArrayList
   *
   * @param inputClass input class from which the type parameter is being retrieved (e.g. B)
   * @return the raw class of the type parameter
   * @throws IllegalArgumentException if the generic type declaration is not well formatted
   */
  @SuppressWarnings( "unchecked" )
  public static <V> @Nonnull Class<V> getValueTypeViaReflection( @Nonnull final Class<?> inputClass )
  {
    Type type = getGenericTypeViaReflection( inputClass );
    // a parameterized type is reduced to its raw class
    Type valueType = type;
    if( type instanceof ParameterizedType )
    {
      // E.g. List<String> gives List.class.
      valueType = ((ParameterizedType)type).getRawType();
    }
    // A type variable, such as the T in class X<T> extends Field<T>, is neither a Class nor a
    // ParameterizedType, so this throws.
    if( valueType instanceof Class )
    {
      return (Class<V>)valueType;
    }
    throw new IllegalArgumentException( "Wrong generic type declaration" );
  }

  /**
   * Retrieves the generic type of the input class/interface defined through the parameterized type.
   * Example: class B extends Field&lt;ArrayList&lt;String&gt;&gt;
   * B valueType is ArrayList&lt;String&gt;
   *
   * @param inputClass input class from which the type parameter is being retrieved (e.g. B)
   * @return parameterized type that this field class extends/implements
   * @throws IllegalArgumentException if the generic type declaration is not well formatted
   */
  public static @Nonnull Type getGenericTypeViaReflection( @Nonnull Class<?> inputClass )
  {
    // Walk up the inheritance hierarchy until we get a ParameterizedType class
    // Example: class B extends Field<ArrayList<String>> --> ParameterizedType<ArrayList<String>>
    while( inputClass.getGenericSuperclass() != null && !(inputClass.getGenericSuperclass() instanceof ParameterizedType) )
    {
      // Skips plain subclasses. For C extends B, where B extends Field<List<String>>, C's
      // superclass B is not parameterized, so the walk moves on to B.
      inputClass = inputClass.getSuperclass();
    }

    // cast inputClass.getGenericSuperclass() to ParameterizedType for further examination
    // Example: class B extends Field<ArrayList<String>>
    // genericSuperclass = com.inet.field.Field<java.util.ArrayList<java.lang.String>>
    final Type genericSuperclass = inputClass.getGenericSuperclass();
    // If the walk reaches Object without finding a parameterized superclass, this is null and the
    // method throws.
    if( genericSuperclass instanceof ParameterizedType )
    {
      // Example: class B extends Field<ArrayList<String>>
      // first type argument = java.util.ArrayList<java.lang.String>
      final Type[] actualTypeArguments = ((ParameterizedType)genericSuperclass).getActualTypeArguments();
      if( actualTypeArguments != null && actualTypeArguments.length > 0 )
      {
        // The first parameterized superclass wins even if it is not Field itself, and only its
        // first type argument is used.
        return actualTypeArguments[0];
      }
    }
    throw new IllegalArgumentException( "Wrong generic type declaration" );
  }

  /**
   * Gets the available options that match the filter.
   *
   * @param filter The filter to search
   * @param rangeFrom the start of the results
   * @param rangeTo the maximum number of results
   * @param allOptions all available options with their display names
   * @return The result for the filter, sorted by name
   */
  public static SelectOptionResult getOptions( String filter, int rangeFrom, int rangeTo, Map<? extends Object, String> allOptions )
  {
    // Default ordering is by label, ignoring case. Option keys become strings via toString, and a
    // null key stays null.
    return getOptions( filter, rangeFrom, rangeTo, allOptions, ( o1, o2 ) -> String.CASE_INSENSITIVE_ORDER.compare( o1.getLabel(), o2.getLabel() ),
                       ( o, s ) -> new SelectOption( o == null ? null : o.toString(), s ) );
  }

  /**
   * Gets the available options that match the filter.
   *
   * @param filter The filter to search
   * @param rangeFrom the start of the results
   * @param rangeTo the maximum number of results
   * @param allOptions all available options with their display names
   * @param comparator the comparator to sort the entries
   * @return The result for the filter, sorted by the given comparator
   */
  public static SelectOptionResult getOptions( String filter, int rangeFrom, int rangeTo, Map<? extends Object, String> allOptions,
                                               Comparator<SelectOption> comparator )
  {
    return getOptions( filter, rangeFrom, rangeTo, allOptions, comparator, ( o, s ) -> new SelectOption( o == null ? null : o.toString(), s ) );
  }

  /**
   * Gets the available options that match the filter.
   *
   * @param filter The filter to search
   * @param rangeFrom the start of the results
   * @param rangeTo the maximum number of results
   * @param allOptions all available options with their display names
   * @param selectOptionCreator creator to create the select option entry
   * @return The result for the filter, sorted by name
   */
  public static SelectOptionResult getOptions( String filter, int rangeFrom, int rangeTo, Map<? extends Object, String> allOptions,
                                               BiFunction<Object, String, SelectOption> selectOptionCreator )
  {
    return getOptions( filter, rangeFrom, rangeTo, allOptions, ( o1, o2 ) -> String.CASE_INSENSITIVE_ORDER.compare( o1.getLabel(), o2.getLabel() ),
                       selectOptionCreator );
  }

  /**
   * Gets the available options that match the filter.
   *
   * @param filter The filter to search
   * @param rangeFrom the start of the results
   * @param rangeTo the maximum number of results
   * @param allOptions all available options with their display names
   * @param comparator the comparator to sort the entries
   * @param selectOptionCreator creator to create the select option entry
   * @return The result for the filter, sorted by the given comparator
   */
  public static SelectOptionResult getOptions( String filter, int rangeFrom, int rangeTo, Map<? extends Object, String> allOptions,
                                               Comparator<SelectOption> comparator, BiFunction<Object, String, SelectOption> selectOptionCreator )
  {
    List<SelectOption> result = new ArrayList<>();
    // Filtering is a substring match on the label that ignores case. An empty filter keeps every
    // entry.
    if( !StringFunctions.isEmpty( filter ) )
    {
      // Both the filter and the labels are lowercased with the default locale.
      filter = filter.toLowerCase();
    }
    for( Map.Entry<? extends Object, String> entry : allOptions.entrySet() )
    {
      if( !StringFunctions.isEmpty( filter ) )
      {
        // A non-empty filter drops entries whose label is null.
        if( entry.getValue() == null || !entry.getValue().toLowerCase().contains( filter ) )
        {
          continue;
        }
      }
      result.add( selectOptionCreator.apply( entry.getKey(), entry.getValue() ) );
    }
    // Sorting happens before paging, so each page is a slice of the full sorted list.
    result.sort( comparator );
    // The total counts all matches, not just the returned page.
    int totalResults = result.size();
    if( rangeFrom >= totalResults )
    {
      // A start past the last match returns an empty page but still the full total.
      result.clear();
    }
    else
    {
      // rangeTo is a count, not an end index. With 30 matches, rangeFrom 10 and rangeTo 5 give
      // items 10 to 14, while rangeFrom 28 gives 28 and 29. The result is a view of the sorted
      // list.
      result = result.subList( rangeFrom, Math.min( result.size(), rangeFrom + rangeTo ) );
    }
    return new SelectOptionResult( totalResults, result );
  }

  /**
   * Gets the available options whose label matches the filter, in the given order.
   *
   * @param filter The filter to search
   * @param rangeFrom the start of the results
   * @param rangeTo the maximum number of results
   * @param allOptions all available options
   * @return The result for the filter
   */
  public static SelectOptionResult getOptions( String filter, int rangeFrom, int rangeTo, List<SelectOption> allOptions )
  {
    List<SelectOption> result = new ArrayList<>();
    if( !StringFunctions.isEmpty( filter ) )
    {
      filter = filter.toLowerCase();
    }
    // Unlike the map variants, the given order is kept and the options are returned as they are,
    // not recreated.
    for( SelectOption entry : allOptions )
    {
      if( !StringFunctions.isEmpty( filter ) )
      {
        if( entry.getLabel() == null || !entry.getLabel().toLowerCase().contains( filter ) )
        {
          continue;
        }
      }
      result.add( entry );
    }
    int totalResults = result.size();
    if( rangeFrom >= totalResults )
    {
      result.clear();
    }
    else
    {
      // Same paging as the map variant: rangeTo is a count, not an end index.
      result = result.subList( rangeFrom, Math.min( result.size(), rangeFrom + rangeTo ) );
    }
    return new SelectOptionResult( totalResults, result );
  }
}
