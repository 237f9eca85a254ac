package com.inet.search.index;

import com.inet.lib.util.IOFunctions;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Stores a search index in a folder: each tag in a subfolder as a {@link FileBackedTagIndex}. A reindex is built in a
 * copy, the folder with "_copy" appended to the name, that then replaces the folder.
 *
 * @param <ID> the id type
 */
public class FileSearchIndexPersistence<ID> implements SearchIndexPersistence<ID>
{
    /**
     * Its existence asks for a reindex.
     */
    private static final String REINDEX_MARKER = "reindex.marker";

    private static final String ATTRIBUTES = "index.properties";

    @Nonnull
    private final File directory;

    private IndexSearchEngine<ID> engine;

    /**
     * Create the persistence of an index.
     *
     * @param directory the folder of the index; it is created when the first tag is
     */
    public FileSearchIndexPersistence( @Nonnull File directory )
    {
        this.directory = directory;
    }

    @Override
    public void setEngine( IndexSearchEngine<ID> engine )
    {
        this.engine = engine;
    }

    @Override
    public TagIndex<ID> createTag( @Nonnull SearchTag tag ) throws IOException
    {
        return new FileBackedTagIndex<>( engine, directory, tag );
    }

    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "the names are tag names" )
    public void deleteTag( String tagName ) throws IOException
    {
        FileBackedTagIndex.flushAll();
        IOFunctions.deleteDir( new File( directory, tagName ).toPath() );
    }

    @Override
    public boolean needReindex()
    {
        return new File( directory, REINDEX_MARKER ).exists();
    }

    @Override
    public void markForReindex() throws IOException
    {
        Files.createDirectories( directory.toPath() );
        new File( directory, REINDEX_MARKER ).createNewFile();
    }

    @Override
    public Map<String, String> loadIndexAttributes()
    {
        Map<String, String> attributes = new HashMap<>();
        File file = new File( directory, ATTRIBUTES );
        if( file.exists() )
        {
            Properties properties = new Properties();
            try( InputStream in = new FileInputStream( file ) )
            {
                properties.load( in );
            }
            catch( IOException ex )
            {
                IndexSearchEngine.LOGGER.error( ex );
            }
            properties.forEach( ( key, value ) -> attributes.put( (String)key, (String)value ) );
        }
        return attributes;
    }

    @Override
    public void saveIndexAttributes( @Nonnull Map<String, String> attributes ) throws IOException
    {
        Properties properties = new Properties();
        properties.putAll( attributes );
        Files.createDirectories( directory.toPath() );
        try( OutputStream out = new FileOutputStream( new File( directory, ATTRIBUTES ) ) )
        {
            properties.store( out, null );
        }
    }

    @Override
    public String getName()
    {
        return directory.getName();
    }

    /**
     * Write all pending changes of the index files.
     */
    @Override
    public void saveOutstanding()
    {
        FileBackedTagIndex.flushAll();
    }

    /**
     * Create an empty persistence in the copy folder; an earlier copy is deleted.
     */
    @Override
    public SearchIndexPersistence<ID> copy() throws IOException
    {
        File copy = new File( directory.getParentFile(), directory.getName() + COPY );
        FileBackedTagIndex.flushAll();
        IOFunctions.deleteDir( copy.toPath() );
        FileSearchIndexPersistence<ID> persistence = new FileSearchIndexPersistence<>( copy );
        persistence.setEngine( engine );
        return persistence;
    }

    /**
     * Replace the folder of this index with the folder of the copy; the tag indexes of the copy go on in this folder.
     */
    @Override
    public void replaceWith( SearchIndexPersistence<ID> persistence, Map<SearchTag, TagIndex<ID>> indexedTags ) throws IOException
    {
        File source = ((FileSearchIndexPersistence<ID>)persistence).directory;
        FileBackedTagIndex.flushAll();
        IOFunctions.deleteDir( directory.toPath() );
        Files.createDirectories( source.toPath() );
        Files.move( source.toPath(), directory.toPath() );
        for( TagIndex<ID> tagIndex : indexedTags.values() )
        {
            if( tagIndex instanceof FileBackedTagIndex )
            {
                ((FileBackedTagIndex<ID>)tagIndex).initDirectory( directory );
            }
        }
    }

    @Override
    public void delete()
    {
        FileBackedTagIndex.flushAll();
        IOFunctions.deleteDir( directory );
    }
}
