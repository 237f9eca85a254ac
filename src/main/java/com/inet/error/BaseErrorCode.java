package com.inet.error;

/**
 * Numbers must be unique across every enum passed to ErrorCodeHelper.register. This enum is
 * registered in that class's static initializer, so reusing one of these numbers in another enum
 * makes registration fail.
 */
public enum BaseErrorCode implements ErrorCode
{
  /**
   * The user is currently not logged in. The error is not thrown, but users can
   * check for it before doing something that requires login.
   */
  UserNotLoggedIn( -1_502 ),
  UserLoginRequired( -1_503 ),
  IllegalPath( 1_501 ),
  AccessDeniedOrFileNotExists( 1_510 ),
  forbidden( 1_512 ),
  /**
   * The service or application is currently unavailable. Throw this error code if a service is currently temporarily not available!
   */
  ServiceUnavailable(1_514),
  /**
   * The Origin header of a request is not valid.
   */
  InvalidOrigin( 1_515 ),

  /**
   * Used when a license is invalid.
   */
  LicenseInvalid( 308 ),
  /**
   * Used when the maximum number of clients for a feature is reached.
   */
  MaxClients( 28 ),
  ;

  private final int errorCodeNumber;

  private BaseErrorCode( int errorCodeNumber )
  {
    this.errorCodeNumber = errorCodeNumber;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getErrorCodeNumber()
  {
    return errorCodeNumber;
  }

}
