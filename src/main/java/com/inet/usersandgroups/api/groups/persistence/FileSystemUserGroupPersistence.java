/*
 * Stores each user group as one JSON file, found through the group's GUID, and rebuilds
 * UserGroupInfo objects from those files. Each mutating method follows the same path. It reads the
 * group's file into a UserGroupPersistenceUnit and resolves the type definition from the map
 * filled by init. It then builds a new unit with one aspect changed, writes it back and converts
 * it into a UserGroupInfo. init must run first, because every type lookup uses that map. While
 * maintenance mode is on, writes are skipped but the returned info still shows the change.
 */
package com.inet.usersandgroups.api.groups.persistence;

import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ApiUtils;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.NodeIdIterator;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistence for user groups held within a file system.
 *
 */
public class FileSystemUserGroupPersistence implements UserGroupPersistence
{

    /**
     * Maps a group GUID to its node directory and JSON data file; every per-group read, write and
     * delete goes through it.
     */
    private final FileSystemPersistenceDirectoryStructure directoryStructure;

    /**
     * Root entry of all group data; deleteAll removes the whole tree under it.
     */
    private final PersistenceEntry groupsEntry;

    /**
     * Keyed by group type name and null until init runs, so any type lookup before init fails with
     * a NullPointerException.
     */
    private Map<String, GroupTypeDef> groupTypeDefs;

    /**
     * Creates a new {@link FileSystemUserGroupPersistence} which holds the persistent data within its default
     * directory.
     *
     * @param persistence the base persistence object in which the directory for the user groups has been created
     */
    public FileSystemUserGroupPersistence(Persistence persistence)
    {
        // The groups directory is resolved relative to the given base persistence.
        this(persistence.resolve("usersandgroups/groups"));
    }

    /**
     * Creates a new {@link FileSystemUserGroupPersistence} which holds the persistent data within the given directory.
     *
     * @param groupsDir which is the root directory of the user groups
     */
    public FileSystemUserGroupPersistence(PersistenceEntry groupsDir)
    {
        this.groupsEntry = groupsDir;
        this.directoryStructure = new FileSystemPersistenceDirectoryStructure(groupsDir);
    }

    /**
     * Rejects a null or empty set. If two definitions share a type name, the one iterated last
     * replaces the other in the map.
     */
    @Override
    public void init(Set<GroupTypeDef> groupTypeDefs)
    {
        if (groupTypeDefs == null)
        {
            throw new IllegalArgumentException("group types must not be null");
        }
        if (groupTypeDefs.isEmpty())
        {
            throw new IllegalArgumentException("there must be at least one group type");
        }
        // Makes init one-shot: a second call throws even if it passes the same set.
        if (this.groupTypeDefs != null)
        {
            throw new IllegalStateException("persistence is already initialized");
        }
        this.groupTypeDefs = new HashMap<>();
        for (GroupTypeDef groupTypeDef : groupTypeDefs)
        {
            this.groupTypeDefs.put(groupTypeDef.getGroupType().getName(), groupTypeDef);
        }
    }

    /**
     * Writes a fresh record for the ID without reading any existing file: the group is active, has
     * no members and no permissions. The returned info is built from the arguments, not parsed
     * back from the file. Field values that are null are not stored, because
     * toJsonizedPersistenceUnit skips them.
     */
    @Override
    public UserGroupInfo saveNew(@Nonnull GUID groupID, @Nullable GUID parentID, String groupName, GroupType groupType,
                                 long lastModified, MutableUserGroupData groupData)
    {
        GroupTypeDef def = groupTypeDefs.get(groupType.getName());
        if (def == null)
        {
            throw new IllegalArgumentException("unsupported group type: " + groupType.getName());
        }
        boolean active = true;
        // Starts with an empty member map but takes the allowed membership types and cardinality
        // from the group type definition.
        UserGroupMembership memberships = new UserGroupMembership(def.getMembershipTypes(),
                                                                  def.getMemberToTypeCardinality(),
                                                                  Collections.emptyMap());
        byte[] generatedFileContent = UserGroupPersistenceUnit.toJsonizedPersistenceUnit(parentID, groupName,
                                                                                         groupType.getName(),
                                                                                         lastModified, active,
                                                                                         memberships, groupData,
                                                                                         Collections.emptySet());
        PersistenceEntry fileForNode = directoryStructure.getJsonDataFile(groupID);
        // In maintenance mode nothing is written, yet the caller still receives info for a group
        // that is not on disk.
        if (!ApiUtils.isInMaintenance())
        {
            fileForNode.setBytes(generatedFileContent);
        }

        return UserGroupInfo.create(parentID, groupID, groupName, groupType, lastModified, memberships,
                                    groupData, Collections.emptySet(), active);
    }

    /**
     * Only the name and lastModified change; parent, state, members, fields and permissions are
     * copied from the stored unit.
     */
    @Override
    public UserGroupInfo setGroupName(GUID groupID, String newGroupName, long lastModified)
    {
        try
        {
            PersistenceEntry fileForNode = directoryStructure.getJsonDataFile(groupID);
            UserGroupPersistenceUnit data = readUnit(fileForNode);
            // The type lookup runs before the write, so a group of unsupported type throws
            // IllegalArgumentException and its file stays untouched. That exception is not caught
            // below.
            GroupTypeDef groupTypeDef = findGroupTypeDef(groupID, data.getGroupType());
            data = new UserGroupPersistenceUnit(data.getParentID(), newGroupName, data.getGroupType(), lastModified,
                                                data.isActive(), data.getMembers(), data.getFields(),
                                                data.getPermissions());
            writeUnit(groupID, data);
            return buildGroupInfo(groupID, getGroupFields(groupTypeDef), data);
        }
        catch (JsonException | IOException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public UserGroupInfo updateGroupData(GUID groupID, long lastModified, MutableUserGroupData groupData)
    {
        try
        {
            PersistenceEntry fileForNode = directoryStructure.getJsonDataFile(groupID);
            UserGroupPersistenceUnit data = readUnit(fileForNode);
            GroupTypeDef groupTypeDef = findGroupTypeDef(groupID, data.getGroupType());

            // Each included field is serialized to JSON. A null value is kept as a null entry, so
            // the merge below overwrites the stored value with null instead of omitting the key.
            // For example, stored {a:"1"} plus included a=null, b=2 gives {a:null, b:"2"}.
            Map<String, String> newValues = new HashMap<>();
            for (UserGroupField<Object> field : groupData.getIncludedFields())
            {
                Object value = groupData.get(field);
                String json = value == null ? null : new Json().toJson(value);
                newValues.put(field.getKey(), json);
            }

            // When no value differs, nothing is written, lastModified keeps its stored value, and
            // the returned info reflects the unchanged data.
            if (UserGroupPersistenceUtils.hasDifferencesBetweenValues(data.getFields(), newValues))
            {
                HashMap<String, String> newFieldValues = new HashMap<>(data.getFields());
                // Fields not included in groupData keep their stored values; included ones replace
                // them.
                newFieldValues.putAll(newValues);
                data = new UserGroupPersistenceUnit(data.getParentID(), data.getGroupName(), data.getGroupType(),
                                                    lastModified, data.isActive(), data.getMembers(), newFieldValues,
                                                    data.getPermissions());
                writeUnit(groupID, data);
            }
            return buildGroupInfo(groupID, getGroupFields(groupTypeDef), data);
        }
        catch (JsonException | IOException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public UserGroupInfo updateMembers(GUID groupID, long lastModified, Map<GUID, Set<MembershipType>> membersToAdd,
                                       Map<GUID, Set<MembershipType>> membersToRemove)
    {
        try
        {
            PersistenceEntry fileForNode = directoryStructure.getJsonDataFile(groupID);
            UserGroupPersistenceUnit data = readUnit(fileForNode);
            GroupTypeDef groupTypeDef = findGroupTypeDef(groupID, data.getGroupType());
            MemberToTypeCardinality memberToTypeCardinality = groupTypeDef.getMemberToTypeCardinality();

            // A mutable copy of the stored members is changed in place by the helper. Because this
            // happens before writeUnit, an exception from the helper leaves the file unchanged.
            HashMap<GUID, Set<String>> newMembersMap = new HashMap<>(data.getMembers());
            UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid(groupID, newMembersMap, membersToAdd,
                                                                        membersToRemove, memberToTypeCardinality);

            // persist change
            data = new UserGroupPersistenceUnit(data.getParentID(), data.getGroupName(), data.getGroupType(),
                                                lastModified, data.isActive(), newMembersMap, data.getFields(),
                                                data.getPermissions());
            writeUnit(groupID, data);
            return buildGroupInfo(groupID, getGroupFields(groupTypeDef), data);
        }
        catch (JsonException | IOException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public UserGroupInfo updatePermissions(GUID groupID, long lastModified, Set<String> permissionsToAdd,
                                           Set<String> permissionsToRemove)
    {
        try
        {
            PersistenceEntry fileForNode = directoryStructure.getJsonDataFile(groupID);
            UserGroupPersistenceUnit data = readUnit(fileForNode);
            GroupTypeDef groupTypeDef = findGroupTypeDef(groupID, data.getGroupType());

            // Additions are applied before removals, so a permission in both sets ends up removed.
            // For example, stored {a}, add {b, c}, remove {c} gives {a, b}.
            Set<String> newPermissions = new HashSet<>(data.getPermissions());
            newPermissions.addAll(permissionsToAdd);
            newPermissions.removeAll(permissionsToRemove);

            // persist change
            data = new UserGroupPersistenceUnit(data.getParentID(), data.getGroupName(), data.getGroupType(),
                                                lastModified, data.isActive(), data.getMembers(), data.getFields(),
                                                newPermissions);
            writeUnit(groupID, data);
            return buildGroupInfo(groupID, getGroupFields(groupTypeDef), data);
        }
        catch (JsonException | IOException e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * Shared by every mutator and by buildGroupInfo; an unknown type name becomes an
     * IllegalArgumentException that names both the group and the type.
     */
    private GroupTypeDef findGroupTypeDef(GUID groupID, String groupType)
    {
        GroupTypeDef groupTypeDef = groupTypeDefs.get(groupType);
        if (groupTypeDef == null)
        {
            throw new IllegalArgumentException(
                    String.format("group with ID %s has unsupported type: %s", groupID, groupType));
        }
        return groupTypeDef;
    }

    /**
     * A null parentID makes the group a root, since the unit then stores no parent property.
     */
    @Override
    public UserGroupInfo setParentGroup(GUID groupID, GUID parentID, long lastModified)
    {
        try
        {
            PersistenceEntry fileForNode = directoryStructure.getJsonDataFile(groupID);
            UserGroupPersistenceUnit data = readUnit(fileForNode);
            GroupTypeDef groupTypeDef = findGroupTypeDef(groupID, data.getGroupType());

            data = new UserGroupPersistenceUnit(parentID, data.getGroupName(), data.getGroupType(), lastModified,
                                                data.isActive(), data.getMembers(), data.getFields(),
                                                data.getPermissions());
            writeUnit(groupID, data);
            return buildGroupInfo(groupID, getGroupFields(groupTypeDef), data);

        }
        catch (JsonException | IOException e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * Removes the group's whole node directory, not just its JSON file. Unlike writes, this is not
     * suppressed in maintenance mode.
     */
    @Override
    public void delete(GUID groupID)
    {
        directoryStructure.getNodeDirectory(groupID).deleteTree();
    }

    @Override
    public void deleteAll()
    {
        groupsEntry.deleteTree();
    }

    /**
     * Sets active to false. Members are replaced by an empty map only when
     * wipeMembershipInformation is true; fields and permissions are kept either way.
     */
    @Override
    public UserGroupInfo deactivate(GUID groupID, boolean wipeMembershipInformation, long lastModified)
    {
        try
        {
            PersistenceEntry fileForNode = directoryStructure.getJsonDataFile(groupID);
            UserGroupPersistenceUnit data = readUnit(fileForNode);
            GroupTypeDef groupTypeDef = findGroupTypeDef(groupID, data.getGroupType());

            HashMap<GUID, Set<String>> newMemberships = wipeMembershipInformation ? new HashMap<>()
                                                                                  : data.getMembers();
            data = new UserGroupPersistenceUnit(data.getParentID(), data.getGroupName(), data.getGroupType(),
                                                lastModified, false, newMemberships, data.getFields(),
                                                data.getPermissions());
            writeUnit(groupID, data);
            return buildGroupInfo(groupID, getGroupFields(groupTypeDef), data);
        }
        catch (JsonException | IOException e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * Parses the file into a unit, and try-with-resources closes the reader on every path. Parse
     * errors propagate as JsonException, I/O errors as IOException.
     */
    private UserGroupPersistenceUnit readUnit(PersistenceEntry file) throws IOException
    {
        try (Reader fileReader = new EncodedReader(file.getInputStream()))
        {
            Json json = new Json();
            Map<Object, Map<String, String>> config = new HashMap<>();
            UserGroupPersistenceUnit data = json.fromJson(fileReader, UserGroupPersistenceUnit.class, config);
            // Only name and type are required. Other missing properties fall back to the unit's
            // getters: no parent, the current time as lastModified, active, and empty members and
            // permissions.
            if (data.getGroupName() == null || data.getGroupType() == null)
            {
                String message = "data of the user group can not be used because of missing information about name and/or type";
                UsersAndGroups.LOGGER.error(message + ": file=" + file.getPath());
                throw new PersistenceException(message);
            }
            return data;
        }
    }

    /**
     * Uses the same maintenance guard as saveNew and resolves the data file again from the ID
     * instead of taking it from the caller.
     */
    private void writeUnit(GUID groupID, UserGroupPersistenceUnit data) throws IOException
    {
        if (!ApiUtils.isInMaintenance())
        {
            directoryStructure.getJsonDataFile(groupID).setBytes(ApiUtils.toJsonBytes(data));
        }
    }

    /**
     * Turns the stored JSON strings into typed field values, validated memberships and permission
     * objects, then assembles the info with the GroupType from the definition rather than the
     * stored type name.
     */
    private UserGroupInfo buildGroupInfo(GUID groupID, List<UserGroupField<Object>> groupFields,
                                         UserGroupPersistenceUnit parsedData)
    {
        MutableUserGroupData userGroupData = UserGroupPersistenceUtils.convertToMutableUserGroupData(groupID,
                                                                                                     groupFields,
                                                                                                     parsedData.getFields());

        // Looked up again because callers pass only the field list; for a unit from a mutator this
        // lookup already succeeded once, so it repeats it.
        GroupTypeDef groupTypeDef = findGroupTypeDef(groupID, parsedData.getGroupType());

        UserGroupMembership memberships = UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid(groupID,
                                                                                                       groupTypeDef,
                                                                                                       parsedData.getMembers());

        Set permissions = UserGroupPersistenceUtils.convertKeysToPermissions(parsedData.getPermissions());

        return UserGroupInfo.create(parsedData.getParentID(), groupID, parsedData.getGroupName(),
                                    groupTypeDef.getGroupType(), parsedData.getLastModified(), memberships,
                                    userGroupData, permissions, parsedData.isActive());

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<UserGroupInfo> getUserGroupInfoIterator()
    {
        // Walks every node ID the directory structure yields and loads each one lazily as the
        // caller advances.
        NodeIdIterator idIterator = directoryStructure.getNodeIdIterator(null);

        return new Iterator<UserGroupInfo>()
        {

            // Has three states: null means not yet fetched, empty means the IDs are exhausted, and
            // present holds the next group to hand out.
            private Optional<UserGroupInfo> nextInfo;

            @Override
            public boolean hasNext()
            {
                // Repeated hasNext calls load nothing new, because prefetch returns at once while
                // a result is pending.
                prefetch();
                return nextInfo.isPresent();
            }

            public UserGroupInfo takeNext()
            {
                prefetch();
                if (nextInfo.isPresent())
                {
                    UserGroupInfo result = nextInfo.get();
                    // Resetting to null makes the next hasNext or next call fetch the following
                    // group.
                    nextInfo = null;
                    return result;
                }
                else
                {
                    throw new NoSuchElementException();
                }
            }

            private void prefetch()
            {
                if (nextInfo != null)
                {
                    return;
                }
                // IDs whose load returns null are skipped, so unreadable groups and groups of
                // unsupported type never appear in the iteration.
                while (idIterator.hasNext())
                {
                    GUID nextID = idIterator.next();
                    UserGroupInfo info = load(nextID);
                    if (info != null)
                    {
                        nextInfo = Optional.of(info);
                        return;
                    }
                }
                // Once set to empty, it stays empty, because prefetch returns early for any
                // non-null value.
                nextInfo = Optional.empty();
            }

            @Override
            public UserGroupInfo next()
            {
                return takeNext();
            }

        };
    }

    /**
     * Loads all UserGroupInformation for the given {@link GUID}.
     *
     * @param id {@link GUID} to identifies the node
     * @return UserGroupInformation or null if information missing or broken
     */
    @Override
    public @Nullable UserGroupInfo load(GUID id)
    {
        // Returns null instead of throwing when the file cannot be read or parsed, lacks a name or
        // type, or has an unsupported type. Only JSON errors are logged here. A missing name or
        // type was already logged in readUnit, and I/O errors pass silently.
        PersistenceEntry jsonDataFile = directoryStructure.getJsonDataFile(id);
        UserGroupPersistenceUnit data;
        try
        {
            data = readUnit(jsonDataFile);
        }
        catch (Exception e)
        {
            if (e instanceof JsonException)
            {
                UsersAndGroups.LOGGER.error("data of the user group can not be deserialized: file="
                        + jsonDataFile.getPath());
                UsersAndGroups.LOGGER.error(e);
            }
            return null;
        }
        // Unlike findGroupTypeDef, an unknown type yields null here, which lets the iterator skip
        // the group instead of aborting.
        GroupTypeDef groupTypeDef = groupTypeDefs.get(data.getGroupType());
        if (groupTypeDef == null)
        {
            return null;
        }
        return buildGroupInfo(id, getGroupFields(groupTypeDef), data);
    }

    /**
     * The field list comes from the association map for the group type, so fields not registered
     * for that type are left out when the data is converted.
     */
    private @Nonnull List<UserGroupField<Object>> getGroupFields(GroupTypeDef groupTypeDef)
    {
        return FieldAndGroupTypeAssociationMap.getFieldsFor(groupTypeDef.getGroupType());
    }
}
