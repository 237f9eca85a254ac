package com.inet.error;

/**
 * Wrapper class for an object that implements {@link HasErrorCode} without that you need to implement {@link HasErrorCode} in that object
 */
public class ErrorCodeObject implements HasErrorCode
{

  private final int    errorCode;
  private final Object payload;

  /**
   * Creates a new instance for an object that has an error code
   *
   * @param errorCode the error code
   * @param object the object can be a string or any other object whose toString() is used
   */
  public ErrorCodeObject( int errorCode, Object object )
  {
    // Rejecting null here keeps toString from failing later.
    if( object == null )
    {
      throw new IllegalArgumentException( "Object cannot be null" );
    }
    this.errorCode = errorCode;
    this.payload = object;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getErrorCode()
  {
    return errorCode;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return payload.toString();
  }

  /**
   * Helper to create an object that has an error code depding on the mayHaveErrorCode object
   *
   * @param payload the error or message that should be inserted in the new object
   * @param mayHaveErrorCode if this object implements {@link HasErrorCode} the a new {@link ErrorCodeObject} is created
   * @return a new {@link ErrorCodeObject} with the payload if mayHaveErrorCode has an error code, else the payload
   */
  public static Object create( Object payload, Object mayHaveErrorCode )
  {
    // Without a coded partner, the payload is returned unchanged rather than wrapped. A null
    // payload with a coded partner throws IllegalArgumentException.
    if( mayHaveErrorCode instanceof HasErrorCode )
    {
      // Only the number is taken over; the partner object itself is not kept.
      return new ErrorCodeObject( ((HasErrorCode)mayHaveErrorCode).getErrorCode(), payload );
    }
    return payload;
  }
}
