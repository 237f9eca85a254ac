package com.inet.error;

import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoStatus;

import javax.annotation.Nullable;

/**
 * Exception that is thrown when the service is currently not available.
 */
public class ServiceUnavailableException extends RuntimeException implements HasErrorCode
{

  /**
   * Create the exception. The message is filled with the current veto message.
   */
  public ServiceUnavailableException()
  {
    super( currentVetoMessage() );
  }

  @Nullable
  private static String currentVetoMessage()
  {
    // The message is null when no veto is active.
    VetoStatus currentVeto = VetoManager.getInstance().getCurrentVeto();
    if (currentVeto != null){
      return currentVeto.getMessage();
    }
    return null;
  }

  /**
   * Create the exception with an message.
   * @param message the message to display
   */
  public ServiceUnavailableException( String message )
  {
    super( message );
  }

  @Override
  public int getErrorCode()
  {
    // Always this number. ErrorCodeHelper lists it for status 503, so the response is 503 whatever
    // the message.
    return BaseErrorCode.ServiceUnavailable.getErrorCodeNumber();
  }
}
