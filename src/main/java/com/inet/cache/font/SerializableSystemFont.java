package com.inet.cache.font;

import com.inet.cache.InetSerializable;

import java.awt.Font;

import javax.annotation.Nonnull;

/**
 * A system {@link Font} that can be stored in a cache by its {@link SystemFontSerializer}.
 */
public class SerializableSystemFont extends Font implements InetSerializable<SerializableSystemFont, SystemFontSerializer>
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance with the name, style, size and attributes of the given font.
     *
     * @param font the font to copy
     */
    public SerializableSystemFont( @Nonnull Font font )
    {
        super( font );
    }

    /**
     * Creates a new instance.
     *
     * @param name the font name
     * @param style the style, e.g. {@link Font#BOLD}
     * @param size the point size
     */
    public SerializableSystemFont( @Nonnull String name, int style, int size )
    {
        super( name, style, size );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public SystemFontSerializer getSerializer()
    {
        return new SystemFontSerializer();
    }
}
