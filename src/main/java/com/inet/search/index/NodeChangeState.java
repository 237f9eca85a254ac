package com.inet.search.index;

/**
 * What an insert or remove changed in a node of the index tree.
 */
enum NodeChangeState
{
    /** Nothing changed. */
    NoChanges,
    /** The node itself changed and must be written. */
    Changed,
    /** Only a node below changed and has already been written. */
    ChildChanged
}
