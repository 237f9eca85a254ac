package com.inet.search.tokenizers;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface provides tools and utility-methods to parse strings into tokens for a specific type.
 * <p>
 * See implementations for details.
 */
public interface SearchTokenizer
{

    /**
     * Search is used if the value is used as a query.
     */
    int SEARCH = 1 << 0;

    /**
     * Boosting is used if the value is used for boost result scalings.
     */
    int BOOSTING = 1 << 1;

    /**
     * Indexing is used if the value is indexed. It combines {@link #SEARCH} and {@link #BOOSTING}.
     */
    int INDEXING = SEARCH | BOOSTING;

    /**
     * Get the tokens of a given object in given mode.
     *
     * @param object the object which will be tokenized
     * @param mode either SearchTokenizer#SEARCH or SearchTokenizer#BOOSTING or SearchTokenizer#INDEXING
     * @return a Set of tokens
     */
    public @Nonnull Set<String> tokens( @Nullable Object object, int mode );

}
