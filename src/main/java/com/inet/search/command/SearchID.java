package com.inet.search.command;

/**
 * Tells a search on whose behalf it runs and how its result is grouped; a search without one sees only internal
 * values.
 */
public class SearchID
{
}
