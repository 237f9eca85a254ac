package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;
import com.inet.search.utils.UmlautsUtils;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Quoted text without a field: its words must follow each other in the value of a free text tag.
 */
public class PhraseSearchExpression implements SearchExpression
{
    private static final Pattern BLANKS = Pattern.compile( "\\s+" );

    @Nonnull
    private final String phrase;

    /**
     * Create a phrase.
     *
     * @param phrase the text as typed
     */
    public PhraseSearchExpression( @Nonnull String phrase )
    {
        this.phrase = phrase;
    }

    /**
     * @return the text as typed
     */
    public @Nonnull String getPhrase()
    {
        return phrase;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Type getType()
    {
        return Type.Phrase;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toPhrase( @Nonnull StringBuilder result, @Nonnull IndexSearchEngine<?> engine, boolean generic )
    {
        char quote = phrase.indexOf( '"' ) >= 0 ? '\'' : '"';
        result.append( quote ).append( phrase ).append( quote );
    }

    /**
     * Bring a text into the form in which phrases are compared: lower case, without accents, each run of white space
     * one blank, and trimmed. "  Jörg  MEIER " gives "jorg meier".
     *
     * @param text the text
     * @return the normalized text
     */
    public static @Nonnull String normalize( @Nonnull String text )
    {
        return BLANKS.matcher( UmlautsUtils.flattenToAscii( text ).toLowerCase() ).replaceAll( " " ).trim();
    }
}
