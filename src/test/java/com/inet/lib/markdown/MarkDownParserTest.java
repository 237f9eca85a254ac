package com.inet.lib.markdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.lib.markdown.parser.MarkDownParser;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Tests of the markdown parser.
 */
public class MarkDownParserTest
{

    /**
     * Writes the tokens as one line each: the type and its data.
     */
    private static String dump( String markdown )
    {
        List<MarkDownToken> tokens = new MarkDownParser( markdown ).tokenize();
        return tokens.stream().map( token -> {
            String line = token.getType().name();
            if( token instanceof LinkMarkDownToken )
            {
                LinkMarkDownToken link = (LinkMarkDownToken)token;
                line += " " + link.getUrl() + " " + link.getAlt() + " " + link.getTitle();
            }
            else if( token instanceof CellMarkDownToken )
            {
                line += " " + ((CellMarkDownToken)token).getAlign();
            }
            else if( token instanceof TextMarkDownToken )
            {
                line += " '" + token.getReplaceText() + "'";
            }
            return line;
        } ).collect( Collectors.joining( " | " ) );
    }

    /**
     * Every block and inline kind gives its tokens in document order with texts, urls and alignments.
     */
    @Test
    public void document()
    {
        String markdown = "# Title\n\nSub\n---\n\n- one\n  - two\n- three\n\n> quote\n\n```java\ncode\n```\n\n    indented\n\n"
                        + "| a | b | c |\n|:--|:-:|--:|\n| 1 | 2 | 3 |\n\n"
                        + "**bold** *it* ~~del~~ `x` [link](http://a.example \"T\") ![alt](img.png)\nsee https://b.example/p, mail me@c.example\n";
        assertEquals( "Heading1 | Text 'Title' | Heading1Close | Heading2 | Text 'Sub' | Heading2Close"
                        + " | BulletList | ListItem | Text 'one' | BulletList | ListItem | Text 'two' | ListItemClose | BulletListClose"
                        + " | ListItemClose | ListItem | Text 'three' | ListItemClose | BulletListClose"
                        + " | Blockquote | Paragraph | Text 'quote' | ParagraphClose | BlockquoteClose"
                        + " | PreCode 'java' | Text 'code' | PreCodeClose | PreCode | Text 'indented' | PreCodeClose"
                        + " | Table | Thead | Tr | Th left | Text 'a' | ThClose | Th center | Text 'b' | ThClose | Th right | Text 'c' | ThClose"
                        + " | TrClose | TheadClose | Tbody | Tr | Td left | Text '1' | TdClose | Td center | Text '2' | TdClose"
                        + " | Td right | Text '3' | TdClose | TrClose | TbodyClose | TableClose"
                        + " | Paragraph | Bold | Text 'bold' | BoldClose | Text ' ' | Italic | Text 'it' | ItalicClose | Text ' '"
                        + " | Strikethrough | Text 'del' | StrikethroughClose | Text ' ' | Code | Text 'x' | CodeClose | Text ' '"
                        + " | Hyperlink http://a.example null T | Text 'link' | HyperlinkClose | Text ' ' | Image img.png alt null"
                        + " | SoftBreak | Text 'see ' | Hyperlink https://b.example/p null null | Text 'https://b.example/p' | HyperlinkClose"
                        + " | Text ', mail ' | Hyperlink mailto:me@c.example null null | Text 'me@c.example' | HyperlinkClose | ParagraphClose",
                      dump( markdown ) );
    }

    /**
     * An unclosed strikethrough stays as its marker text, and an address without a valid domain is no link.
     */
    @Test
    public void unclosedMarkerAndInvalidAddressStayText()
    {
        assertEquals( "Paragraph | Text '~~' | Text 'a and x@y' | ParagraphClose", dump( "~~a and x@y" ) );
    }

    /**
     * Text before a bracket keeps its place, a link label holds no second link, an escaped marker in a table cell is
     * text, a heading under a list item's later paragraph stays in the item, and the end of the input adds no
     * character.
     */
    @Test
    public void textKeepsItsPlace()
    {
        assertEquals( "Paragraph | Text 'abc ' | Text '[x ' | Hyperlink u null null | Text 'y' | HyperlinkClose | ParagraphClose", dump( "abc [x [y](u)" ) );
        assertEquals( "Paragraph | Hyperlink u null null | Text 'see http://a.example' | HyperlinkClose | ParagraphClose", dump( "[see http://a.example](u)" ) );
        assertEquals( "Table | Thead | Tr | Th Default | Text 'a' | ThClose | TrClose | TheadClose | Tbody | Tr | Td Default | Text '*' | Text 'x' | TdClose"
                        + " | TrClose | TbodyClose | TableClose", dump( "| a |\n|---|\n| \\*x |\n" ) );
        assertEquals( "BulletList | ListItem | Paragraph | Text 'a' | ParagraphClose | Heading2 | Text 'b' | Heading2Close | ListItemClose | BulletListClose",
                      dump( "- a\n\n  b\n  ---\n" ) );
        assertEquals( "Blockquote | BlockquoteClose", dump( ">\t" ) );
        assertEquals( "Paragraph | Text '--' | ParagraphClose", dump( "--" ) );
    }
}
