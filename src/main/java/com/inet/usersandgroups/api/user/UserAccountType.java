package com.inet.usersandgroups.api.user;

/**
 * The type of a {@link UserAccount}.
 */
public enum UserAccountType
{
    /**
     * A user with the permissions that are given to the account and its groups.
     */
    Standard,

    /**
     * A user that holds every permission.
     */
    Administrator
}
