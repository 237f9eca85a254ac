package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;

/**
 * A part of a {@link SearchCommand}: a condition, a phrase, or a list of expressions that must all or of which one
 * must match.
 */
public interface SearchExpression
{
    /**
     * The kinds of expressions.
     */
    enum Type
    {
        /** A {@link SearchCondition}. */
        Condition,
        /** An {@link AndSearchExpression}: all of its expressions must match. */
        And,
        /** An {@link OrSearchExpression}: one of its expressions must match. */
        Or,
        /** A {@link PhraseSearchExpression}: the words must follow each other in a value. */
        Phrase
    }

    /**
     * @return the kind of this expression
     */
    @Nonnull
    Type getType();

    /**
     * Write this expression as search text that {@link TextSearchCommandBuilder} reads back into the same expression.
     *
     * @param result the text to append to
     * @param engine the engine that knows the display names of the tags
     * @param generic true to write tag names and ISO dates instead of display names and dates of the client's locale
     */
    void toPhrase( @Nonnull StringBuilder result, @Nonnull IndexSearchEngine<?> engine, boolean generic );
}
