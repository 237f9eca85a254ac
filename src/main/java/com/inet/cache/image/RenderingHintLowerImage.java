package com.inet.cache.image;

import java.awt.RenderingHints;

/**
 * This {@link RenderingHints.Key} can be used on a graphics to set the scaling mode for text images.
 */
public class RenderingHintLowerImage extends RenderingHints.Key
{

    /**
     * The default scaling mode.
     */
    public static final int DEFAULT = 0;

    /**
     * The scaling mode for improved lower scaling of images.
     */
    public static final int IMPROVELOWERSCALING = 1;

    private static final int textImageScaleHash = "TextImageScale".hashCode();

    private RenderingHintLowerImage()
    {
        super( textImageScaleHash );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCompatibleValue( Object val )
    {
        if( val == null )
            return false;
        if( val instanceof Integer )
        {
            int v = ((Integer)val).intValue();
            return v == DEFAULT || v == IMPROVELOWERSCALING;
        }
        return false;
    }

    /**
     * The {@link RenderingHints.Key} for the rendering hint.
     */
    public static final RenderingHints.Key KEY = new RenderingHintLowerImage();
}
