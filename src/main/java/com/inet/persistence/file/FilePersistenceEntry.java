/*
 * Maps a persistence path to a file below a root directory, where one entry can hold both a value
 * and children. When an entry is a directory, its value lives in a child file named "!data", and
 * dataFile, size and deleteValue take that into account. Writes go through openOutputStream, which
 * first turns any plain file standing in the way of an ancestor into a directory that keeps the
 * old content as "!data". Deletions then remove parent directories that have become empty. search
 * walks the tree depth first using a stack of per-directory queues and matches full file paths
 * against a regular expression.
 */
package com.inet.persistence.file;

import com.inet.error.ErrorCode;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * A {@link PersistenceEntry} that is a file in the local file system.
 */
class FilePersistenceEntry extends PersistenceEntry
{
    /**
     * Shared with every entry resolved from this one, so parents, children and move targets stay
     * under the same base directory.
     */
    final File   root;

    /**
     * A regular file holds only a value. A directory holds children and, optionally, a "!data"
     * value file.
     */
    final File   file;

    /**
     * the internal path
     */
    private final String path;

    /**
     * Name of the file that holds an entry's value when the entry is also a directory.
     */
    private final static String DATA = "!data";

    /**
     * Create a new entry
     *
     * @param root the root
     * @param path the path of this entry
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "path is checked" )
    FilePersistenceEntry( File root, String path )
    {
        Objects.requireNonNull( root );
        this.root = root;
        this.path = PersistenceHelper.checkName( path );
        // The first character of the checked path is dropped, so a path such as /a/b maps to
        // root/a/b.
        file = new File( root, this.path.substring( 1 ) );
    }

    @Override
    @Nonnull
    public String getPath()
    {
        return path;
    }

    @Nonnull
    public FilePersistenceEntry resolveEntry( @Nonnull String path )
    {
        // The result is checked again by the constructor, so invalid names are rejected there.
        String resolvedPath = PersistenceHelper.resolve( this.path, path );
        return new FilePersistenceEntry( root, resolvedPath );
    }

    @Override
    public FilePersistenceEntry getParent()
    {
        String parentPath = PersistenceHelper.getParentPath( path );
        if( parentPath == null )
        {
            // The root has no parent. deleteEmptyParents relies on this to end its loop.
            return null;
        }
        return new FilePersistenceEntry( root, parentPath );
    }

    @Override
    public boolean exists()
    {
        // The check runs inside doPrivileged, so it works under a security manager for callers
        // that lack file permission.
        return AccessController.doPrivileged( (PrivilegedAction<Boolean>)() -> file.exists() ).booleanValue();
    }

    @Override
    @Nonnull
    public List<@Nonnull PersistenceEntry> getChildren()
    {
        List<@Nonnull PersistenceEntry> children = new ArrayList<>();
        // Null when this is not a directory or cannot be listed, which yields an empty list.
        File[] files = file.listFiles();
        if( files != null )
        {
            String thisPath = getPath();
            for( File child : files )
            {
                try
                {
                    String childPath = PersistenceHelper.resolve( thisPath, child.getName() );
                    children.add( new FilePersistenceEntry( root, childPath ) );
                }
                catch( Exception ex )
                {
                    // the child file name is invalid, just skip the file
                }
            }
        }
        return children;
    }

    @Override
    @Nonnull
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    public Iterable<PersistenceEntry> search( @Nonnull String searchPattern )
    {
        // The search pattern is appended to this entry's file path, so it is matched against whole
        // paths of descendants, not bare names.
        Pattern pattern = Pattern.compile( PersistenceHelper.searchPatternToRegex( new File( file, searchPattern ).toString() ) );
        // Cut from each matched path to rebuild the entry path. For example, with root /data, the
        // match /data/a/b becomes /a/b.
        int dirOffset = root.toString().length();
        return () -> new Iterator<PersistenceEntry>()
        {
            // Each element holds the not yet visited files of one directory level, with the
            // deepest level last.
            private final ArrayDeque<ArrayDeque<File>> dirStack = new ArrayDeque<>();

            // Look-ahead filled by hasNext and cleared by nextEntry. Null means not yet computed
            // or exhausted.
            private PersistenceEntry                   next;
            {
                // Starts with this entry's direct children. If the entry is not a directory, the
                // iterator is empty from the start.
                File[] files = file.listFiles();
                if( files != null )
                {
                    dirStack.add( new ArrayDeque<>( Arrays.asList( files ) ) );
                }
            }

            @Override
            public boolean hasNext()
            {
                if( next == null )
                {
                    // calculate next value
                    loop : while( true )
                    {
                        ArrayDeque<File> currentDir = dirStack.peekLast();
                        if( currentDir == null )
                        {
                            break;
                        }

                        File nextFile = currentDir.pollLast();
                        // An exhausted level is popped and the walk continues with its parent
                        // level.
                        if( nextFile == null )
                        {
                            dirStack.removeLast();
                            continue;
                        }

                        File[] subDir = nextFile.listFiles();
                        // A directory's children are pushed whether or not the directory itself
                        // matches, so they are visited next and the walk is depth first.
                        if( subDir != null )
                        {
                            dirStack.add( new ArrayDeque<>( Arrays.asList( subDir ) ) );
                        }
                        String path = nextFile.getAbsolutePath();
                        if( !pattern.matcher( path ).matches() )
                        {
                            continue loop;
                        }

                        path = path.substring( dirOffset );
                        try
                        {
                            next = new FilePersistenceEntry( root, path );
                            break;
                        }
                        catch( Exception ex )
                        {
                            // the name of that file is not a valid PersistenceEntry
                        }
                    }
                }
                return next != null;
            }

            public PersistenceEntry nextEntry()
            {
                if( !hasNext() )
                {
                    throw new NoSuchElementException();
                }
                PersistenceEntry n = next;
                next = null;
                return n;
            }

            @Override
            public PersistenceEntry next()
            {
                return nextEntry();
            }
        };
    }

    File dataFile()
    {
        // A directory stores its value in "!data", while a plain file is the value itself.
        return file.isDirectory() ? new File( file, DATA ) : file;
    }

    @Override
    public String getString()
    {
        try
        {
            return IOFunctions.readString( dataFile(), StandardCharsets.UTF_8 );
        }
        catch( IOException e )
        {
            // A missing value or any read failure gives null instead of an exception.
            return null;
        }
    }

    @Override
    public byte[] getBytes()
    {
        try
        {
            return IOFunctions.readBytes( dataFile() );
        }
        catch( IOException e )
        {
            return null;
        }
    }

    @Override
    public InputStream getInputStream()
    {
        try
        {
            return new FastBufferedInputStream( new FileInputStream( dataFile() ) );
        }
        catch( IOException e )
        {
            return null;
        }
    }

    @Override
    public RandomAccessRead getRandomAccessRead()
    {
        try
        {
            return new FileRandomAccessRead( dataFile() );
        }
        catch( FileNotFoundException e )
        {
            // Only a missing file is turned into null.
            return null;
        }
    }

    @Override
    public void setString( @Nonnull String content )
    {
        // Encoded as UTF-8 to match getString.
        setBytes( content.getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public void setBytes( byte @Nonnull [] content )
    {
        try(FileOutputStream os = openOutputStream())
        {
            os.write( content );
        }
        catch( IOException e )
        {
            // The IOException is passed to ErrorCode.throwAny instead of being declared by this
            // method.
            ErrorCode.throwAny( e );
        }
    }

    @Override
    public void setInputStream( @Nonnull InputStream input )
    {
        try(FileOutputStream os = openOutputStream())
        {
            IOFunctions.copyData( input, os );
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
        }
    }

    /**
     * Return a stream to write data into the persistence.
     *
     * @return output stream
     */
    @Nonnull
    public FileOutputStream openOutputStream()
    {
        /* try to create the output stream. If the file already exists as directory the output stream creation fails. Than we try
         * to store the data in a deeper file "path/!data". If the output stream creation failed again we test if a parent
         * directory is a file and if needed we reorganize the directories to save the data in the same parent directory. */
        createParentDirs();

        try
        {
            // The first attempt treats the entry as a plain file.
            return new FileOutputStream( file );
        }
        catch( IOException e )
        {
            // file already exists and is a directory
            if( file.isDirectory() )
            {
                try
                {
                    // The path is already a directory, so the value goes into its "!data" child.
                    File dataFile = new File( file, DATA );
                    return new FileOutputStream( dataFile );
                }
                catch( IOException e1 )
                {
                    // The original exception is handed on, not the one from the "!data" attempt.
                    ErrorCode.throwAny( e );
                }
            }
            // If the parent is still not a directory, the parents are created again. The method
            // retries itself only if that produced a directory; otherwise the first exception is
            // thrown.
            if( !file.getParentFile().isDirectory() )
            {
                createParentDirs();
                if( file.getParentFile().isDirectory() )
                {
                    return openOutputStream();
                }
            }
            throw ErrorCode.throwAny( e );
        }
    }

    private void createParentDirs()
    {
        File f2;
        // f2 keeps the direct parent while f1 climbs up to the nearest existing directory or plain
        // file.
        File f1 = f2 = file.getParentFile();

        while( !f1.isDirectory() )
        {
            if( f1.isFile() )
            {
                // move the content of file f1 into a new directory with the same name
                File newDir = new File( f1.getParentFile(), DATA + '_' );
                f1.renameTo( newDir );
                f1.mkdir();
                newDir.renameTo( new File( f1, DATA ) );
                break;
            }
            f1 = f1.getParentFile();
        }
        // mkdirs runs only if the direct parent was not already a directory. If the converted file
        // was the direct parent itself, it is a directory by now.
        if( f1 != f2 )
        {
            f2.mkdirs();
        }
    }

    @Override
    public long size()
    {
        // A directory reports the size of its "!data" file, which is 0 when it has none.
        if( file.isDirectory() )
        {
            return new File( file, DATA ).length();
        }
        return file.length();
    }

    @Override
    public void deleteTree()
    {
        if( IOFunctions.deleteDir( file ) )
        {
            deleteEmptyParents();
        }
        else if( file.exists() )
        {
            try
            {
                // retry the deletion with NIO
                IOFunctions.deleteDir( file.toPath() );
            }
            catch( IOException e )
            {
                ErrorCode.throwAny( e );
            }
            if( file.exists() )
            {
                ErrorCode.throwAny( new IOException( "Persistence entry was not deleted: " + getPath() ) );
            }
            deleteEmptyParents();
        }
    }

    @Override
    public void deleteValue()
    {
        if( file.isDirectory() )
        {
            // The value is removed first. Deleting the directory afterwards only succeeds if it
            // has no children, so children are kept.
            new File( file, DATA ).delete();
        }
        if( file.delete() )
        {
            deleteEmptyParents();
        }
    }

    private void deleteEmptyParents()
    {
        FilePersistenceEntry pe = this;
        while( (pe = pe.getParent()) != null )
        {
            // Deleting a directory fails while it still has content, so the climb stops at the
            // first parent that is not empty.
            if( !pe.file.delete() )
            {
                break;
            }
        }
    }

    @Override
    public long lastModified()
    {
        return file.lastModified();
    }

    @Override
    public void moveTo( @Nonnull String newPath ) throws IllegalStateException, IllegalArgumentException
    {
        // Paths of length 0 or 1 are the root, which cannot be moved.
        if( path.length() <= 1 )
        {
            throw new IllegalStateException( "Persistence root can't moved" );
        }
        // The target is resolved relative to this entry's path and then validated.
        newPath = PersistenceHelper.checkName( PersistenceHelper.resolve( path, newPath ) );
        if( newPath.length() <= 1 )
        {
            throw new IllegalArgumentException( "can not moved to the root" );
        }

        FilePersistenceEntry other = resolveEntry( newPath );

        if( other.exists() )
        {
            throw new IllegalStateException( "target already exists" );
        }

        // Blocks moving /a into /a/b. The trailing slash keeps a sibling such as /ab allowed.
        if( newPath.startsWith( path + "/" ) )
        {
            throw new IllegalArgumentException( "You can't move to a sub folder" );
        }
        Path sourcePath = file.toPath();
        Path targetPath = other.file.toPath();

        try
        {
            other.file.getParentFile().mkdirs();
            // Called without options, Files.move does not overwrite, so it also fails if the
            // target appears after the existence check.
            Files.move( sourcePath, targetPath );
        }
        catch( IOException e )
        {
            // IO failures are wrapped as IllegalStateException to match the declared exceptions.
            throw new IllegalStateException( e );
        }
    }

    @Override
    @Nonnull
    public OutputStream getOutputStream()
    {
        // Shares openOutputStream, so writes to a directory entry go into its "!data" file.
        return openOutputStream();
    }

    @Override
    @Nonnull
    public PersistenceEntry resolve( @Nonnull String path ) throws NullPointerException, IllegalArgumentException
    {
        return resolveEntry( path );
    }

}
