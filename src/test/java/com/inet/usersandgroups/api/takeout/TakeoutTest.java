/*
 * Tests the takeout renderers and providers that the core plugin registers. registerCorePlugin
 * runs the plugin's registration once for the class and fills RENDERERS by extension name, which
 * render then looks up by field type. The renderer test checks each kind of value, including dates
 * that depend on the client locale and on a time zone read from a cookie of a proxied request. The
 * provider test builds a user with three logins and a stay-logged-in value and gathers every
 * provider's tabs into label lines.
 */
package com.inet.usersandgroups.api.takeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.authentication.stayloggedin.StayLoggedInField;
import com.inet.field.SelectOption;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.Scope;
import com.inet.plugin.InetcoreServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.values.BooleanFieldValue;
import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.ui.fields.values.HyperlinkFieldValue;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

public class TakeoutTest
{
    /**
     * Renderers by extension name, filled once before the tests; a second renderer with the same
     * name replaces the first.
     */
    private static final Map<String, TakeoutDataRenderer> RENDERERS = new HashMap<>();

    /**
     * Registers the extensions of the core plugin as the program does and keeps its takeout renderers by name.
     */
    @BeforeAll
    public static void registerCorePlugin()
    {
        new InetcoreServerPlugin().registerExtension( ServerPluginManager.getInstance() );
        ServerPluginManager.getInstance().get( TakeoutDataRenderer.class ).forEach( r -> RENDERERS.put( r.getExtensionName(), r ) );
    }

    private static String render( String fieldType, FieldValue value )
    {
        // A field type with no registered renderer gives a NullPointerException here.
        return RENDERERS.get( fieldType ).render( value );
    }

    /**
     * A request that has only cookies.
     */
    private static HttpServletRequest request( Cookie... cookies )
    {
        // Every method except getCookies answers null; called without cookies it yields a request
        // whose getCookies is an empty array.
        return (HttpServletRequest)Proxy.newProxyInstance( TakeoutTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                                                           ( proxy, method, args ) -> "getCookies".equals( method.getName() ) ? cookies : null );
    }

    /**
     * The core plugin registers 15 renderers, one per field type, and each renders its kind of value; dates and times
     * in the client's locale and time zone (20:00 UTC is the next morning in Tokyo).
     */
    @Test
    public void registeredRenderersRenderTheirValues()
    {
        // The size counts distinct names, so two renderers sharing a name would lower it.
        assertEquals( 15, RENDERERS.size(), RENDERERS.keySet().toString() );
        // The separator comes from the default locale, since these renders run outside any
        // ClientLocale scope.
        char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        // Amounts render with two decimals, so 12.5 becomes 12, the separator and 50, then the
        // currency sign.
        assertEquals( "12" + sep + "50 €", render( "fieldtype_currency", new CurrencyFieldValue( "12.5", "€" ) ) );
        // An empty amount renders as null, not as an empty text.
        assertNull( render( "fieldtype_currency", new CurrencyFieldValue( "", "€" ) ) );
        assertEquals( "Home (https://example.com)", render( "fieldtype_link", new HyperlinkFieldValue( "Home", "https://example.com" ) ) );
        // Without a label the link renders as the URL alone.
        assertEquals( "https://example.com", render( "fieldtype_link", new HyperlinkFieldValue( "", "https://example.com" ) ) );
        assertEquals( "Label", render( "fieldtype_select", new FieldValue( new Json().toJson( new SelectOption( "v", "Label" ) ) ) ) );
        assertEquals( "true", render( "fieldtype_boolean", new BooleanFieldValue( "true" ) ) );
        // Integers are normalized: the plus sign and the leading zero are dropped.
        assertEquals( "42", render( "fieldtype_integer", new FieldValue( "+042" ) ) );
        // A JSON array of strings is joined with a comma and a blank.
        assertEquals( "a, b", render( "fieldtype_stringlist", new FieldValue( "[\"a\",\"b\"]" ) ) );
        assertNull( render( "fieldtype_empty", new FieldValue( "x" ) ) );
        // These text types pass the value through unchanged, line breaks included.
        for( String type : Arrays.asList( "fieldtype_string", "fieldtype_login", "fieldtype_multiline", "fieldtype_timerange" ) )
        {
            assertEquals( "line 1\nline 2", render( type, new FieldValue( "line 1\nline 2" ) ), type );
        }

        // 20 hours after the epoch in milliseconds; Tokyo is 9 hours ahead of UTC, so this is 5 in
        // the morning of the next day there.
        String evening = Long.toString( 20 * 3600 * 1000L );
        // The client time zone is read from the timezone cookie of the request.
        ClientTimezone.setTimeZone( request( new Cookie( "timezone", "Asia/Tokyo" ) ) );
        try( Scope scope = ClientLocale.scope( Locale.GERMANY ) )
        {
            assertEquals( "02.01.1970", render( "fieldtype_date", new FieldValue( evening ) ) );
            assertEquals( "05:00:00", render( "fieldtype_time", new FieldValue( evening ) ) );
            assertEquals( "02.01.1970, 05:00:00", render( "fieldtype_date_time", new FieldValue( evening ) ) );
            // A time that is not a number is returned as given, while the date renderer returns
            // null for it.
            assertEquals( "noon", render( "fieldtype_time", new FieldValue( "noon" ) ) );
            assertNull( render( "fieldtype_date", new FieldValue( "noon" ) ) );
        }
        finally
        {
            // Resets the time zone with a request that has no cookies, so that Tokyo does not
            // carry over into other tests.
            ClientTimezone.setTimeZone( request() );
        }
    }

    /**
     * The takeout of a user lists its logins under the display names of their providers, leaving out a login of an
     * unknown source, and the login it stays logged in with, without the token's hash.
     */
    @Test
    public void takeoutListsTheLoginsOfAUser()
    {
        MutableUserData data = new MutableUserData();
        // The value holds a login name before the colon and a hash after it; only the name may
        // appear in the takeout.
        data.put( StayLoggedInField.INSTANCE, "alice:SECRETHASH" );
        // The third login names a source that no provider knows.
        UserAccount account = new UserAccount( new GUID(), UserAccountType.Standard, true, 0,
                                               List.of( new LoginSettings( "system", "alice", null ), new LoginSettings( "certificate", "CN=alice", null ),
                                                        new LoginSettings( "nosuchsource", "bob", null ) ),
                                               Set.of(), Set.of(), data );
        Map<String, List<String>> tabs = new HashMap<>();
        for( TakeoutDataProvider provider : ServerPluginManager.getInstance().get( TakeoutDataProvider.class ) )
        {
            List<TakeoutData> list = provider.getTakeoutData( account );
            // A provider may return null, which counts as no tabs.
            for( TakeoutData tab : list == null ? List.<TakeoutData> of() : list )
            {
                // Each summary entry's data is cast to a String array and joined with commas; tabs
                // with equal display names overwrite each other in the map.
                tabs.put( tab.getDisplayName(), tab.getSummary().stream().map( e -> e.getLabel() + ": " + String.join( ",", (String[])e.getData() ) ).toList() );
            }
        }
        // Logins are listed under their providers' display names in account order, and the unknown
        // source is left out.
        assertEquals( List.of( "User name and password: alice", "Client certificate: CN=alice" ), tabs.get( "Logins" ) );
        assertEquals( List.of( "Login: alice" ), tabs.get( "Stay logged in" ) );
        // The hash part must appear in no tab.
        assertFalse( tabs.toString().contains( "SECRETHASH" ) );
    }
}
