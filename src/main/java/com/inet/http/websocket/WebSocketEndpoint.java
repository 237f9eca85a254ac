package com.inet.http.websocket;

import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.CloseReason;
import jakarta.websocket.CloseReason.CloseCodes;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * The web socket endpoint at /websocket, for logged in users: a connection whose HTTP session has no logged in user
 * is closed at once with {@link CloseCodes#VIOLATED_POLICY}.
 */
public class WebSocketEndpoint extends PublicWebSocketEndpoint
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen( Session session, EndpointConfig config )
    {
        HttpSession httpSession = (HttpSession)config.getUserProperties().get( HttpSession.class.getName() );
        GUID userID = httpSession == null ? null : getUserAccountID( httpSession );
        if( userID == null )
        {
            try
            {
                session.close( new CloseReason( CloseCodes.VIOLATED_POLICY, "Login required" ) );
            }
            catch( IOException e )
            {
                onError( session, e );
            }
            return;
        }
        super.onOpen( session, config );
    }

    /**
     * Returns the user logged in with an HTTP session.
     *
     * @param httpSession the session
     * @return the id of the user account, null if nobody is logged in
     */
    private static @Nullable GUID getUserAccountID( HttpSession httpSession )
    {
        SessionStore.setSession( httpSession );
        try
        {
            // the session must be set before calling initUserAccount
            LoginManager.initUserAccount( httpSession );
            return UserManager.getInstance().getCurrentUserAccountID();
        }
        finally
        {
            SessionStore.reset();
            SessionLocal.allRemoveThreadFromSession();
        }
    }
}
