package com.inet.error;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public interface ErrorCode
{
  /**
   * @return the name
   */
  public String name();

  /**
   * @return the code
   */
  public int getErrorCodeNumber();

  /**
   * Get the message based on the name and the language resource in the same package
   *
   * @param os the parameter for the {@link MessageFormat} pattern
   * @return the message
   */
  public default String getMsg( final Object... os )
  {
    final String className = getClass().getName();
    // The bundle is looked up beside the implementing class, e.g. com.inet.error.BaseErrorCode
    // reads com.inet.error.LanguageResources.
    ResourceBundle bundle = ErrorCodeHelper.loadBundle( className.substring( 0, className.lastIndexOf( '.' ) ) + '.' + "LanguageResources", getClass() );
    String string = name();
    try
    {
      // A missing key leaves the constant's name as the pattern.
      string = bundle.getString( string );
    }
    catch( Exception ex )
    {
      // ignore and the enum name will be shown to the user
    }

    try
    {
      string = MessageFormat.format( string, os );
    }
    catch( Exception ex )
    {
      // ignore and the message will be shown without parameter
    }
    return string;
  }

  /**
   * @param code the error code
   * @return the ErrorCode or null if the error code is not defined
   */
  public static ErrorCode valueOf( int code )
  {
    return ErrorCodeHelper.registry.get( code );
  }

  /**
   * Throws the given throwable without the need to declare it as checked exception.
   *
   * @param e the throwable to throw
   * @param <E> the type the throwable is cast to
   * @return never returns
   * @throws E always
   */
  @SuppressWarnings( "unchecked" )
  public static <E extends Throwable> E throwAny( Throwable e ) throws E
  {
    // Generics erase this cast, so a checked exception escapes without being declared. The return
    // type only lets callers write "throw throwAny(e)".
    throw (E)e;
  }

}
