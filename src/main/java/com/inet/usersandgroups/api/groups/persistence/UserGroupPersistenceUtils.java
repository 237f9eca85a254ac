package com.inet.usersandgroups.api.groups.persistence;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Conversions between the stored form of a user group and its in-memory form.
 */
public class UserGroupPersistenceUtils
{

    /**
     * Returns whether any of the new values differs from the stored one. Keys that are only stored are no difference.
     *
     * @param storedValues the stored values by field key
     * @param newValues the new values by field key
     * @return true if a new value differs from the stored value of its key
     */
    public static boolean hasDifferencesBetweenValues(@Nonnull Map<String, String> storedValues,
                                                      @Nonnull Map<String, String> newValues)
    {
        for (Map.Entry<String, String> entry : newValues.entrySet())
        {
            if (!Objects.equals(storedValues.get(entry.getKey()), entry.getValue()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds and removes members and membership types in the stored members map. A member to remove with an empty set
     * leaves the group; otherwise it loses the given types, and it leaves the group if it then holds no type and the
     * cardinality needs one.
     *
     * @param groupID the ID of the group, for the message
     * @param members the stored members (member ID to membership type keys), changed in place
     * @param membersToAdd the members to add with the types they get
     * @param membersToRemove the members to remove with the types they lose
     * @param cardinality how many membership types a member may hold
     * @throws IllegalArgumentException if a member ends up with a number of types that the cardinality does not accept
     */
    public static void updateMembersMapAndThrowIfInvalid(GUID groupID, @Nonnull Map<GUID, Set<String>> members,
                                                         @Nonnull Map<GUID, Set<MembershipType>> membersToAdd,
                                                         @Nonnull Map<GUID, Set<MembershipType>> membersToRemove,
                                                         @Nonnull MemberToTypeCardinality cardinality)
    {
        membersToAdd.forEach((memberID, types) -> {
            Set<String> keys = new HashSet<>(members.getOrDefault(memberID, new HashSet<>()));
            types.forEach(type -> keys.add(type.getKey()));
            members.put(memberID, keys);
        });
        membersToRemove.forEach((memberID, types) -> {
            Set<String> stored = members.get(memberID);
            if (stored == null)
            {
                return;
            }
            if (types.isEmpty())
            {
                members.remove(memberID);
                return;
            }
            Set<String> keys = new HashSet<>(stored);
            types.forEach(type -> keys.remove(type.getKey()));
            if (keys.isEmpty() && !cardinality.isAcceptableNumberOfTypes(0))
            {
                members.remove(memberID);
            }
            else
            {
                members.put(memberID, keys);
            }
        });
        members.forEach((memberID, keys) -> {
            if (!cardinality.isAcceptableNumberOfTypes(keys.size()))
            {
                throw new IllegalArgumentException(String.format("member %s of group %s holds %d membership types, which %s does not accept",
                                                                 memberID, groupID, keys.size(), cardinality));
            }
        });
    }

    /**
     * Builds the data of a group from its stored field values. A field without a stored value, or with one that can not be
     * read, gets its default value; invalid values are replaced as the field decides.
     *
     * @param groupID the ID of the group
     * @param groupFields the fields of the group's type
     * @param jsonValues the stored values in JSON by field key
     * @return the data
     */
    public static @Nonnull MutableUserGroupData convertToMutableUserGroupData(@Nullable GUID groupID,
                                                                              @Nonnull List<UserGroupField<Object>> groupFields,
                                                                              @Nonnull Map<String, String> jsonValues)
    {
        Map<UserGroupField<Object>, Object> values = new HashMap<>();
        for (UserGroupField<Object> field : groupFields)
        {
            String json = jsonValues.get(field.getKey());
            if (json != null)
            {
                try
                {
                    values.put(field, new Json().fromJson(json, field.getGenericType()));
                }
                catch (RuntimeException e)
                {
                    UsersAndGroups.LOGGER.error("value of field " + field.getKey() + " of user group " + groupID
                                                + " can not be read: " + e);
                }
            }
        }
        return MutableUserGroupData.createAndFillWithValidValues(groupID, groupFields, values);
    }

    /**
     * Builds the membership of a group from its stored members.
     *
     * @param groupID the ID of the group, for the message
     * @param groupTypeDef the definition of the group's type
     * @param members the stored members (member ID to membership type keys)
     * @return the membership
     * @throws IllegalArgumentException if a member holds a type that the group type does not define, or a number of
     *             types that its cardinality does not accept
     */
    public static @Nonnull UserGroupMembership convertToUserGroupMembershipOrThrowIfInvalid(GUID groupID,
                                                                                            @Nonnull GroupTypeDef groupTypeDef,
                                                                                            @Nonnull Map<GUID, Set<String>> members)
    {
        Map<String, MembershipType> typesByKey = new HashMap<>();
        groupTypeDef.getMembershipTypes().forEach(type -> typesByKey.put(type.getKey(), type));
        MemberToTypeCardinality cardinality = groupTypeDef.getMemberToTypeCardinality();
        Map<GUID, Set<MembershipType>> result = new HashMap<>();
        members.forEach((memberID, keys) -> {
            if (!cardinality.isAcceptableNumberOfTypes(keys.size()))
            {
                throw new IllegalArgumentException(String.format("member %s of group %s holds %d membership types, which %s does not accept",
                                                                 memberID, groupID, keys.size(), cardinality));
            }
            Set<MembershipType> types = new HashSet<>();
            for (String key : keys)
            {
                MembershipType type = typesByKey.get(key);
                if (type == null)
                {
                    throw new IllegalArgumentException(String.format("member %s of group %s holds the unknown membership type %s",
                                                                     memberID, groupID, key));
                }
                types.add(type);
            }
            result.put(memberID, types);
        });
        return new UserGroupMembership(groupTypeDef.getMembershipTypes(), cardinality, result);
    }

    /**
     * Converts stored permission keys to the permissions registered for them. Keys that no registered permission has
     * are left out; they stay stored.
     *
     * @param keys the stored permission keys
     * @return the permissions
     */
    public static @Nonnull Set<Permission> convertKeysToPermissions(@Nonnull Set<String> keys)
    {
        Set<Permission> permissions = new HashSet<>();
        for (String key : keys)
        {
            try
            {
                permissions.add(Permission.valueOf(key));
            }
            catch (IllegalArgumentException e)
            {
                // a permission of a plugin that is not loaded
            }
        }
        return permissions;
    }
}
