package com.inet.field.fieldtypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.usersandgroups.api.FieldValidationException;

public class FieldTypesTest
{
    /**
     * auto() picks the type per value class; each type parses its text and writes it back, and the field gets a
     * search tag of the type's data type, both from the types that build it with the factory and from the older ones.
     */
    @Test
    @SuppressWarnings( "unchecked" )
    public void autoTypesConvertAndTag()
    {
        GUID guid = new GUID();
        Object[][] cases = { { String.class, FieldTypeString.class, "abc", "abc", SearchDataType.String },
                             { Integer.class, FieldTypeInteger.class, "42", 42, SearchDataType.Integer },
                             { Long.class, FieldTypeDate.class, "1000", 1000L, SearchDataType.Date },
                             { Boolean.class, FieldTypeBoolean.class, "1", true, SearchDataType.IntegerMap },
                             { Double.class, FieldTypeDouble.class, "1.5", 1.5, SearchDataType.Double },
                             { GUID.class, FieldTypeGUID.class, guid.toString(), guid, SearchDataType.ID } };
        for( Object[] c : cases )
        {
            Field<Object> field = field( (Class<Object>)c[0], FieldTypeFactory.auto().withSearchPrio( 7 ) );
            FieldType<Object> type = field.getFieldType();
            assertEquals( c[1], type.getClass() );
            assertEquals( c[3], type.valueOf( (String)c[2] ) );
            assertEquals( c[2], type.asString( c[3] ) );
            assertEquals( c[4], field.getSearchTag().getDataType() );
            assertEquals( 7, field.getSearchTag().getPriority() );
            assertEquals( "Label", field.getSearchTag().getDisplayName() );
        }
        assertEquals( "Yes", field( Boolean.class, FieldTypeFactory.auto() ).getSearchTag().getMapData().get( 1 ) );
    }

    /**
     * withoutSearchTag gives no tag for either kind of type; an unlisted value class is refused unless no tag is asked.
     */
    @Test
    public void withoutSearchTagAndUnlistedTypes()
    {
        assertNull( field( Boolean.class, FieldTypeFactory.auto().withoutSearchTag() ).getSearchTag() );
        assertNull( field( String.class, FieldTypeFactory.auto().withoutSearchTag() ).getSearchTag() );
        assertNull( field( Date.class, FieldTypeFactory.auto().withoutSearchTag() ).getSearchTag() );
        assertThrows( UnsupportedOperationException.class, () -> field( Date.class, FieldTypeFactory.auto() ) );
    }

    /**
     * Illegal values: the integer type's warning from the bundle, a date that is no timestamp, a value of the wrong
     * class that the field rejects and replaces by its default.
     */
    @Test
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void illegalValues()
    {
        Field<Integer> field = field( Integer.class, FieldTypeFactory.auto() );
        NumberFormatException ex = assertThrows( NumberFormatException.class, () -> field.getFieldType().valueOf( "x" ) );
        assertEquals( "The value \"x\" is not valid for the field key.", ex.getMessage() );
        assertNull( new FieldTypeDate( "key", () -> "Label", true ).valueOf( "yesterday" ) );
        Field raw = field;
        assertThrows( FieldValidationException.class, () -> raw.validate( "text" ) );
        field.setDefaultValue( 5 );
        assertEquals( 5, raw.getValidOrDefaultValue( "text", null ) );
    }

    /**
     * Select types show their option labels as search map and compare option paths for IS_OR_IS_BELOW.
     */
    @Test
    public void selectTypes()
    {
        HasSelectOptions options = deleted -> List.of( new SelectOption( "1", "A", null, 0, false, false, "a" ),
                                                       new SelectOption( "2", "B", null, 1, false, false, "a/b" ),
                                                       new SelectOption( "3", "AB", null, 0, false, false, "ab" ) );
        FieldTypeSelect_Int type = new FieldTypeSelect_Int( "key", () -> "Label", options );
        assertEquals( Map.of( 1, "A", 2, "B", 3, "AB" ), type.createSearchTag( () -> "Label", FieldTypeFactory.custom() ).getMapData() );
        assertEquals( "B", type.getDisplayValue( type.valueOf( "2" ) ) );
        assertTrue( type.evaluateCondition( "2", "1", FieldOperator.IS_OR_IS_BELOW, Set.of() ) );
        assertTrue( type.evaluateCondition( "1", "1", FieldOperator.IS_OR_IS_BELOW, Set.of() ) );
        assertFalse( type.evaluateCondition( "3", "1", FieldOperator.IS_OR_IS_BELOW, Set.of() ) );
        assertFalse( type.evaluateCondition( "1", "2", FieldOperator.IS_OR_IS_BELOW, Set.of() ) );
    }

    /**
     * Ordering compares numbers as numbers and never holds for an empty value; filtered values count as empty.
     */
    @Test
    public void operators()
    {
        Set<String> none = Set.of();
        assertTrue( FieldOperator.GREATER_THAN.evaluate( "10", "9", none ) );
        assertTrue( FieldOperator.LESS_THAN.evaluate( "09:30", "10:00", none ) );
        assertFalse( FieldOperator.LESS_OR_EQUAL.evaluate( null, "9", none ) );
        assertTrue( FieldOperator.EQUALS_IGNORECASE.evaluate( "Ab", "aB", none ) );
        assertFalse( FieldOperator.EQUALS.evaluate( "Ab", "aB", none ) );
        assertFalse( FieldOperator.IS_NOT_EMPTY.evaluate( "-", null, Set.of( "-" ) ) );
        assertTrue( FieldOperator.CONTAINS_NOT.evaluate( "abc", "x", none ) );
    }

    /**
     * @param valueClass the value class
     * @param factory the factory of the field type
     * @return a field with the key "key" and the label "Label"
     */
    private static <V> Field<V> field( Class<V> valueClass, FieldTypeFactory factory )
    {
        return new Field<V>( "key", null, factory, valueClass )
        {
            @Override
            public String getLabel()
            {
                return "Label";
            }
        };
    }
}
