package com.inet.shared.utils;

/**
 * Help method for color conversion.
 *
 */
class ColorUtilities {

    /**
     * Convert RGB values to HSL.
     *
     * @param r red (0..255)
     * @param g green (0..255)
     * @param b blue (0..255)
     * @param hsl3 the target array or <code>null</code> to create a new array with length 3
     * @return the values hsl in hsl3
     */
    static float[] rgbToHsl( int r, int g, int b, float[] hsl3 ) {
        if( hsl3 == null ) {
            hsl3 = new float[3];
        } else if( hsl3.length < 3 ) {
            throw new IllegalArgumentException( "hsl array must have a length of at least 3" );
        }
        if( r < 0 ) {
            r = 0;
        } else if( r > 255 ) {
            r = 255;
        }
        if( g < 0 ) {
            g = 0;
        } else if( g > 255 ) {
            g = 255;
        }
        if( b < 0 ) {
            b = 0;
        } else if( b > 255 ) {
            b = 255;
        }

        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;

        float max = Math.max( rf, gf );
        float min = Math.min( rf, gf );
        max = Math.max( max, bf );
        min = Math.min( min, bf );

        float d = max - min;
        float l = ( max + min ) / 2f;

        float h;
        float s;
        if( d - 0.01f <= 0 ) {
            h = 0; // achromatic
            s = 0;
        } else {
            if( l < 0.5f ) {
                s = d / ( max + min );
            } else {
                s = d / ( 2 - max - min );
            }
            float r2 = ( ( ( max - rf ) / 6 ) + ( d / 2 ) ) / d;
            float g2 = ( ( ( max - gf ) / 6 ) + ( d / 2 ) ) / d;
            float b2 = ( ( ( max - bf ) / 6 ) + ( d / 2 ) ) / d;

            if( rf == max ) {
                h = b2 - g2;
            } else if( gf == max ) {
                h = ( 1 / 3f ) + r2 - b2;
            } else {
                h = ( 2 / 3f ) + g2 - r2;
            }

            if( h < 0 ) {
                h += 1;
            }
            if( h > 1 ) {
                h -= 1;
            }
        }

        hsl3[0] = h;
        hsl3[1] = s;
        hsl3[2] = l;
        return hsl3;
    }

    /**
     * Convert HSL values to RGB.
     *
     * @param h hue (0..1)
     * @param s saturation (0..1)
     * @param l light (0..1)
     * @param target the target array or <code>null</code> to create a new array with length 3
     * @return the values r,g and b
     */
    static int[] hslToRgb( float h, float s, float l, int[] target ) {
        if( target == null ) {
            target = new int[3];
        } else if( target.length < 3 ) {
            throw new IllegalArgumentException( "rgb array must have a length of at least 3" );
        }
        if( h < 0 ) {
            h = 0;
        } else if( h > 1 ) {
            h = 1;
        }
        if( s < 0 ) {
            s = 0;
        } else if( s > 1 ) {
            s = 1;
        }
        if( l < 0 ) {
            l = 0;
        } else if( l > 1 ) {
            l = 1;
        }

        int r;
        int g;
        int b;
        if( s - 0.01f <= 0 ) {
            r = (int)( l * 255 );
            g = (int)( l * 255 );
            b = (int)( l * 255 );
        } else {
            float q;
            if( l < 0.5f ) {
                q = l * ( 1 + s );
            } else {
                q = l + s - ( s * l );
            }
            float p = ( 2 * l ) - q;
            r = (int)( 255 * hueToRgb( p, q, h + 1 / 3f ) );
            g = (int)( 255 * hueToRgb( p, q, h ) );
            b = (int)( 255 * hueToRgb( p, q, h - 1 / 3f ) );
        }
        target[0] = r;
        target[1] = g;
        target[2] = b;
        return target;
    }

    /**
     * Helper method for the color conversion.
     *
     * @return rgb 0..1
     */
    private static float hueToRgb( float p, float q, float t ) {
        if( t < 0 ) {
            t += 1;
        }
        if( t > 1 ) {
            t -= 1;
        }
        if( 6 * t < 1 ) {
            return p + ( q - p ) * 6 * t;
        }
        if( 2 * t < 1 ) {
            return q;
        }
        if( 3 * t < 2 ) {
            return p + ( q - p ) * ( ( 2 / 3f ) - t ) * 6;
        }
        return p;
    }

}
