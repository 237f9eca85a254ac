package com.inet.file;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * FileCombiner is used to combine other files.
 *
 */
@InternalApi
public class FileCombiner
{

    /**
     * Creates a new instance.
     *
     * @param appKey the application key for which the resources should be loaded
     */
    public FileCombiner( String appKey ) {
        // Uses every description registered with the plugin manager, including those of other
        // applications; they are filtered by appKey below.
        this( appKey, ServerPluginManager.getInstance().get( CombinedFileDescription.class ) );
    }

    /**
     * Creates a new instance.
     *
     * @param appKey                   the application key for which the resources should be loaded
     * @param combinedFileDescriptions to load the resources
     */
    public FileCombiner( String appKey, List<? extends CombinedFileDescription> combinedFileDescriptions ) {
        // Sorts the given list in place, so it must be modifiable, otherwise
        // UnsupportedOperationException is thrown. Collections.sort is stable, so descriptions
        // with equal priority keep their list order.
        Collections.sort( combinedFileDescriptions, new Comparator<CombinedFileDescription>()
        {
            /**
             * Priority to set the order of applying (low numbers first)
             *
             * @param o1 first CombinedFileDescription
             * @param o2 second CombinedFileDescription
             * @return the result to sort the list by {@link CombinedFileDescription#getPrio()} value
             */
            private int comparePrio( CombinedFileDescription o1, CombinedFileDescription o2 ) {
                // Ascending by priority, e.g. -5 before 0 before 10.
                return o1.getPrio() - o2.getPrio();
            }

            @Override
            public int compare( CombinedFileDescription o1, CombinedFileDescription o2 ) {
                return comparePrio( o1, o2 );
            }
        } );
        // get the content from every description and add them to the combinedFiles
        for( CombinedFileDescription combinedFileDescription : combinedFileDescriptions ) {
            // appKey must not be null as soon as the list is non-empty, or equals throws
            // NullPointerException.
            if( !appKey.equals( combinedFileDescription.getAppKey() ) ) {
                continue;
            }
            String resourceName = combinedFileDescription.getResourceName();
            // The description with the lowest priority for a resource name becomes the base; later
            // ones append their URLs, messages and runtime data in priority order. The base's mime
            // type is kept and later mime types are ignored.
            CombinedFile existingCombinedFile = combinedFiles.get( resourceName );
            if( existingCombinedFile != null ) {
                existingCombinedFile.addAll( combinedFileDescription.getCombinedFile() );
                ArrayList<I18nMessages> msgs = combinedFileDescription.getCombinedFile().getMessages();
                if( msgs != null ) {
                    for( I18nMessages msg : msgs ) {
                        existingCombinedFile.addMessages( msg );
                    }
                }
                ArrayList<RuntimeData> runtimeDatas = combinedFileDescription.getCombinedFile().getRuntimeDatas();
                if( runtimeDatas != null ) {
                    for( RuntimeData runtimeData : runtimeDatas ) {
                        existingCombinedFile.addRuntimeData( runtimeData );
                    }
                }
            } else {
                // A copy is stored so that merging later descriptions never changes the
                // CombinedFile held by the registered description.
                combinedFiles.put( resourceName, new CombinedFile( combinedFileDescription.getCombinedFile() ) );
            }
        }
    }

    /**
     * Declared after the constructors, but field initializers run before the constructor body, so
     * the map exists when the loop above fills it.
     */
    private HashMap<String, CombinedFile> combinedFiles = new HashMap<>();

    /**
     * Get the combined file
     *
     * @param file the name of the file
     * @return the CombinedFile object or null
     */
    public CombinedFile getCombinedFile( String file ) {
        // Returns null when no description of this application has that resource name.
        return combinedFiles.get( file );
    }

    @InternalApi
    public static class CombinedFile extends ArrayList<URL>
    {
        /**
         * The messages and runtime data lists stay null until the first add, so their getters may
         * return null.
         */
        private ArrayList<I18nMessages> messages;

        private ArrayList<RuntimeData>  runtimeDatas;

        private String                  mimeType;

        /**
         * -1 means not yet computed.
         */
        private long                    lastModified = -1;

        /**
         * Creates a new instance.
         *
         * @param mimeType for the file e.g. text/javascript
         * @param fileUrls urls to add their content to the combinedFiles
         */
        public CombinedFile( String mimeType, URL... fileUrls ) {
            this.mimeType = mimeType;
            // Goes through the checked add, so a null in fileUrls throws NullPointerException.
            for( URL url : fileUrls ) {
                add( url );
            }
        }

        /**
         * Copy ctor.
         *
         * @param other CombinedFile object to be copied
         */
        private CombinedFile( @Nonnull CombinedFile other ) {
            // Shallow copy: the lists are new, but URLs, messages and runtime data objects are
            // shared. lastModified is not copied, so the copy computes it again.
            super( other );
            mimeType = other.mimeType;
            if( other.messages != null )
                messages = new ArrayList<>( other.messages );
            if( other.runtimeDatas != null )
                runtimeDatas = new ArrayList<>( other.runtimeDatas );
        }

        /**
         * Adds the given URL.
         *
         * @param url the URL to add
         * @return true
         * @throws NullPointerException if the URL is null
         */
        @Override
        @Deprecated
        public boolean add( URL url ) {
            // Rejects null so that getData and getLastModified never meet a null URL.
            if( url == null ) {
                throw new NullPointerException( "URL is NULL" );
            }
            return super.add( url );
        }

        /**
         * Add an java resource from a class.
         *
         * @param clazz class to load the resource
         * @param name  of the resource e.g: "plugin.js"
         */
        public void add( @Nonnull Class<?> clazz, @Nonnull String name ) {
            // Class.getResource resolves a name without a leading "/" relative to the package of
            // clazz; a missing resource fails at once with the name and class loader in the
            // message.
            URL url = clazz.getResource( name );
            if( url == null ) {
                throw new NullPointerException( "URL is NULL for resource: " + name + " on class loader: "
                        + clazz.getClassLoader() );
            }
            super.add( url );
        }

        /**
         * checks all resources for last modification and returns the latest.
         *
         * @return the last modified in {@link System#currentTimeMillis()} or {@link System#currentTimeMillis()}
         *         if no data available (e.g. no connection to jar file)
         */
        @SuppressFBWarnings(justification = "Caller must check that add only save URLs", value = "URLCONNECTION_SSRF_FD")
        public long getLastModified() {
            // Outside debug mode the value is computed only once, and URLs added later do not
            // change it; in debug mode every call reads all URLs again.
            if( DebugUtils.DEBUG || lastModified < 0 ) {
                // Starting at 0 leaves the result at 0 when every connection reports 0 for an
                // unknown date or fails.
                long result = 0;
                for( URL url : this ) {
                    try {
                        URLConnection connection = url.openConnection();
                        result = Math.max( result, connection.getLastModified() );
                        // The stream is closed so that the connection is not left open after
                        // reading its date.
                        connection.getInputStream().close();
                    } catch( IOException e ) {
                        // A failing URL is logged and skipped, and the remaining URLs still count.
                        LogManager.getConfigLogger().error( e );
                    }
                }
                lastModified = result <= 0 ? System.currentTimeMillis() : result;
            }
            return lastModified;
        }

        /**
         * Get the stream from the data with a given {@link Locale}. This currently implementation will allocate an
         * byte[] twice the size
         *
         * @param locale for or null to get as many messages as loaded on the current thread
         * @return a stream
         * @throws IOException if any exceptions are happens
         */
        public InputStream getStream( Locale locale ) throws IOException {
            return new FastByteArrayInputStream( getData( locale ) );
        }

        /**
         * Get the stream from the data. This currently implementation will allocate an byte[] twice the size
         *
         * @return a stream
         * @throws IOException if any exceptions are happens
         */
        public InputStream getStream() throws IOException {
            return new FastByteArrayInputStream( getData() );
        }

        /**
         * Add i18n messages to this combinedFiles
         *
         * @param msg to add
         */
        public void addMessages( I18nMessages msg ) {
            if( messages == null ) {
                messages = new ArrayList<>();
            }
            messages.add( msg );
        }

        /**
         * get the messages or null
         *
         * @return the ArrayList of messages
         */
        public ArrayList<I18nMessages> getMessages() {
            return messages;
        }

        /**
         * Add RuntimeData to this combinedFiles. Its content is written before the content of the URLs.
         *
         * @param runtimeData to add
         */
        public void addRuntimeData( RuntimeData runtimeData ) {
            if( runtimeDatas == null ) {
                runtimeDatas = new ArrayList<>();
            }
            runtimeDatas.add( runtimeData );
        }

        /**
         * get the runtimeDatas or null
         *
         * @return the ArrayList of RuntimeData
         */
        public ArrayList<RuntimeData> getRuntimeDatas() {
            return runtimeDatas;
        }

        /**
         * get the data from the files. Files included with URL and RuntimeData will be added.
         *
         * @return the byte content of the combined files
         * @throws IOException if any exceptions are happens
         */
        public byte[] getData() throws IOException {
            // Uses the locale bound to the current thread for the messages.
            return getData( ClientLocale.getThreadLocale() );
        }
        
        /**
         * get the data from the files. Files included with URL and RuntimeData will be added. The messages are added
         * for the given locale.
         *
         * @param locale the locale of the messages or null for the default bundles
         * @return the byte content of the combined files
         * @throws IOException if any exceptions are happens
         */
        @SuppressFBWarnings(justification = "Caller must check that add only save URLs", value = "URLCONNECTION_SSRF_FD")
        public byte[] getData( Locale locale ) throws IOException {
            // Output order: all runtime data, then the URL contents, then one addI18n call. Each
            // part ends with a newline, so the end of one file cannot run into the start of the
            // next.
            FastByteArrayOutputStream result = new FastByteArrayOutputStream();
            if( runtimeDatas != null ) {
                for( RuntimeData rd : runtimeDatas ) {
                    try( InputStream is = rd.getDataStream() ) {
                        // A runtime data entry with a null stream adds nothing, not even the
                        // newline.
                        if( is != null ) {
                            IOFunctions.copyData( is, result );
                            result.write( '\n' );
                        }
                    }
                }
            }
            for( URL url : this ) {
                // Unlike getLastModified, an unreadable URL here throws IOException and no data is
                // returned.
                try( InputStream inputStream = url.openStream() ) {
                    IOFunctions.copyData( inputStream, result );
                    result.write( '\n' );
                }
            }
            if( messages != null ) {
                // All bundles are merged into one map; for a duplicate key, the message added
                // later wins, which is the description with the higher priority number.
                HashMap<String, String> allMessages = new HashMap<>();
                for( I18nMessages i18nMessages : messages ) {
                    // A null locale uses the default bundle.
                    ResourceBundle bundle = locale != null ? i18nMessages.getBundle( locale ) : i18nMessages.getBundle();
                    Enumeration<String> keys = bundle.getKeys();
                    while( keys.hasMoreElements() ) {
                        String key = keys.nextElement();
                        allMessages.put( key, bundle.getString( key ) );
                    }
                }
                UTF8StreamWriter utf8StreamWriter = new UTF8StreamWriter( result );
                // Writes the form addI18n({"key":"text",...}); after the file contents.
                utf8StreamWriter.append( "addI18n(" );
                new Json().toJson( allMessages, utf8StreamWriter );
                utf8StreamWriter.append( ");\n" );
            }
            // getStream wraps this copy of the buffer, which is why it needs twice the size.
            return result.toByteArray();
        }

        /**
         * get the mime type, e.g. text/javascript
         *
         * @return the mime type
         */
        public String getMimeType() {
            return mimeType;
        }

        /**
         * Caching is allowed per default.
         *
         * @return true
         */
        public boolean isCachingAllowed() {
            // Subclasses can override this to forbid caching.
            return true;
        }

    }

    /**
     * RuntimeData can be added to a {@link CombinedFile} to provide content that is created at runtime.
     *
     */
    @InternalApi
    public interface RuntimeData
    {
        /**
         * Get the data from a stream to get the real content
         *
         * @return the data stream
         */
        public InputStream getDataStream();
    }
}
