package com.inet.error;

import javax.annotation.Nonnull;

/**
 * A runtime exception for persistence errors.
 */
public class PersistenceException extends RuntimeException
{
  /**
   * This class is private, so callers recognise the coded variant only through HasErrorCode.
   */
  private static class CodedPersistenceException extends PersistenceException implements HasErrorCode
  {
    private int errorCode;

    public CodedPersistenceException( String error, ErrorCode code )
    {
      super( error );
      // The code is read immediately, so a null code throws NullPointerException here.
      this.errorCode = code.getErrorCodeNumber();
    }

    public CodedPersistenceException( Throwable cause, ErrorCode code )
    {
      super( cause );
      this.errorCode = code.getErrorCodeNumber();
    }

    @Override
    public int getErrorCode()
    {
      return errorCode;
    }
  }

  public PersistenceException( Throwable cause )
  {
    super( cause );
  }

  public PersistenceException( String message )
  {
    super( message );
  }

  public PersistenceException( String message, Throwable cause )
  {
    super( message, cause );
  }

  /**
   * Creates an {@link HasErrorCode} Exception. <br>
   *
   * @param cause the exception to create the PersistenceException
   * @param code the code to use
   * @return an {@link HasErrorCode}Exception with the error code
   */
  public static PersistenceException createWithCode( Throwable cause, @Nonnull ErrorCode code )
  {
    // RuntimeException(Throwable) takes the cause's toString as the message.
    return new CodedPersistenceException( cause, code );
  }

  /**
   * Creates an {@link HasErrorCode} Exception. <br>
   *
   * @param message the error to create the PersistenceException
   * @param code the code to use
   * @return an {@link HasErrorCode}Exception with the error code
   */
  public static PersistenceException createWithCode( String message, ErrorCode code )
  {
    return new CodedPersistenceException( message, code );
  }
}
