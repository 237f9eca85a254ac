package com.inet.error;

import com.inet.classloader.LoaderUtils;
import com.inet.http.error.HttpFailedException;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.url.URLPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper functions for handling of {@link HasErrorCode}
 */
public class ErrorCodeHelper
{
  /**
   * Maps each number to its constant for every registered enum; read by ErrorCode.valueOf.
   */
  static final Map<Integer, ErrorCode>     registry                        = new ConcurrentHashMap<>();

  /**
   * Every code array below must stay sorted ascending, because all lookups use
   * Arrays.binarySearch. The initial values already are, e.g. -1503 before -1502.
   */
  private static int[]                     noStackCodes                    =
      {
        BaseErrorCode.forbidden.getErrorCodeNumber(),
        BaseErrorCode.InvalidOrigin.getErrorCodeNumber(),
      };

  private static int[]                     unauthorizedCodes               =
      {
          BaseErrorCode.UserLoginRequired.getErrorCodeNumber(),
          BaseErrorCode.UserNotLoggedIn.getErrorCodeNumber()
      };

  private static int[]                     forbiddenCodes =
      {
          BaseErrorCode.forbidden.getErrorCodeNumber(),
          BaseErrorCode.InvalidOrigin.getErrorCodeNumber(),
      };

  private static int[]                     notFoundCodes                   =
      {
         BaseErrorCode.AccessDeniedOrFileNotExists.getErrorCodeNumber()
      };

  private static int[]                     serviceUnavailableCodes                   =
      {
          BaseErrorCode.ServiceUnavailable.getErrorCodeNumber()
      };


  static
  {
    register( BaseErrorCode.class );
  }

  /**
   * register a new ErrorCode enum
   *
   * @param clazz the Class of ErrorCode
   * @param <T> the type of the Enum
   * @throws IllegalStateException thrown if the same ID of the error code is already defined
   */
  public static <T extends Enum<?> & ErrorCode> void register( Class<? extends T> clazz ) throws IllegalStateException
  {
    for( T error : clazz.getEnumConstants() )
    {
      // A number already present from any enum throws IllegalStateException. This includes
      // registering the same enum twice.
      ErrorCode existing = registry.putIfAbsent( error.getErrorCodeNumber(), error );
      if( existing != null )
      {
        throw new IllegalStateException( "Duplicate code: " + error.getErrorCodeNumber() + ", " + existing.getClass() + ", " + clazz );
      }
    }
  }

  /**
   * Add a additional error code that results in a http exception w/o stack trace
   *
   * @param errorCode error code
   */
  public synchronized static void addNoStackCode( ErrorCode errorCode )
  {
    noStackCodes = appendCode( noStackCodes, errorCode );
  }

  /**
   * Add a additional error code that results in http status code 401: Unauthorized
   *
   * @param errorCode error code
   */
  public synchronized static void addUnauthorizedCode( ErrorCode errorCode )
  {
    unauthorizedCodes = appendCode( unauthorizedCodes, errorCode );
  }

  /**
   * Add a additional error code that results in http status code 403: Forbidden
   *
   * @param errorCode error code
   */
  public synchronized static void addForbiddenCode( ErrorCode errorCode )
  {
    forbiddenCodes = appendCode( forbiddenCodes, errorCode );
  }

  /**
   * Add a additional error code that results in http status code 404: Not Found
   *
   * @param errorCode error code
   */
  public synchronized static void addNotFoundCode( ErrorCode errorCode )
  {
    notFoundCodes = appendCode( notFoundCodes, errorCode );
  }

  /**
   * Add a additional error code that results in http status code 503: Service Unavailable
   *
   * @param errorCode error code
   */
  public synchronized static void addServiceUnavailable( ErrorCode errorCode )
  {
    serviceUnavailableCodes = appendCode( serviceUnavailableCodes, errorCode );
  }

  /**
   * Builds a new sorted array instead of changing the old one, so a reader holding the previous
   * array never sees it half-updated. A number already present is ignored.
   */
  private synchronized static int[] appendCode( int[] array, ErrorCode errorCode )
  {
    int code = errorCode.getErrorCodeNumber();
    if( Arrays.binarySearch( array, code ) < 0)
    {
      int length = array.length;
      array = Arrays.copyOf( array, length + 1 );
      array[length] = code;
      Arrays.sort( array );
    }
    return array;
  }

  /**
   * Helper to handle error based on a {@link HasErrorCode}. Check if a stack trace should be shown to the user.
   *
   * @param throwable the throwable to check
   * @param req optional request that can be used for stack omission checks, e.g. omit the stack trace for remote calls
   * @return true if stack trace should not be shown to the user
   */
  public static boolean isHideStackTraceToUser( @Nonnull Throwable throwable, @Nullable HttpServletRequest req )
  {
    if( throwable instanceof HasErrorCode )
    {
      // Codes in noStackCodes hide the stack trace for every caller, local or remote.
      int index = Arrays.binarySearch( noStackCodes, ((HasErrorCode)throwable).getErrorCode() );
      if( index >= 0 )
      {
        return true;
      }
    }
    // Without a request, only the error code can hide the trace.
    if( req == null )
    {
      return false;
    }
    // A non-local X-Forwarded-For hides the trace even when the direct peer is local. Without the
    // header, the peer address decides.
    String remoteName = req.getHeader( "X-Forwarded-For" );
    if( remoteName != null && !URLPermissionChecker.isLocalHost( remoteName ) )
    {
      return true;
    }
    remoteName = req.getRemoteAddr();
    return !URLPermissionChecker.isLocalHost( remoteName );
  }

  private static boolean hasCodeIn( Throwable throwable, int[] array )
  {
    // A throwable without HasErrorCode never matches any list.
    return throwable instanceof HasErrorCode && Arrays.binarySearch( array, ((HasErrorCode)throwable).getErrorCode() ) >= 0;
  }

  /**
   * Check if the throwable has http status code 401: Unauthorized
   *
   * @param throwable the throwable to check
   * @return true if the error results in status 401
   */
  public static boolean isUnauthorizedCode( Throwable throwable)
  {
    return hasCodeIn( throwable, unauthorizedCodes);
  }

  /**
   * Check if the throwable has http status code 403: Forbidden
   *
   * @param throwable the throwable to check
   * @return true if the error results in status 403
   */
  public static boolean isForbiddenCode( Throwable throwable)
  {
    return hasCodeIn( throwable, forbiddenCodes);
  }

  /**
   * Check if the throwable has http status code 404: Not Found
   *
   * @param throwable the throwable to check
   * @return true if the error results in status 404
   */
  public static boolean isNotFoundCode( Throwable throwable)
  {
    // FileNotFoundException maps to 404 without having an error code.
    return hasCodeIn( throwable, notFoundCodes) || throwable instanceof FileNotFoundException;
  }

  /**
   * Check if the throwable has http status code 503: Service Unavailable
   *
   * @param throwable the throwable to check
   * @return true if the error results in status 503
   */
  public static boolean isServiceUnavailable( Throwable throwable)
  {
    return hasCodeIn( throwable, serviceUnavailableCodes);
  }

  /**
   * Get the http status code for the error.
   *
   * @param throwable the error
   * @return the http status code that represents the error
   */
  public static int getHttpStatusCode( Throwable throwable)
  {
    // Order decides when a number is in several lists: 401 beats 404, 404 beats 403, and 403 beats
    // 503. Any listed code beats an HttpFailedException status.
    if( isUnauthorizedCode( throwable ) )
    {
      return  HttpServletResponse.SC_UNAUTHORIZED; // 401
    }

    if( isNotFoundCode( throwable ) )
    {
      return  HttpServletResponse.SC_NOT_FOUND; // 404
    }

    if( isForbiddenCode( throwable ) )
    {
      return  HttpServletResponse.SC_FORBIDDEN; // 403
    }

    if( isServiceUnavailable( throwable ) )
    {
      return  HttpServletResponse.SC_SERVICE_UNAVAILABLE; // 503
    }

    if( throwable instanceof HttpFailedException )
    {
      return  ((HttpFailedException)throwable).getHttpStatusCode();
    }

    return HttpServletResponse.SC_INTERNAL_SERVER_ERROR; // 500
  }

  static ResourceBundle loadBundle( String name, @Nullable Object extensionProvider )
  {
    // The bundle follows the client locale of the current thread.
    return LoaderUtils.getBundle( name, ClientLocale.getThreadLocale(), extensionProvider );
  }

}
