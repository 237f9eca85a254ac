package com.inet.field;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.lib.json.Json;

public class FieldUtilsTest
{
    /**
     * The label filter ignores case, the matches are sorted by label and paged; the total counts all matches.
     */
    @Test
    public void getOptionsFiltersSortsAndPages()
    {
        Map<Integer, String> all = Map.of( 1, "Banana", 2, "apple", 3, "Cherry", 4, "grape" );
        assertEquals( "{\"totalCount\":3,\"options\":[{\"value\":\"1\",\"label\":\"Banana\"},{\"value\":\"4\",\"label\":\"grape\"}]}",
                      json( FieldUtils.getOptions( "A", 1, 5, all ) ) );
        assertEquals( "{\"totalCount\":4,\"options\":[{\"value\":\"2\",\"label\":\"apple\"}]}", json( FieldUtils.getOptions( null, 0, 1, all ) ) );
        assertEquals( "{\"totalCount\":3,\"options\":[]}", json( FieldUtils.getOptions( "a", 3, 5, all ) ) );
    }

    /**
     * @param result a result
     * @return its JSON form without the option members that stay unset here
     */
    private static String json( SelectOptionResult result )
    {
        return new Json().toJson( result ).replace( ",\"iconKey\":null,\"level\":0,\"disabled\":false,\"header\":false,\"path\":null", "" );
    }
}
