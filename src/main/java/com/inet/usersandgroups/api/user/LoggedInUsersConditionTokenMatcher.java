package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TokenMatcher;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The search tag "loggedin" of the user search: <code>loggedin:true</code> finds the accounts that are logged in,
 * <code>loggedin:false</code> the others. The {@link BaseUserManager} tells it of the logins and logouts.
 */
public class LoggedInUsersConditionTokenMatcher implements TokenMatcher<GUID>
{
    /**
     * Internal key.
     */
    public static final String KEY = "loggedin";

    private final Set<GUID>    loggedIn = ConcurrentHashMap.newKeySet();

    /**
     * An account has logged in.
     *
     * @param id the ID of the account
     */
    void userLoggedIn( @Nonnull GUID id )
    {
        loggedIn.add( id );
    }

    /**
     * An account has logged out.
     *
     * @param id the ID of the account
     */
    void userLoggedOut( @Nonnull GUID id )
    {
        loggedIn.remove( id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getTag()
    {
        return KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName()
    {
        return UsersAndGroups.getFieldDisplayName( KEY );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSuggestedTag()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Iterator<String> createDisplayValuesIterator( @Nullable String token, @Nonnull Predicate<GUID> condition )
    {
        return Arrays.stream( new String[] { Boolean.TRUE.toString(), Boolean.FALSE.toString() } )
                     .filter( value -> token == null || value.startsWith( token.toLowerCase( Locale.ROOT ) ) ).iterator();
    }

    /**
     * The value of an account is "true" if it is logged in, else "false"; it is compared with Equals, Unequals,
     * StartsWith and Contains regardless of case. Other operators match nothing.
     */
    @Override
    public boolean matches( @Nonnull GUID id, @Nonnull SearchCondition condition )
    {
        String value = Boolean.toString( loggedIn.contains( id ) );
        String token = String.valueOf( condition.getRightOperand() ).trim().toLowerCase( Locale.ROOT );
        switch( condition.getOperator() )
        {
            case Equals:
                return value.equals( token );
            case Unequals:
                return !value.equals( token );
            case StartsWith:
                return value.startsWith( token );
            case Contains:
                return value.contains( token );
            default:
                return false;
        }
    }
}
