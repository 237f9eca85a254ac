package com.inet.usersandgroups.api.groups;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Base class for all group type definitions. An instance of a GroupTypeDef is linked with a {@link GroupType}.
 */
public abstract class GroupTypeDef {

    /**
     * Restrictions for groups of a specific group type. Implementors may choose to support none or any subset of these
     * restrictions.
     */
    public enum GroupTypeRestrictions {

        /**
         * Groups of this type can not be created.
         */
        PreventCreation,

        /**
         * Groups of this type can not be renamed.
         */
        PreventRenaming,

        /**
         * Groups of this type can not be removed.
         */
        PreventRemoval,

        /**
         * Cannot edit data of groups of this type.
         */
        PreventDataEditing,

        /**
         * Cannot add or remove members to groups of this type.
         */
        PreventMembershipEditing,

        /**
         * Cannot inspect or change member rights groups of this type.
         */
        PreventPermissionEditing,

        /**
         * Groups of this type can not be deactivated.
         */
        PreventDeactivation;

    }

    /**
     * All fields are final and both sets are unmodifiable copies, so a definition never changes
     * after construction.
     */
    private final GroupType groupType;

    private final Set<MembershipType> membershipTypes;

    private final MemberToTypeCardinality cardinality;

    private final Set<GroupTypeRestrictions> restrictions;

    /**
     * Any int is accepted; the value is stored without checks.
     */
    private final int priority;

    /**
     * Constructor of a {@link GroupTypeDef} without membership types, using {@link MemberToTypeCardinality#Zero}.
     *
     * @param priority the priority
     * @param groupType the group type
     * @param restrictions the list of restrictions
     */
    public GroupTypeDef( int priority, GroupType groupType, GroupTypeRestrictions... restrictions ) {
        // An empty set with cardinality Zero is the one combination that always passes the Zero
        // check below.
        this( priority, groupType, Collections.emptySet(), MemberToTypeCardinality.Zero, restrictions );
    }

    /**
     * Constructor of a {@link GroupTypeDef} that accepts {@link MembershipType membership types} and
     * {@link GroupTypeRestrictions}. Use <code>MemberToTypeCardinality.Zero</code> to indicate that no special
     * membership types are required for the memberships of this group type.
     *
     * @param priority the priority
     * @param groupType the group type
     * @param membershipTypes the membership types
     * @param cardinality the cardinality
     * @param restrictions the list of restrictions
     */
    public GroupTypeDef( int priority, GroupType groupType, Set<MembershipType> membershipTypes,
            MemberToTypeCardinality cardinality, GroupTypeRestrictions... restrictions ) {
        // Every check runs before any field is assigned, so invalid arguments never yield an
        // instance.
        if( groupType == null ) {
            throw new IllegalArgumentException( "group type must not be null" );
        }
        if( membershipTypes == null ) {
            throw new IllegalArgumentException( "set of membership types must not be null" );
        }
        // Some Set implementations, such as those from Set.of, throw NullPointerException on
        // contains(null) instead of returning false.
        if( membershipTypes.stream().anyMatch( t -> t == null ) ) {
            throw new IllegalArgumentException( "set of membership types must not contain null" );
        }
        if( cardinality == null ) {
            throw new IllegalArgumentException( "cardinality must not be null" );
        }
        // Only an explicit null array gets here; passing no restrictions gives an empty array.
        if( restrictions == null ) {
            throw new IllegalArgumentException( "restrictions must not be null" );
        }
        // Zero forbids membership types, but every other cardinality also accepts an empty set.
        if( MemberToTypeCardinality.Zero.equals( cardinality ) && !membershipTypes.isEmpty() ) {
            String message =
                String.format( "set of membership types must be empty if cardinality is set to \"Zero\": "
                    + "groupType=\"%s\", membershipTypes=\"%s\"", groupType.getName(), membershipTypes );
            throw new IllegalArgumentException( message );
        }
        this.priority = priority;
        this.groupType = groupType;
        // The caller's set is copied before wrapping, so later changes to it do not reach this
        // definition and the getter can return the field directly.
        this.membershipTypes = Collections.unmodifiableSet( new HashSet<>( membershipTypes ) );
        this.cardinality = cardinality;
        // Duplicate restrictions collapse into one entry.
        this.restrictions = Collections.unmodifiableSet( new HashSet<>( Arrays.asList( restrictions ) ) );
    }

    /**
     * Returns the group type key.
     *
     * @return the group type key
     */
    public final GroupType getGroupType() {
        return groupType;
    }

    /**
     * Returns the set of allowed membership types for this group type
     *
     * @return the set of allowed membership types for this group type
     */
    public final Set<MembershipType> getMembershipTypes() {
        return membershipTypes;
    }

    /**
     * Returns the cardinality for the assigned group type membership types
     *
     * @return the cardinality
     */
    public final MemberToTypeCardinality getMemberToTypeCardinality() {
        return cardinality;
    }

    /**
     * Returns the unmodifiable set of restrictions for groups of this type. May be empty.
     *
     * @return the unmodifiable set of restrictions for groups of this type. May be empty
     */
    public final Set<GroupTypeRestrictions> getRestrictions() {
        return restrictions;
    }

    /**
     * Returns whether groups of this type are subject to the given restriction.
     *
     * @param restriction the restriction to check
     * @return true if the restriction applies
     */
    public final boolean isRestrictedBy( GroupTypeRestrictions restriction ) {
        // A null restriction returns false, since a HashSet accepts contains(null).
        return restrictions.contains( restriction );
    }

    /**
     * Returns whether this group type is a system group type. The default implementation returns false.
     *
     * @return true if this group type is a system group type
     */
    public boolean isSystemGroup() {
        return false;
    }

    /**
     * Indicates whether the implementor allows other groups of the same type to have the same name.
     * 
     * @return true if the group type allows other groups of the same type to have the same name
     */
    public boolean allowsNonUniqueNames() {
        return false;
    }

    /**
     * Returns the priority given at construction.
     *
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the max nesting level of parent/child relations of this group type. Groups of this type and all its
     * subgroups (if allowed) will be limited to this level of nesting.
     *
     * @return the limit of nesting levels, 1 being one parent and one child (which can have no children)
     */
    public int getMaxTreeLevel() {
        // The default allows one parent and one child that can have no children; override for
        // deeper trees.
        return 1;
    }

    /**
     * Returns true if groups of this type have to inherit all memberships from their parent group.
     * 
     * @return true if groups of this type have to inherit all memberships from their parent group
     */
    public boolean inheritsMembershipsFromParent() {
        return false;
    }

    /**
     * Returns the display name for the group type.
     *
     * @return the display name
     */
    public abstract String getDisplayName();

    /**
     * The label that will be shown for linking creation of groups to the admin panel of this group type.
     * The default implementation returns the display name of this group type.
     * 
     * @return the label that will be shown for the create link in the admin panel
     * @see #getDisplayName()
     */
    public String getCreateLabel() {
        // Override to show a label different from the display name.
        return getDisplayName();
    }

    /**
     * Returns a description for the group type or <code>null</code>.
     *
     * @return a description for the group type or <code>null</code>
     */
    public abstract String getDescription();

    /**
     * Returns the URL to the icon for the specified size.
     *
     * @param size The icon size.
     * @return the URL to the icon for the specified size
     */
    public abstract @Nullable URL getIconURL( int size );

}
