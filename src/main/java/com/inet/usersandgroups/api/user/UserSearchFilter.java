package com.inet.usersandgroups.api.user;

import com.inet.search.command.SearchCommand;

/**
 * Filters for user searches and for access to user account details.
 */
public interface UserSearchFilter
{

  /**
   * Customizes the given user search command.
   *
   * @param searchCommand the command to customize.
   */
  void customizeUserSearch( SearchCommand searchCommand );

  /**
   * Checks whether the current user is allowed to see the details of the given user.
   *
   * @param user the user account to check
   */
  void checkCanSeeUserDetails( UserAccount user );

}
