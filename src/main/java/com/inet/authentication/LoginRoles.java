package com.inet.authentication;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * {@link LoginRoles} is an Interface for WebUserRoles.
 * Interface indicate that the implementing {@link LoginProcessor} is supporting Roles.
 *
 */

public interface LoginRoles
{
    /**
     * Get all roles available for this user account id.
     *
     * @return the roles
     */
    @Nonnull
    Set<String> getRoles();
}
