package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The members of a user group and the {@link MembershipType membership types} each member holds. Instances do not
 * change.
 */
public class UserGroupMembership {

    @Nonnull
    private final Set<MembershipType> membershipTypes;

    @Nonnull
    private final MemberToTypeCardinality cardinality;

    @Nonnull
    private final Map<GUID, Set<MembershipType>> members;

    /**
     * Create the membership of a group.
     *
     * @param membershipTypes the membership types of the group's type
     * @param cardinality how many membership types a member may hold
     * @param members the members and the membership types each of them holds
     */
    public UserGroupMembership( @Nonnull Set<MembershipType> membershipTypes, @Nonnull MemberToTypeCardinality cardinality,
                                @Nonnull Map<GUID, Set<MembershipType>> members ) {
        this.membershipTypes = Collections.unmodifiableSet( new HashSet<>( membershipTypes ) );
        this.cardinality = cardinality;
        Map<GUID, Set<MembershipType>> copy = new HashMap<>();
        members.forEach( ( id, types ) -> copy.put( id, Collections.unmodifiableSet( new HashSet<>( types ) ) ) );
        this.members = Collections.unmodifiableMap( copy );
    }

    /**
     * Returns the IDs of all members.
     *
     * @return the member IDs
     */
    public @Nonnull Set<GUID> getMemberIDs() {
        return members.keySet();
    }

    /**
     * Returns the IDs of the members that hold the given membership type.
     *
     * @param membershipType the membership type
     * @return the member IDs
     */
    public @Nonnull Set<GUID> getMemberIDs( MembershipType membershipType ) {
        return members.entrySet().stream().filter( e -> e.getValue().contains( membershipType ) ).map( Map.Entry::getKey )
                      .collect( Collectors.toSet() );
    }

    /**
     * Returns whether there are no members.
     *
     * @return true if the group has no members
     */
    public boolean isEmpty() {
        return members.isEmpty();
    }

    /**
     * Returns whether the given ID is a member.
     *
     * @param memberID the ID of the member
     * @return true if it is a member
     */
    public boolean contains( GUID memberID ) {
        return members.containsKey( memberID );
    }

    /**
     * Returns the membership types of the group's type.
     *
     * @return the membership types
     */
    public @Nonnull Set<MembershipType> getAllMembershipTypes() {
        return membershipTypes;
    }

    /**
     * Returns the membership types that a member holds.
     *
     * @param memberID the ID of the member
     * @return the membership types, empty if it is no member
     */
    public @Nonnull Set<MembershipType> getMembershipTypes( GUID memberID ) {
        return members.getOrDefault( memberID, Collections.emptySet() );
    }

    /**
     * Returns how many membership types a member may hold.
     *
     * @return the cardinality
     */
    public @Nonnull MemberToTypeCardinality getMemberToTypeCardinality() {
        return cardinality;
    }
}
