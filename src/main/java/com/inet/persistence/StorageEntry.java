/*
 * Gives a read-oriented view of a stored item: path, name, parent, children, content stream,
 * random access, size and modification time. The static resolve turns a URL into an entry by
 * looking up its protocol in a resolver map that is filled once, on first use. Plugin resolvers go
 * in first, then the built-in persistence and file resolvers. A built-in resolver replaces a
 * plugin resolver with the same extension name. FileEntry adapts a java.io.File, and FileResolver
 * hands one out only after a permission check passes.
 */
package com.inet.persistence;

import com.inet.error.ErrorCode;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.file.FileRandomAccessRead;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Resource that describes the storage entry.
 */
public abstract class StorageEntry
{

    /**
     * Resolve an URL to a {@link StorageEntry}
     * 
     * @param url the location
     * @return the {@link StorageEntry} or null if the location can not be resolved
     */
    public static StorageEntry resolve( URL url )
    {
        // A null URL yields null rather than an exception.
        if( url == null )
        {
            return null;
        }
        // Double-checked setup. The volatile flag is read without locking, and the map itself
        // serves as the lock, so only the first caller fills it.
        if( !initialized )
        {
            synchronized( resolvers )
            {
                if( !initialized )
                {
                    ServerPluginManager pm = ServerPluginManager.getInstance();
                    // Plugin resolvers are keyed by extension name. If two plugins share a name,
                    // the one put last wins.
                    List<StorageResolver> pluginResolvers = pm.get( StorageResolver.class );
                    for( StorageResolver resolver : pluginResolvers )
                    {
                        resolvers.put( resolver.getExtensionName(), resolver );
                    }
                    // These two puts come after the plugin loop, so "persistence" and "file"
                    // always end up mapped to the built-in resolvers.
                    register( new PersistenceResolver() );
                    register( new FileResolver() );
                    // Must stay after every put. A thread that sees true reads the map without
                    // taking the lock.
                    initialized = true;
                }
            }
        }
        String protocol = url.getProtocol();
        // Exact string lookup. A protocol with no registered resolver, for example "http", falls
        // through to null.
        StorageResolver resolver = resolvers.get( protocol );
        if( resolver == null )
        {
            return null;
        }
        // The resolver may itself return null, for example when the caller lacks the permission it
        // requires.
        return resolver.resolve( url );
    }

    private static void register( StorageResolver resolver )
    {
        resolvers.put( resolver.getExtensionName(), resolver );
    }

    /**
     * A plain HashMap. It is written only inside the synchronized block before the flag is set,
     * and is only read afterwards.
     */
    private static final HashMap<String, StorageResolver> resolvers = new HashMap<>();

    /**
     * Set once the resolver map is completely filled.
     */
    private static volatile boolean initialized;

    public abstract @Nonnull String getPath();

    public abstract @Nonnull String getName();

    public abstract @Nullable StorageEntry getParent();

    public abstract @Nullable RandomAccessRead getRandomAccessRead();

    public abstract boolean exists();

    /**
     * Get the children of this entry.
     *
     * @return the children
     */
    public abstract @Nonnull List<? extends StorageEntry> getChildren();

    /**
     * Get the current value as inputStream.
     *
     * @return the inputStream or null
     */
    public abstract @Nullable InputStream getInputStream();

    /**
     * Determine the current entry size.
     *
     * @return the entry size
     */
    public abstract long size();

    public abstract @Nonnull URL toURL();

    /**
     * Delete the entry and all its children, but not its parents.
     */
    public abstract void deleteTree();

    /**
     * Get the last modified date in milliseconds.
     *
     * @return last modification in milliseconds
     */
    public abstract long lastModified();

    private static class FileResolver implements StorageResolver
    {

        @Override
        public String getExtensionName()
        {
            return "file";
        }

        @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN",
                             justification = "Abstraction layer for scenarios where otherwise File would be used directly. Secured by permission checks as well." )
        @Override
        public StorageEntry resolve( URL url )
        {
            // Without hosting access to the configuration permission, file URLs resolve to null.
            if( !SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION ) )
            {
                return null;
            }
            File file;
            try
            {
                // Only URISyntaxException is caught here. A URI that the File constructor rejects
                // raises IllegalArgumentException to the caller.
                file = new File( url.toURI() );
            }
            catch( URISyntaxException e )
            {
                return null;
            }
            return new FileEntry( file );
        }

    }

    /**
     * Wraps a File without checking that it exists. Every method asks the file system at call
     * time.
     */
    private static class FileEntry extends StorageEntry
    {

        private File file;

        public FileEntry( File file )
        {
            this.file = file;
        }

        @Override
        public @Nonnull URL toURL()
        {
            try
            {
                return file.toURI().toURL();
            }
            catch( MalformedURLException ex )
            {
                ErrorCode.throwAny( ex );
                return null; // not reached
            }
        }

        @Override
        public void deleteTree()
        {
            IOFunctions.deleteDir( file );
        }

        @Override
        public boolean exists()
        {
            return file.exists();
        }

        @Override
        public InputStream getInputStream()
        {
            // Directories and missing files give null, and so does a failure to open the stream.
            if( file.isFile() )
            {
                try
                {
                    // The caller owns the returned stream and must close it.
                    return new FastBufferedInputStream( new FileInputStream( file ) );
                }
                catch( IOException ex )
                {
                    return null;
                }
            }
            return null;
        }

        @Override
        public String getName()
        {
            return file.getName();
        }

        @Override
        public List<? extends StorageEntry> getChildren()
        {
            ArrayList<FileEntry> entries = new ArrayList<>();
            // listFiles returns null for a plain file or an unreadable directory, which leaves the
            // list empty.
            File[] files = file.listFiles();
            if( files != null )
            {
                for( File f : files )
                {
                    try
                    {
                        entries.add( new FileEntry( f ) );
                    }
                    catch( Exception ex )
                    {
                        // skip illegal file
                    }
                }
            }
            return entries;
        }

        @Override
        public StorageEntry getParent()
        {
            File parentFile = file.getParentFile();
            // A root or a single-name relative path has no parent file, so this gives null.
            return parentFile != null ? new FileEntry( parentFile ) : null;
        }

        @Override
        public String getPath()
        {
            return file.getPath();
        }

        @Override
        public RandomAccessRead getRandomAccessRead()
        {
            try
            {
                // A file that cannot be opened gives null rather than an exception.
                return new FileRandomAccessRead( file );
            }
            catch( FileNotFoundException e )
            {
                return null;
            }
        }

        @Override
        public long lastModified()
        {
            // File.lastModified returns 0 when the file does not exist.
            return file.lastModified();
        }

        @Override
        public long size()
        {
            // Directories report 0, not their File.length. For example, a 2048-byte file gives
            // 2048 and its folder gives 0.
            return file.isFile() ? file.length() : 0;
        }

    }

}
