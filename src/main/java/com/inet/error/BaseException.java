package com.inet.error;

import com.inet.lib.util.StringFunctions;

import java.text.MessageFormat;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Only the number is stored. The message is resolved once, at construction, in the client locale
 * of the current thread.
 */
public class BaseException extends Exception implements HasErrorCode
{

  private final int errorCode;

  /**
   * @param errorCode the error code
   * @param cause the cause
   * @param parameters the parameters for the message
   */
  public BaseException( @Nonnull final ErrorCode errorCode, final Throwable cause, final Object... parameters )
  {
    super( buildMessage( errorCode, parameters ), cause );
    // A null code gives number 0 and a message built from the parameters alone.
    this.errorCode = errorCode == null ? 0 : errorCode.getErrorCodeNumber();
  }

  /**
   * @param errorNumber the error code number
   * @param msg the message pattern, used if the error code number is not registered
   * @param cause the cause
   * @param parameters the parameters for the message
   */
  public BaseException( final int errorNumber, final String msg, final Throwable cause, final Object... parameters )
  {
    super( buildMessage( errorNumber, msg, parameters ), cause );
    this.errorCode = errorNumber;
  }

  /**
   * This constructor can be used when an exception is wrapped to ensure that the error code is used of that.
   *
   * @param cause a Throwable, is can also be an HasErrorCode.
   * @param defaultErrorCode the error code that should be used if the Throwable does not have one
   */
  public BaseException( final Throwable cause, final ErrorCode defaultErrorCode )
  {
    // A coded cause keeps its own message and number. Otherwise the default code's pattern gets
    // the cause's user-friendly message as its first parameter.
    super( cause instanceof HasErrorCode ? cause.getMessage() : defaultErrorCode.getMsg( StringFunctions.getUserFriendlyErrorMessage( cause ) ), cause );
    this.errorCode = cause instanceof HasErrorCode ? ((HasErrorCode)cause).getErrorCode() : defaultErrorCode.getErrorCodeNumber();
  }


  /**
   * @param code
   * @param os
   * @return build message
   */
  private static @Nonnull String buildMessage( final ErrorCode code, final Object... os )
  {
    if( code != null )
    {
      return code.getMsg( os );
    }
    return java.util.Arrays.toString( os );
  }

  private static @Nonnull String buildMessage( final int i, final String s, final Object... os )
  {
    // A registered number wins over msg, so msg is only the pattern for unregistered numbers. A
    // pattern that MessageFormat rejects is returned unformatted.
    final ErrorCode code = ErrorCode.valueOf( i );
    if( code != null )
    {
      return code.getMsg( os );
    }
    String message = s;
    try
    {
      message = MessageFormat.format( message, os );
    }
    catch( Exception e )
    {
      // ignore
    }
    return message;
  }

  /**
   * @return the code
   */
  @Override
  public int getErrorCode()
  {
    return errorCode;
  }

}
