/*
 * Checks that a CombinedFile joins its script URLs in the given order, ends each part with a
 * newline, appends the messages of a bundle as an addI18n call for the requested locale and
 * reports the newest modification time. It also checks that FileCombiner joins the descriptions of
 * one application that share a resource name, ordered by priority.
 */
package com.inet.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.classloader.I18nMessages;
import com.inet.file.FileCombiner.CombinedFile;

public class FileCombinerTest
{
    @TempDir
    Path dir;

    /**
     * Writes a real file into the temporary directory with the given modification time and returns
     * its URL, which is what CombinedFile reads.
     */
    private URL script( String name, String content, long lastModified ) throws Exception
    {
        File file = Files.writeString( dir.resolve( name ), content ).toFile();
        file.setLastModified( lastModified );
        return file.toURI().toURL();
    }

    @Test
    public void combinedFileJoinsScriptsAndMessages() throws Exception
    {
        // a.js is the newer file, yet it comes first: the order follows the arguments, while
        // getLastModified gives the larger of the two times.
        CombinedFile file = new CombinedFile( "text/javascript", script( "a.js", "var a=1;", 2_000_000_000_000L ),
                                              script( "b.js", "var b=2;", 1_000_000_000_000L ) );
        // The bundle is looked up next to this class and supplies the German and English texts
        // checked below.
        file.addMessages( new I18nMessages( "com.inet.file.combiner", getClass() ) );

        assertEquals( "var a=1;\nvar b=2;\naddI18n({\"greeting\":\"Hallo\"});\n", new String( file.getData( Locale.GERMAN ), StandardCharsets.UTF_8 ) );
        assertEquals( "var a=1;\nvar b=2;\naddI18n({\"greeting\":\"Hello\"});\n", new String( file.getData( Locale.ENGLISH ), StandardCharsets.UTF_8 ) );
        assertEquals( 2_000_000_000_000L, file.getLastModified() );
    }

    /**
     * Descriptions of the application with the same resource name are joined by priority; those of other applications
     * are left out.
     */
    @Test
    public void combinerJoinsByPriorityAndApplication() throws Exception
    {
        // Priority -5 sorts before 10 whatever the list order; the "other" entry belongs to a
        // different application.
        List<CombinedFileDescription> descriptions = new ArrayList<>( List.of(
            new CombinedFileDescription( "app", 10, "all.js", new CombinedFile( "text/javascript", script( "late.js", "late", 1 ) ) ),
            new CombinedFileDescription( "other", "all.js", new CombinedFile( "text/javascript", script( "other.js", "other", 1 ) ) ),
            new CombinedFileDescription( "app", -5, "all.js", new CombinedFile( "text/javascript", script( "early.js", "early", 1 ) ) ) ) );
        FileCombiner combiner = new FileCombiner( "app", descriptions );

        assertEquals( "early\nlate\n", new String( combiner.getCombinedFile( "all.js" ).getData( null ), StandardCharsets.UTF_8 ) );
        // other.js is only a script name, not a resource name of any description, so no combined
        // file exists for it.
        assertNull( combiner.getCombinedFile( "other.js" ) );
    }
}
