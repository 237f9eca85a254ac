package com.inet.usersandgroups.api.takeout;

import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.List;

/**
 * {@link TakeoutDataRenderer} for the FieldType "String List".
 */
public class StringListTakeoutDataRenderer implements TakeoutDataRenderer
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "fieldtype_stringlist";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render( FieldValue fieldValue )
    {
        // The value is a JSON array of strings. The strings are joined with a comma, e.g. ["a","b"] gives "a, b".
        if( StringFunctions.isEmpty( fieldValue.getValue() ) )
        {
            return null;
        }
        List<String> values = new Json().fromJson( fieldValue.getValue(), List.class, String.class );
        return String.join( ", ", values );
    }

}
