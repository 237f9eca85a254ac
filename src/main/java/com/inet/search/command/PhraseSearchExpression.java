package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;
import com.inet.search.utils.UmlautsUtils;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Quoted text: its words must follow each other in a value of the named tag, or without a tag of a free text tag.
 */
public class PhraseSearchExpression implements SearchExpression
{
    private static final Pattern BLANKS = Pattern.compile( "\\s+" );

    @Nullable
    private final String tag;

    @Nonnull
    private final String phrase;

    /**
     * Create a phrase for the free text tags.
     *
     * @param phrase the text as typed
     */
    public PhraseSearchExpression( @Nonnull String phrase )
    {
        this( null, phrase );
    }

    /**
     * Create a phrase.
     *
     * @param tag the tag whose values hold the phrase, or null for the free text tags
     * @param phrase the text as typed
     */
    public PhraseSearchExpression( @Nullable String tag, @Nonnull String phrase )
    {
        this.tag = tag;
        this.phrase = phrase;
    }

    /**
     * @return the tag whose values hold the phrase, or null for the free text tags
     */
    public @Nullable String getTag()
    {
        return tag;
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
        if( tag != null )
        {
            TextSearchCommandBuilder.appendField( result, engine, generic, tag );
        }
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
