package com.inet.error;

import com.inet.lib.util.StringFunctions;

import javax.annotation.Nonnull;

/**
 * This exception should be used to wrap an exception with {@link HasErrorCode} in a {@link RuntimeException}. <br>
 * Wrapping cannot be avoided in some cases e.g. in lambda expressions.
 */
public class WrappedRuntimeException extends RuntimeException implements HasErrorCode
{

  private int errorCode;

  /**
   * @param cause an {@link HasErrorCode} that will be wrapped
   */
  public <T extends Throwable & HasErrorCode> WrappedRuntimeException( @Nonnull T cause )
  {
    super( StringFunctions.getUserFriendlyErrorMessage( cause ), cause );
    // The wrapper reports the cause's number, so status mapping in ErrorCodeHelper sees the same
    // code as for the unwrapped cause.
    this.errorCode = cause.getErrorCode();
  }

  /**
   * This constructor can be used when an exception is wrapped to ensure that the error code is used of that.
   *
   * @param cause a Throwable, is can also be an HasErrorCode.
   * @param defaultErrorCode the error code that should be used if the Throwable does not have one
   */
  public WrappedRuntimeException( final Throwable cause, final ErrorCode defaultErrorCode )
  {
    // A coded cause keeps its own message and number. Otherwise the default code's pattern gets
    // the cause's user-friendly message as its first parameter.
    super( cause instanceof HasErrorCode ? cause.getMessage() : defaultErrorCode.getMsg( StringFunctions.getUserFriendlyErrorMessage( cause ) ), cause );
    this.errorCode = cause instanceof HasErrorCode ? ((HasErrorCode)cause).getErrorCode() : defaultErrorCode.getErrorCodeNumber();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getErrorCode()
  {
    return errorCode;
  }

}
