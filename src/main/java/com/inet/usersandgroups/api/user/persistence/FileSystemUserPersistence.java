package com.inet.usersandgroups.api.user.persistence;

import com.inet.annotations.JsonData;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ApiUtils;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistence of the user accounts: a node folder per account with its data as JSON file and its binary data in the
 * sub folder "binary".
 */
public class FileSystemUserPersistence
{
    private static final String                           BINARY_FOLDER = "binary";

    @Nonnull
    private final FileSystemPersistenceDirectoryStructure directoryStructure;

    /**
     * Create the persistence in its default folder.
     *
     * @param persistence the base persistence in which the folder of the user accounts is created
     */
    public FileSystemUserPersistence( @Nonnull Persistence persistence )
    {
        directoryStructure = new FileSystemPersistenceDirectoryStructure( persistence.resolve( "usersandgroups/users" ) );
    }

    /**
     * Get the IDs of all stored accounts.
     *
     * @return the iterator
     */
    @Nonnull
    public Iterator<GUID> getIDs()
    {
        return directoryStructure.getNodeIdIterator( null );
    }

    /**
     * Load an account.
     *
     * @param id the ID of the account
     * @return the account or null if it does not exist or its data can not be read
     */
    @Nullable
    @SuppressWarnings( "unchecked" )
    public UserAccount load( @Nonnull GUID id )
    {
        UserPersistenceUnit unit = readUnit( id );
        if( unit == null )
        {
            return null;
        }
        MutableUserData data = new MutableUserData();
        Json json = new Json();
        for( UserField<Object> field : ServerPluginManager.getInstance().get( UserField.class ) )
        {
            String value = unit.fields.get( field.getKey() );
            if( value != null )
            {
                try
                {
                    data.put( field, field.getValidOrDefaultValue( json.fromJson( value, field.getGenericType() ), id ) );
                }
                catch( RuntimeException e )
                {
                    UsersAndGroups.LOGGER.error( "value of the field " + field.getKey() + " of the user " + id + " can not be read" );
                    UsersAndGroups.LOGGER.error( e );
                }
            }
        }
        Set<Permission> permissions = new HashSet<>();
        for( String key : unit.permissions )
        {
            try
            {
                permissions.add( Permission.valueOf( key ) );
            }
            catch( IllegalArgumentException e )
            {
                // a permission of a plugin that is not loaded
                UsersAndGroups.LOGGER.debug( e.getMessage() );
            }
        }
        return new UserAccount( id, UserAccountType.valueOf( unit.type ), unit.active, unit.lastAccess, unit.loginSettings, permissions,
                                unit.authGroupNames, data );
    }

    /**
     * Write an account. Stored values of fields that are not registered (e.g. of a plugin that is not loaded) are
     * kept.
     *
     * @param account the account
     */
    public void save( @Nonnull UserAccount account )
    {
        UserPersistenceUnit unit = new UserPersistenceUnit();
        UserPersistenceUnit old = readUnit( account.getID() );
        if( old != null )
        {
            unit.fields.putAll( old.fields );
            for( UserField<?> field : ServerPluginManager.getInstance().get( UserField.class ) )
            {
                unit.fields.remove( field.getKey() );
            }
        }
        MutableUserData data = account.getUserData();
        Json json = new Json();
        for( UserField<Object> field : data.getIncludedFields() )
        {
            Object value = data.get( field );
            if( value != null )
            {
                unit.fields.put( field.getKey(), json.toJson( value ) );
            }
        }
        unit.type = account.getAccountType().name();
        unit.active = account.isActive();
        unit.lastAccess = account.getLastAccess();
        unit.loginSettings.addAll( account.getLoginSettings() );
        for( Permission permission : account.getPermissions() )
        {
            unit.permissions.add( permission.getKey() );
        }
        unit.authGroupNames.addAll( account.getAuthGroupNames() );
        writeUnit( account.getID(), unit );
    }

    /**
     * Remove the stored values of fields, also of fields that are no longer registered.
     *
     * @param id the ID of the account
     * @param fieldKeys the keys of the fields
     */
    public void removeFieldValues( @Nonnull GUID id, @Nonnull Collection<String> fieldKeys )
    {
        UserPersistenceUnit unit = readUnit( id );
        if( unit != null && unit.fields.keySet().removeAll( fieldKeys ) )
        {
            writeUnit( id, unit );
        }
    }

    /**
     * Delete an account with all its data.
     *
     * @param id the ID of the account
     */
    public void delete( @Nonnull GUID id )
    {
        directoryStructure.getNodeDirectory( id ).deleteTree();
    }

    /**
     * Get the size of the data file of an account.
     *
     * @param id the ID of the account
     * @return the size in bytes, 0 if it does not exist
     */
    public long getFileSize( @Nonnull GUID id )
    {
        PersistenceEntry file = directoryStructure.getJsonDataFile( id );
        return file.exists() ? file.size() : 0;
    }

    /**
     * Get binary data of an account.
     *
     * @param id the ID of the account
     * @param key the key of the data
     * @return the stream to read or null if there is no such data
     */
    @Nullable
    public InputStream getBinaryData( @Nonnull GUID id, @Nonnull BinaryDataKey key )
    {
        PersistenceEntry entry = getBinaryEntry( id, key );
        return entry.exists() ? entry.getInputStream() : null;
    }

    /**
     * Check whether an account has binary data of the key.
     *
     * @param id the ID of the account
     * @param key the key of the data
     * @return true if stored
     */
    public boolean hasBinaryData( @Nonnull GUID id, @Nonnull BinaryDataKey key )
    {
        return getBinaryEntry( id, key ).exists();
    }

    /**
     * Store binary data of an account.
     *
     * @param id the ID of the account
     * @param key the key of the data
     * @param data the data
     */
    public void storeBinaryData( @Nonnull GUID id, @Nonnull BinaryDataKey key, @Nonnull InputStream data )
    {
        if( !ApiUtils.isInMaintenance() )
        {
            getBinaryEntry( id, key ).setInputStream( data );
        }
    }

    /**
     * Delete binary data of an account.
     *
     * @param id the ID of the account
     * @param key the key of the data
     */
    public void deleteBinaryData( @Nonnull GUID id, @Nonnull BinaryDataKey key )
    {
        getBinaryEntry( id, key ).deleteValue();
    }

    /**
     * Iterate over all binary data of an account.
     *
     * @param id the ID of the account
     * @return the key and a stream of each data
     */
    @Nonnull
    public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( @Nonnull GUID id )
    {
        Iterator<PersistenceEntry> entries = directoryStructure.getNodeDirectory( id ).resolve( BINARY_FOLDER ).getChildren().iterator();
        return new Iterator<Map.Entry<String, InputStream>>()
        {
            @Override
            public boolean hasNext()
            {
                return entries.hasNext();
            }

            @Override
            public Map.Entry<String, InputStream> next()
            {
                PersistenceEntry entry = entries.next();
                return new AbstractMap.SimpleImmutableEntry<>( entry.getName(), entry.getInputStream() );
            }
        };
    }

    private PersistenceEntry getBinaryEntry( @Nonnull GUID id, @Nonnull BinaryDataKey key )
    {
        return directoryStructure.getNodeDirectory( id ).resolve( BINARY_FOLDER ).resolve( key.getKey() );
    }

    /**
     * Read the stored data of an account.
     *
     * @return the data or null if it does not exist or can not be read
     */
    @Nullable
    private UserPersistenceUnit readUnit( @Nonnull GUID id )
    {
        PersistenceEntry file = directoryStructure.getJsonDataFile( id );
        InputStream in = file.getInputStream();
        if( in == null )
        {
            return null;
        }
        try( Reader reader = new EncodedReader( in ) )
        {
            UserPersistenceUnit unit = new Json().fromJson( reader, UserPersistenceUnit.class );
            if( unit.type == null )
            {
                UsersAndGroups.LOGGER.error( "data of the user account has no type: file=" + file.getPath() );
                return null;
            }
            return unit;
        }
        catch( Exception e )
        {
            UsersAndGroups.LOGGER.error( "data of the user account can not be read: file=" + file.getPath() );
            UsersAndGroups.LOGGER.error( e );
            return null;
        }
    }

    private void writeUnit( @Nonnull GUID id, @Nonnull UserPersistenceUnit unit )
    {
        // nothing is written in maintenance mode
        if( !ApiUtils.isInMaintenance() )
        {
            try
            {
                directoryStructure.getJsonDataFile( id ).setBytes( ApiUtils.toJsonBytes( unit ) );
            }
            catch( IOException e )
            {
                throw new PersistenceException( e );
            }
        }
    }

    /**
     * The stored data of an account.
     */
    @JsonData
    private static class UserPersistenceUnit
    {
        private String                   type;

        private boolean                  active         = true;

        private long                     lastAccess;

        private ArrayList<LoginSettings> loginSettings  = new ArrayList<>();

        private HashSet<String>          permissions    = new HashSet<>();

        private HashSet<String>          authGroupNames = new HashSet<>();

        /**
         * The JSON of each field value by the key of the field.
         */
        private HashMap<String, String>  fields         = new HashMap<>();
    }
}
