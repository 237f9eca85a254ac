package com.inet.shared.utils;

/**
 * Utilities regarding images.
 */
public class ImageUtils {
    /**
     * Detects type of provided image based on binary data.
     * 
     * @param imageData also works for other types of binary data, identifies them as 'unknown'.
     * @return string representation of image type (format) or unknown if type could not be recognized.
     */
    public static String detectImageFormat( byte[] imageData ) {
        if( imageData.length >= 8 ) {
            if( imageData[0] == -1 && imageData[1] == -40 ) {
                return "JPEG";
            } else if( imageData[0] == 0 && imageData[1] == 0 && imageData[2] == 0 && imageData[3] == 12 && imageData[4] == 106
                    && imageData[5] == 80 && imageData[6] == 32 && imageData[7] == 32 ) {
                return "JPEG2000";
            } else if( imageData[0] == -119 && imageData[1] == 'P' && imageData[2] == 'N' && imageData[3] == 'G' ) {
                return "PNG";
            } else if( imageData[0] == 'G' && imageData[1] == 'I' && imageData[2] == 'F' ) {
                return "GIF";
            } else if( imageData[0] == 'B' && imageData[1] == 'M' ) {
                return "BMP";
            } else if( imageData[0] == 'I' && imageData[1] == 'I' && imageData[2] == 42 && imageData[3] == 0
                    || imageData[0] == 'M' && imageData[1] == 'M' && imageData[2] == 0 && imageData[3] == 42 ) {
                return "TIFF"; // Little endian (Intel) byte order or big endian (Motorola) byte order
            } else if( imageData[0] == 1 && imageData[1] == 0 && imageData[2] == 0 && imageData[3] == 0 ) {
                return "EMF";
            } else if( imageData[0] == (byte)0xD7 && imageData[1] == (byte)0xCD && imageData[2] == (byte)0xC6
                    && imageData[3] == (byte)0x9A ) {
                return "WMF";
            }
        }
        return "Unknown";
    }
}
