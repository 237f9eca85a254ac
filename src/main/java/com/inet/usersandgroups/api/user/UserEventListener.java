package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listener interface for changes to user accounts
 */
@InternalApi
public interface UserEventListener
{
  /**
   * A new user account has been created.
   *
   * @param account The created user account.
   */
  void userAccountCreated( @Nonnull UserAccount account );

  /**
   * A user account is about to be updated.
   *
   * @param newAccount The user account instance of the update.
   */
  void userAccountBeforeUpdate( @Nonnull UserAccount newAccount );

  /**
   * A user account has been updated.
   *
   * @param oldAccount The user account instance before the update.
   * @param newAccount The user account instance after the update.
   */
  void userAccountUpdated( @Nonnull UserAccount oldAccount, @Nonnull UserAccount newAccount );

  /**
   * A user account has been deactivated.
   *
   * @param deactivatedAccount The user account instance that has been deactivated.
   */
  void userAccountDeactivated( @Nonnull UserAccount deactivatedAccount );

  /**
   * A user account has been reactivated.
   *
   * @param activatedAccount The user account instance that has been activated.
   */
  void userAccountReactivated( @Nonnull UserAccount activatedAccount );

  /**
   * A user account is about to be deleted.
   *
   * @param account The user account instance.
   */
  void userAccountBeforeDeleted( @Nonnull UserAccount account );

  /**
   * A user account has been deleted.
   *
   * @param account The user account instance.
   */
  void userAccountDeleted( @Nonnull UserAccount account );

  /**
   * Triggered before storing binary data for a user account.
   *
   * @param account user account for which data is stored.
   * @param key key of the data.
   */
  default void beforeStoreBinaryData( @Nonnull UserAccount account, BinaryDataKey key )
  {
    // does nothing by default
  }

  /**
   * Triggered before deleting binary data for a user account.
   *
   * @param account user account for which data is deleted.
   * @param key key of the data.
   */
  default void beforeDeleteBinaryData( @Nonnull UserAccount account, BinaryDataKey key )
  {
    // does nothing by default
  }

  /**
   * Triggered before a user search is executed.
   *
   * @param searchText Text that was passed to the search.
   * @param additionalExpressions List of additional expressions of the search.
   * @param boostingExpressions List of boosting expressions of the search.
   * @param maxResults Max number of expected results.
   * @param searchID Group information of the result, may be <code>null</code>.
   */
  default void beforeUserSearch( String searchText, List<SearchExpression> additionalExpressions,
                                 List<SearchExpression> boostingExpressions, int maxResults,
                                 @Nullable SearchID searchID )
  {
    // does nothing by default
  }
}
