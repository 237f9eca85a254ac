package com.inet.search.index;

import com.inet.lib.json.Bon;

import java.io.IOException;

/**
 * A object that can saved over bon serilization.
 */
interface Persistable {

    /**
     * Save the given data to the filesystem.
     *
     * @param bon is the json implementation
     * @param file to save
     * @throws IOException if any error over storage
     */
    void save( Bon bon, String file ) throws IOException;
}
