package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.JsonData;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.ApiUtils;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Represents the data which are persistent for a single {@link UserGroup}.
 *
 */
@JsonData
public class UserGroupPersistenceUnit
{

    public static final String PROPERTY_PARENTID = "parentID";

    public static final String PROPERTY_GROUPNAME = "groupName";

    public static final String PROPERTY_GROUPTYPE = "groupType";

    public static final String PROPERTY_LASTMODIFIED = "lastModified";

    public static final String PROPERTY_ACTIVE = "active";

    public static final String PROPERTY_MEMBERS = "members";

    public static final String PROPERTY_PERMISSIONS = "permissions";

    /**
     * All group metadata is kept as strings. Members and permissions are stored as JSON text
     * inside this map, so the file holds JSON within JSON strings.
     */
    private HashMap<String, String> properties;

    /**
     * Each value is the JSON form of one field value, keyed by the field key.
     */
    private HashMap<String, String> fields;

    /**
     * Leaves both maps null; the getters treat null maps as absent values.
     */
    private UserGroupPersistenceUnit()
    {
    }

    /**
     * Creates the JSON representation of the group as it is written to the file storage.
     *
     * @param parentID optional parent group
     * @param groupName group name
     * @param groupType type of group
     * @param lastModified timestamp
     * @param active true if group is active
     * @param memberships membership configuration
     * @param data field data configuration
     * @param permissions set of permissions for group
     * @return the byte representation
     */
    public static byte[] toJsonizedPersistenceUnit(@Nullable GUID parentID, String groupName, String groupType,
                                                   long lastModified, boolean active, UserGroupMembership memberships,
                                                   MutableUserGroupData data, Set<String> permissions)
    {
        try
        {
            Set<UserGroupField<Object>> includedFields = data.getIncludedFields();
            HashMap<String, String> newFieldData = new HashMap<>(includedFields.size());
            for (UserGroupField<Object> field : includedFields)
            {
                Object value = data.get(field);
                // Null values are left out, so such a field is absent from the file rather than
                // stored as null.
                if (value != null)
                {
                    String json = new Json().toJson(value);
                    newFieldData.put(field.getKey(), json);
                }
            }
            HashMap<GUID, Set<String>> newMembers = convertToMembersMap(memberships);
            UserGroupPersistenceUnit data2 = new UserGroupPersistenceUnit(parentID, groupName, groupType, lastModified,
                                                                          active, newMembers, newFieldData,
                                                                          permissions);
            return ApiUtils.toJsonBytes(data2);
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
    }

    private static HashMap<GUID, Set<String>> convertToMembersMap(UserGroupMembership memberships)
    {
        HashMap<GUID, Set<String>> newMembers = new HashMap<>();
        for (GUID memberID : memberships.getMemberIDs())
        {
            // Membership types are stored by their key strings, as an unordered set.
            newMembers.put(memberID, memberships.getMembershipTypes(memberID).stream().map(MembershipType::getKey)
                                                .collect(Collectors.toSet()));
        }
        return newMembers;
    }

    /**
     * Creates a new {@link UserGroupPersistenceUnit} to persist the data of a user group to the file system.
     *
     * @param parentID of the user group
     * @param groupName of user group
     * @param groupType of user group
     * @param lastModified of user group
     * @param active of user group
     * @param members of user group
     * @param fields of user group
     * @param permissions of user group
     */
    public UserGroupPersistenceUnit(@Nullable GUID parentID, String groupName, String groupType, long lastModified,
                                    boolean active, HashMap<GUID, Set<String>> members, HashMap<String, String> fields,
                                    Set<String> permissions)
    {
        this.properties = new HashMap<>();
        // Without a parent the key is left out, and getParentID then returns null.
        if (parentID != null)
        {
            this.properties.put(PROPERTY_PARENTID, parentID.toString());
        }
        this.properties.put(PROPERTY_GROUPNAME, groupName);
        this.properties.put(PROPERTY_GROUPTYPE, groupType);
        this.properties.put(PROPERTY_LASTMODIFIED, String.valueOf(lastModified));
        this.properties.put(PROPERTY_ACTIVE, String.valueOf(active));
        this.properties.put(PROPERTY_MEMBERS, new Json().toJson(members));
        this.properties.put(PROPERTY_PERMISSIONS, new Json().toJson(permissions));
        // The given map is kept by reference, so later changes to it change this unit.
        this.fields = fields;
    }

    /**
     * Creates an empty {@link UserGroupPersistenceUnit} that represents an deactivated {@link UserGroupInfo}.
     *
     * @return created unit
     */
    public static UserGroupPersistenceUnit createReplacementForCorruptedData()
    {
        UserGroupPersistenceUnit result = new UserGroupPersistenceUnit();
        result.properties = new HashMap<>();
        // Name and type stay absent, so getGroupName and getGroupType return null for this unit.
        result.properties.put(PROPERTY_ACTIVE, String.valueOf(false)); // the only property is to deactivate the group
        return result;
    }

    /**
     * @return the id of the parent node
     */
    public GUID getParentID()
    {
        String parentID = getProperty(PROPERTY_PARENTID);
        try
        {
            // Any Throwable from parsing is turned into null, the same result as having no parent.
            return new GUID(parentID);
        }
        catch (Throwable ignore)
        {
            return null;
        }
    }

    /**
     * @return the name of the group
     */
    public String getGroupName()
    {
        return getProperty(PROPERTY_GROUPNAME);
    }

    /**
     * @return the type of the group
     */
    public String getGroupType()
    {
        return getProperty(PROPERTY_GROUPTYPE);
    }

    /**
     * @return the last modified instant of the group within the persistence
     */
    public long getLastModified()
    {
        try
        {
            String lastModified = getProperty(PROPERTY_LASTMODIFIED);
            return Long.parseLong(lastModified);
        }
        catch (NumberFormatException e)
        {
            // A missing or non-numeric value falls back to the current time, so repeated calls can
            // return different values.
            return System.currentTimeMillis();
        }
    }

    /**
     * @return true if the info is present and active
     */
    public boolean isActive()
    {
        String isActive = getProperty(PROPERTY_ACTIVE);
        if (isActive == null)
        {
            // A missing flag counts as active. Any value other than "true", ignoring case, parses
            // as false.
            return true;
        }
        return Boolean.parseBoolean(isActive);
    }

    /**
     * @return the members of the group (key = memberID, value = set of membership types, that a member has)
     */
    public HashMap<GUID, Set<String>> getMembers()
    {
        try
        {
            String members = getProperty(PROPERTY_MEMBERS);
            return new Json().fromJson(members,
                                       new JsonParameterizedType(Map.class, GUID.class,
                                                                 new JsonParameterizedType(Set.class, String.class)));
        }
        catch (JsonException e)
        {
            // Malformed member data is read as having no members.
            return new HashMap<>();
        }
    }

    /**
     * @return the field values of the group in json format
     */
    public HashMap<String, String> getFields()
    {
        // Returns the stored map itself when present, so changes to it affect this unit.
        return fields == null ? new HashMap<>() : fields;
    }

    /**
     * @return the permissions of the group
     */
    public Set<String> getPermissions()
    {
        try
        {
            String payload = getProperty(PROPERTY_PERMISSIONS);
            return new Json().fromJson(payload, new JsonParameterizedType(Set.class, String.class));
        }
        catch (JsonException e)
        {
            // Malformed permission data is read as having no permissions.
            return new HashSet<>();
        }
    }

    private String getProperty(String key)
    {
        // properties is null only for an instance made by the private constructor before it is
        // filled.
        return properties == null ? null : properties.get(key);
    }
}
