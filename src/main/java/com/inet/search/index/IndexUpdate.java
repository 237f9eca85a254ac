package com.inet.search.index;

/**
 * The next 2 indexes after a split.
 */
class IndexUpdate
{
    /**
     * split fills these fields. applyPending stores first and second, sets their ids and clears
     * the node fields.
     */
    IndexNode first;

    IndexNode second;

    Integer firstId;

    Integer secondId;

    Object data;
}
