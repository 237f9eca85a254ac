package com.inet.error;

/**
 * Marker interface for throwable to define that there is an error code available
 */
public interface HasErrorCode
{

  /**
   * @return code to identify the error cause
   */
  public int getErrorCode();
}
