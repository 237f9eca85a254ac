package com.inet.plugin;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.ModulePriority;
import com.inet.config.RecoveryConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.net.URL;

/**
 * This objects holds the GUI information of the current product.
 *
 */
public class RemoteGuiInformation {

    /**
     * Setting an empty product name stores the application name instead, so this setter never
     * stores an empty value.
     */
    public static final RecoveryConfigValue<String> PRODUCT_NAME = new RecoveryConfigValue<String>(
                                                                                                   ConfigKey.PRODUCT_NAME ) {

        @Override
        protected void setValue( String strValue )
                throws IllegalArgumentException
        {
            if( StringFunctions.isEmpty( strValue ) ) {
                strValue = ApplicationDescription.get().getApplicationName();
            }
            super.setValue( strValue );
        }
    };

    private ModulePriority modulePriority;

    private String title;

    /**
     * Used until setMainColor is called; the expected format is "#" followed by six hex digits.
     */
    private String mainColor = "#406BBC"; // inet core default color

    private URL logoURL;
    private URL authenticationIconURL;
    private URL faviconURL;
    private URL favIcnsURL;

    private Font defaultHtmlEditorFont;

    /**
     * Create a new instance.
     * 
     * @param modulePriority current module priority
     */
    public RemoteGuiInformation( ModulePriority modulePriority ) {
        this.modulePriority = modulePriority;
        // The title is read once here, so later changes to PRODUCT_NAME do not reach an existing
        // instance.
        this.title = PRODUCT_NAME.get();
    }

    /**
     * @return current module priority
     */
    public ModulePriority getModulePriority() {
        return modulePriority;
    }

    /**
     * Get Page Title
     * 
     * @return Page Title
     */
    public String getTitle() {
        // In recovery mode the current user's name goes in front, e.g. "Admin - Product". The
        // non-breaking spaces keep the separator from wrapping.
        if( ConfigurationManager.isRecoveryMode() ) {
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            if( currentUser != null ) {
                return currentUser.getDisplayName() + "\u00A0 - \u00A0" + title;
            }
        }
        return title;
    }
    
    /**
     * Returns the plain title, without the recovery-mode user prefix.
     */
    public String getProductTitle() {
        return title;
    }

    /**
     * Set logo url.
     * 
     * @param logoURL url
     */
    public void setLogoURL( URL logoURL ) {
        this.logoURL = logoURL;
    }

    /**
     * Get logo url.
     * 
     * @return logo url
     */
    public URL getLogoURL() {
        return logoURL;
    }

    /**
     * @param faviconURL url
     */
    public void setFaviconURL( URL faviconURL ) {
        this.faviconURL = faviconURL;
    }

    /**
     * @param favIcnsURL url
     */
    public void setFavIcnsURL(URL favIcnsURL) {
        this.favIcnsURL = favIcnsURL;
    }

    /**
     * @return The favicon.ico url.
     */
    public URL getFaviconURL() {
        return getFaviconURL(false);
    }

    /**
     * @param icns use icns icon
     * 
     * @return The favicon.ico url.
     */
    public URL getFaviconURL(boolean icns) {
        // The icns URL is used only when it was asked for and has been set; otherwise the favicon
        // URL is returned, which may be null.
        return icns && favIcnsURL != null ? favIcnsURL : faviconURL;
    }

    /**
     * @param authenticationIconURL url
     */
    public void setAuthenticationIconURL( URL authenticationIconURL ) {
        this.authenticationIconURL = authenticationIconURL;
    }

    /**
     * @return authentication icon url.
     */
    public URL getAuthenticationIconURL() {
        return authenticationIconURL;
    }

    /**
     * @param defaultHtmlEditorFont The default font for all html editors.
     */
    public void setDefaultHtmlEditorFont( Font defaultHtmlEditorFont ) {
        this.defaultHtmlEditorFont = defaultHtmlEditorFont;
    }

    /**
     * @return The default font for all html editors.
     */
    public Font getDefaultHtmlEditorFont() {
        return defaultHtmlEditorFont;
    }

    /**
     * @param mainColor color for the web ui in #XXXXXX&nbsp;Format.
     */
    public void setMainColor( String mainColor ) {
        this.mainColor = mainColor;
    }

    /**
     * @return color for the web ui in #XXXXXX&nbsp;Format.
     */
    public String getMainColor() {
        return mainColor;
    }

}
