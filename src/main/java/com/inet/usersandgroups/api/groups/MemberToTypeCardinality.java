package com.inet.usersandgroups.api.groups;

/**
 * Enumeration of possible cardinalities for the number of {@link MembershipType membership types} that may be
 * assigned to a member of a group.
 */
public enum MemberToTypeCardinality {

    /**
     * No membership type may be assigned to a member.
     */
    Zero {
        @Override
        public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember ) {
            // Only exactly 0 passes; any assigned type is rejected.
            return numberOfTypesAssignedToMember == 0;
        }
    },

    /**
     * Exactly one membership type must be assigned to a member.
     */
    One {
        @Override
        public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember ) {
            return numberOfTypesAssignedToMember == 1;
        }
    },

    /**
     * At most one membership type may be assigned to a member.
     */
    ZeroOrOne {
        @Override
        public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember ) {
            // For counts that are not negative, this is the same as count <= 1.
            return numberOfTypesAssignedToMember == 0 || numberOfTypesAssignedToMember == 1;
        }
    },

    /**
     * Any number of membership types may be assigned to a member.
     */
    ZeroOrMany {
        @Override
        public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember ) {
            // Every count that is not negative passes; only negative counts fail.
            return numberOfTypesAssignedToMember >= 0;
        }
    },

    /**
     * At least one membership type must be assigned to a member.
     */
    OneOrMany {
        @Override
        public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember ) {
            // A member with no types fails, for example 0 is rejected and 3 is accepted.
            return numberOfTypesAssignedToMember >= 1;
        }
    };

    /**
     * Returns true if an assignment involving <code>numberOfTypesAssignedToMember</code> can be stored.
     *
     * @param numberOfTypesAssignedToMember number of assignments for one or more {@link MembershipType}s
     * @return true if an assignment involving <code>numberOfTypesAssignedToMember</code> can be stored
     */
    abstract public boolean isAcceptableNumberOfTypes( int numberOfTypesAssignedToMember );

}
