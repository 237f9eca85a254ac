package com.inet.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class GUIDTest
{
    /**
     * Ids are stored by their text form and read back with valueOf or the String constructor (JSON map keys); the
     * fixed account ids of UserManager must parse too.
     */
    @Test
    public void textFormRoundTrips()
    {
        GUID random = new GUID();
        assertEquals( random, GUID.valueOf( random.toString() ) );
        assertEquals( random.hashCode(), new GUID( random.toString() ).hashCode() );
        assertNotEquals( random, new GUID() );
        assertEquals( "privilegedxdp8fp4k2oym5pv", GUID.valueOf( "privilegedxdp8fp4k2oym5pv" ).toString() );
        assertEquals( -1, Integer.signum( GUID.valueOf( "sys06h5v2a7d2o4ca4vgxwj2l" ).compareTo( GUID.valueOf( "sys09vx03y1xv4fnvrp23ixzl" ) ) ) );
    }

    /**
     * UserGroupPersistenceUnit.getParentID turns a failed parse into "no parent", so bad text must throw.
     */
    @Test
    public void invalidTextThrows()
    {
        assertThrows( IllegalArgumentException.class, () -> GUID.valueOf( "" ) );
        assertThrows( IllegalArgumentException.class, () -> GUID.valueOf( "SYS06H5V2A7D2O4CA4VGXWJ2L" ) );
        assertThrows( NullPointerException.class, () -> new GUID( null ) );
    }
}
