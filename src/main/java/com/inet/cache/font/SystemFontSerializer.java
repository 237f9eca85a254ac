/*
 * Writes a font as a binary record and reads it back: a length-prefixed UTF-8 name, the style and
 * size as ints, then, only when some text attributes survive normalization, a count followed by
 * key/value pairs. A fixed table links each supported TextAttribute to a string key, and a reverse
 * table built from it in a static block lets reading turn keys back into attributes. The wire type
 * of each value is chosen from its key: boolean, float, RGB int or int. Write and read must agree
 * on the key switch and on the name marker that tells the reader whether attributes follow.
 */
package com.inet.cache.font;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * {@link InetSerializer} for the {@link SerializableSystemFont} value class.
 */
@JsonData
public class SystemFontSerializer implements InetSerializer<SerializableSystemFont, SystemFontSerializer>
{

    private static final String UNDERLINE = "underline";

    private static final String SUPERSCRIPT = "superscript";

    private static final String STRIKETHROUGH = "strikethrough";

    private static final String BACKGROUND = "background";

    private static final String TRACKING = "tracking";

    private static final String KERNING = "kerning";

    private static final String FOREGROUND = "foreground";

    private static final String JUSTIFICATION = "justification";

    private static final String LIGATURES = "ligatures";

    private static final String RUN_DIRECTION = "run_direction";

    private static final String WEIGHT = "weight";

    private static final String WIDTH = "width";

    /**
     * On reading, any name that starts with this text is taken to carry an attribute block after
     * style and size, and the text is stripped from the name.
     */
    private static final String ATT_PREFIX = "#ATTRIBUTED#";

    /**
     * Only these twelve attributes can be stored; normalizeTextAttributes drops every other key,
     * and the strings are the keys written into the stream, so each must also appear in the switch
     * of read.
     */
    private static final Map<TextAttribute, String> ATT_MAP = new HashMap<TextAttribute, String>(){{
        put( TextAttribute.KERNING, KERNING );
        put( TextAttribute.LIGATURES, LIGATURES );
        put( TextAttribute.SUPERSCRIPT, SUPERSCRIPT );
        put( TextAttribute.UNDERLINE, UNDERLINE );
        put( TextAttribute.TRACKING, TRACKING );
        put( TextAttribute.WEIGHT, WEIGHT );
        put( TextAttribute.WIDTH, WIDTH );
        put( TextAttribute.JUSTIFICATION, JUSTIFICATION );
        put( TextAttribute.STRIKETHROUGH, STRIKETHROUGH );
        put( TextAttribute.RUN_DIRECTION, RUN_DIRECTION );
        put( TextAttribute.BACKGROUND, BACKGROUND );
        put( TextAttribute.FOREGROUND, FOREGROUND );
    }};

    /**
     * Reverse map for attribute name to attribute used for reading. Only the name attributes.
     */
    public static final Map<String,TextAttribute> KEY_MAP = new TreeMap<>(  );
    static
    {
        // Inverts ATT_MAP; its string values are distinct, so each key string maps back to exactly
        // one attribute.
        ATT_MAP.entrySet().forEach( e -> KEY_MAP.put(e.getValue(), e.getKey()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream out, SerializableSystemFont font ) throws IOException
    {
        DataOutputStream dos = new DataOutputStream( out );

        // Drops negligible kerning and tracking, unsupported keys, null values, size and family,
        // so only attributes that the switch below can encode are left.
        Map<TextAttribute,?> attributes = normalizeTextAttributes( font.getAttributes() );
        // An attribute whose value has another type than its key is written with is left out, so the count below
        // matches the entries written.
        attributes.entrySet().removeIf( e -> !isWritable( ATT_MAP.get( e.getKey() ), e.getValue() ) );

        String name = font.getName();
        // The marker is added only when at least one attribute remains, so a plain font is written
        // without an attribute block and is read back through the else branch of read.
        if( !attributes.isEmpty() )
        {
            name = ATT_PREFIX + name;
        }
        writeString( dos, name );

        // Style and size come right after the name and before any attributes, in the same order
        // that read consumes them.
        dos.writeInt( font.getStyle() );
        dos.writeInt( font.getSize() );

        if( !attributes.isEmpty() )
        {
            // The count tells read how many key/value pairs to loop over; the removeIf above keeps
            // it equal to the pairs actually written.
            dos.writeInt( attributes.size() );
            for( Map.Entry<TextAttribute,?> entry : attributes.entrySet() )
            {
                String key = ATT_MAP.get( entry.getKey() );
                writeString( dos, key );
                // The value encoding follows the key string; for example WEIGHT 2.0 becomes a
                // 4-byte float, and FOREGROUND Color.RED becomes the int 0xFFFF0000 from getRGB.
                switch( key )
                {
                    case RUN_DIRECTION:
                    case STRIKETHROUGH:
                        dos.writeBoolean( (boolean)entry.getValue() );
                        break;
                    case TRACKING:
                    case WEIGHT:
                    case WIDTH:
                    case JUSTIFICATION:
                        // Any Number is narrowed to float, so a Double value keeps only float
                        // precision.
                        dos.writeFloat( ((Number)entry.getValue()).floatValue() );
                        break;
                    case FOREGROUND:
                    case BACKGROUND:
                        dos.writeInt( ((Color)entry.getValue()).getRGB() );
                        break;
                    case KERNING:
                    case LIGATURES:
                    case SUPERSCRIPT:
                    case UNDERLINE:
                        // intValue truncates a fractional value, so 1.7 is written as 1.
                        dos.writeInt( ((Number)entry.getValue()).intValue() );
                        break;
                }

            }
        }

        // Flushes the wrapper without closing it, so the caller's stream stays open.
        dos.flush();
    }

    /**
     * Accepts a value only if it has the type that write casts to for its key; every key other
     * than the two boolean and two color keys needs a Number, which covers both the float and the
     * int keys.
     */
    private static boolean isWritable( String key, Object value )
    {
        switch( key )
        {
            case RUN_DIRECTION:
            case STRIKETHROUGH:
                return value instanceof Boolean;
            case FOREGROUND:
            case BACKGROUND:
                return value instanceof Color;
            default:
                return value instanceof Number;
        }
    }

    private void writeString( @Nonnull DataOutputStream dos, @Nonnull String key) throws IOException
    {
        // The length prefix counts UTF-8 bytes, not characters; for example "é" is written with
        // length 2.
        byte[] data = key.getBytes( StandardCharsets.UTF_8 );
        dos.writeInt( data.length );
        dos.write( data );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableSystemFont read( InputStream in ) throws IOException
    {
        DataInputStream dis = new DataInputStream(in);

        String name = readString( dis );
        boolean hasAttributes = false;
        // Strips the marker, so the name handed to the Font matches the name written before the
        // marker was added.
        if( name.startsWith( ATT_PREFIX ))
        {
            name = name.substring( ATT_PREFIX.length() );
            hasAttributes = true;
        }

        // These reads mirror the order in write: name, style, size, then the attribute block only
        // when the marker was present.
        int style = dis.readInt();
        int size = dis.readInt();

        if( hasAttributes )
        {
            Map<TextAttribute,Object> attributes = new HashMap<>();

            int attr = dis.readInt();
            for( int i = 0; i < attr; i++ )
            {
                String key = readString( dis );
                // Each case reads exactly the bytes that write produced for the same key, which
                // keeps later pairs aligned in the stream.
                switch( key )
                {
                    case RUN_DIRECTION:
                    case STRIKETHROUGH:
                        boolean b = dis.readBoolean();
                        // KEY_MAP turns the key string back into its TextAttribute.
                        attributes.put( KEY_MAP.get( key ), b );
                        break;
                    case TRACKING:
                    case WEIGHT:
                    case WIDTH:
                    case JUSTIFICATION:
                        float f = dis.readFloat();
                        attributes.put( KEY_MAP.get( key ), f );
                        break;
                    case FOREGROUND:
                    case BACKGROUND:
                        Color c = new Color( dis.readInt() );
                        attributes.put( KEY_MAP.get( key ), c );
                        break;
                    case KERNING:
                    case LIGATURES:
                    case SUPERSCRIPT:
                    case UNDERLINE:
                        int j = dis.readInt();
                        attributes.put( KEY_MAP.get( key ), j );
                        break;
                }

            }

            // Builds the base font from name, style and size first; deriveFont then applies the
            // decoded attributes on top of it.
            Font attributedFont = new Font( name, style, size );
            return new SerializableSystemFont( attributedFont.deriveFont( attributes ) );
        }
        else
        {
            // Without attributes the font is rebuilt from name, style and size alone.
            return new SerializableSystemFont( name, style, size );
        }
    }

    private @Nonnull String readString( @Nonnull DataInputStream dis ) throws IOException
    {
        // Reads the byte count and then exactly that many bytes; readFully throws EOFException if
        // the stream ends early.
        int len = dis.readInt();
        byte[] data = new byte[len];
        dis.readFully( data, 0, len );
        return new String (data, StandardCharsets.UTF_8);
    }

    /**
     * Removes negligible kerning and tracking, all unsupported attributes, all nulls, the size and the family
     * from the given attributes. The given map is modified in place.
     *
     * @param atts the attribute map
     * @return the same map without nulls
     */
    @SuppressWarnings( "unchecked" )
    public static @Nonnull Map<TextAttribute,?> normalizeTextAttributes( Map<TextAttribute,?> atts )
    {
        // Kerning or tracking within 0.001 of zero is treated as absent; for example tracking
        // 0.0005 is removed, so a font with only that attribute is written without an attribute
        // block.
        if(atts.get( TextAttribute.KERNING ) instanceof Number && Math.abs( ((Number)atts.get( TextAttribute.KERNING )).floatValue()) < 0.001)
        {
            atts.remove( TextAttribute.KERNING );
        }

        if(atts.get( TextAttribute.TRACKING ) instanceof Number && Math.abs( ((Number)atts.get( TextAttribute.TRACKING )).floatValue()) < 0.001)
        {
            atts.remove( TextAttribute.TRACKING );
        }

        // Removing through the iterator lets entries be dropped while the key set is being walked.
        Iterator<TextAttribute> it = atts.keySet().iterator();
        for( ;it.hasNext(); )
        {
            TextAttribute att = it.next();
            if(!ATT_MAP.containsKey( att ) || atts.get( att ) == null)
            {
                it.remove();
            }
        }

        // remove size and family
        atts.remove( TextAttribute.SIZE );
        atts.remove( TextAttribute.FAMILY );
        return atts;
    }
}
