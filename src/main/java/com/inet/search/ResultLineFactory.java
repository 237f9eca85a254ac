package com.inet.search;

import com.inet.search.index.SearchTagProvider;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Factory object for the text of individual search result lines. There are two lines per search result, by default
 * line 1 contains the display name and location of the item and line 2 contains a display of the item's properties.
 */
public interface ResultLineFactory {

  /**
   * @param properties             the properties of the search item
   * @param displayName            the name of the item
   * @param displayNameAttachments a list of properties from which the item's name is composed, can be null
   * @return the text of line 1 for the given item
   */
  String createFirstResultLine( Map<String, List<String>> properties,
                                String displayName,
                                List<String> displayNameAttachments );

  /**
   * @param properties   the properties of the search item
   * @param classInfo    further information about the item
   * @param secondLineField the display value of the item
   * @param tagProvider     the search tag provider of the item, can be null
   * @return the text of line 2 for the given item
   */
  String createSecondResultLine( Map<String, List<String>> properties,
                                 Map<String, Object> classInfo,
                                 String secondLineField,
                                 @Nullable SearchTagProvider tagProvider );

}
