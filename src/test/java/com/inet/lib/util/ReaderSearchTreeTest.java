package com.inet.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

public class ReaderSearchTreeTest
{
    /**
     * PluginDispatcherServlet takes the found key as servletPath and the rest as pathInfo, so a key must match only on
     * a '/' boundary and the longest key wins; of two servlets with one path spec the first stays and the second is
     * reported.
     */
    @Test
    public void findsLongestKeyOnSlashBoundary()
    {
        List<String> duplicates = new ArrayList<>();
        ReaderSearchTree<String> tree = new ReaderSearchTree<String>( List.of( "/report#1", "/report/admin#2", "/report#3" ), s -> s.substring( 0, s.indexOf( '#' ) ) )
        {
            @Override
            protected void logDuplicateMessage( String existing, String duplicate, Function<String, String> keyMapper )
            {
                duplicates.add( existing + ">" + duplicate );
            }
        };
        assertEquals( List.of( "/report#1>/report#3" ), duplicates );
        assertEquals( "/report#1", tree.findPath( "/report" ) );
        assertEquals( "/report#1", tree.findPath( "/report/x/y" ) );
        assertEquals( "/report/admin#2", tree.findPath( "/report/admin/x" ) );
        assertEquals( "/report#1", tree.findPath( "/report/administration" ) );
        assertNull( tree.findPath( "/reports" ) );
        assertNull( tree.findPath( "/" ) );
    }
}
