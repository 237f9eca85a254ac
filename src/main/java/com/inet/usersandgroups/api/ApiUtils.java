package com.inet.usersandgroups.api;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.DebugUtils;
import com.inet.persistence.MaintenanceMode;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * Utils for the api package.
 */
public class ApiUtils {
    /**
     * Convert the object into a json byte array.
     *
     * @param json the object to json as byte[]
     * @return the data as byte[]
     * @throws IOException occurred exceptions
     */
    public static byte @Nonnull [] toJsonBytes( @Nonnull Object json ) throws IOException {

        FastByteArrayOutputStream bout = new FastByteArrayOutputStream();
        Writer writer;
        // Debug builds write through a UTF8StreamWriter, all others through an EncodedWriter; both
        // target the same buffer.
        if( DebugUtils.DEBUG ) {
            writer = new UTF8StreamWriter( bout );
        } else {
            writer = new EncodedWriter( bout );
        }
        new Json().toJson( json, writer );
        // Closing the writer flushes buffered characters into bout, so it must come before
        // toByteArray.
        writer.close();

        return bout.toByteArray();
    }

    /**
     * Check if the server is currently in maintenance-mode.
     *
     * @return true if maintenance-mode is in progress
     */
    public static boolean isInMaintenance() {
        // Only IN_PROGRESS counts as maintenance; every other state returns false.
        return MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS;
    }
}
