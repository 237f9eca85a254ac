package com.inet.error;

import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;

/**
 * Extension that links an error code number to a help key.
 */
public class ErrorHelpExtension implements NamedExtension
{
  private int errorCodeNumber;

  private String helpKey;

  public ErrorHelpExtension( int errorCodeNumber, @Nonnull String helpKey )
  {
    this.errorCodeNumber = errorCodeNumber;
    this.helpKey = helpKey;
  }

  public ErrorHelpExtension( @Nonnull ErrorCode errorCode, @Nonnull String helpKey )
  {
    this( errorCode.getErrorCodeNumber(), helpKey );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtensionName()
  {
    // The extension is named by the decimal code, e.g. 1510 becomes "1510" and -1502 becomes
    // "-1502".
    return String.valueOf( errorCodeNumber );
  }

  /**
   * Returns the help key that is linked to the error code.
   * @return the help key
   */
  @Nonnull
  public String getHelpKey()
  {
    return helpKey;
  }

}
