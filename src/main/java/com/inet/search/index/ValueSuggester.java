/*
 * Builds autocomplete suggestions for a partly typed search text, using the engine's tags, its
 * token matchers and a filter. If the text has a colon, the part after the last colon is treated
 * as a field value. Values are first offered for the tags and matchers named before that colon.
 * Then field names are matched against every space-separated suffix of the text, and general
 * values from suggested tags are matched against the last word. All candidates go into one
 * insertion-ordered set, and collection stops early at the points where its size is checked
 * against the filter's maximum. The filter's ID condition narrows every value lookup.
 */
package com.inet.search.index;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValue.SuggestedValueType;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchExpression.Type;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.shared.utils.TriFunction;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the {@link SuggestedValue} candidates for a partly typed search text.
 *
 * @param <ID> the type of the IDs
 */
class ValueSuggester<ID>
{

   /**
    * Source of the default tags and token matchers, of value iterators for tags, and of the ID
    * searches used to narrow field values.
    */
   private final IndexSearchEngine<ID> engine;

   /**
    * Supplies the tags, token matchers, maximum count and base condition; a null tag or matcher
    * collection from it means the engine's own are used.
    */
   @Nonnull
   private final SuggestedValuesFilter<ID> filter;

   /**
    * Result size at which collection returns early; it is tested after additions in the value
    * loops and between the main steps.
    */
   private final int maxValues;

   /**
    * Base ID predicate passed to every value lookup, ANDed with the per-field condition where one
    * is built.
    */
   @Nonnull
   private final Predicate<ID> condition;

   ValueSuggester( @Nonnull IndexSearchEngine<ID> engine, @Nonnull SuggestedValuesFilter<ID> filter )
   {
      this.engine = engine;
      this.filter = filter;
      // Maximum and condition are read from the filter once, here, and reused for every call to
      // suggest.
      this.maxValues = filter.getMaxValues();
      this.condition = filter.getCondition();
   }

   /**
    * Suggest the next search expression when the user entered a
    * search term.
    * 
    * @param searchText the search term
    * @return the found values
    */
   @Nonnull
   List<SuggestedValue> suggest( @Nullable String searchText )
   {
      // A null collection from the filter means no restriction, so every tag the engine knows is
      // used.
      Collection<SearchTag> searchTags = filter.getSearchTags();
      if( searchTags == null )
      {
         searchTags = engine.getTags();
      }
      Collection<TokenMatcher<ID>> tokenMatchers = filter.getTokenMatchers();
      if( tokenMatchers == null )
      {
         tokenMatchers = engine.getTokenMatcher();
      }

      // The set is copied to a list so it can be ordered by type; List.sort is stable, so
      // suggestions of one type keep the order in which they were collected.
      List<SuggestedValue> result = new ArrayList<>( collectSuggestions( searchText, searchTags, tokenMatchers ) );
      result.sort( Comparator.comparing( SuggestedValue::getType ) );
      return result;
   }

   @Nonnull
   private Set<SuggestedValue> collectSuggestions( @Nullable String searchText,
                                                   @Nullable Collection<SearchTag> searchTags,
                                                   @Nullable Collection<TokenMatcher<ID>> tokenMatchers )
   {
      // The LinkedHashSet drops repeated suggestions and keeps the order they were added, which is
      // the priority order built up below.
      Set<SuggestedValue> resultList = new LinkedHashSet<>();
      if( StringFunctions.isEmpty( searchText ) )
      {
         searchText = "";
      }
      // values are not case-sensitive
      String search = searchText.toLowerCase();
      // fist check if we currently search for a field value
      String fieldname;
      String searchvalue;
      // pos is -1 when there is no colon, so searchvalue is then the whole text. Example:
      // "state:>=op" gives pos 5 and searchvalue ">=op".
      int pos = search.lastIndexOf( ':' );
      searchvalue = search.substring( pos + 1 );
      boolean quoted = false;
      // Strips leading comparison characters one at a time, so ">=op" becomes "op". Then it
      // inspects a leading quote once and leaves the loop.
      loop: while( searchvalue.length() > 0 )
      {
         switch( searchvalue.charAt( 0 ) )
         {
            case '>':
            case '<':
            case '=':
            case '!':
               searchvalue = searchvalue.substring( 1 );
               continue;
            case '\'':
            case '"':
               {
                  char quote = searchvalue.charAt( 0 );
                  // An unclosed quote (second < 0) means the value is still being typed inside
                  // quotes, so only the quote is dropped. A quote closed exactly at the end, such
                  // as "\"abc\"", means the value is complete and nothing is suggested. Any other
                  // case, such as "\"a b\" x", sets pos to -1 so the field value step is skipped.
                  int second = searchvalue.indexOf( quote, 1 );
                  quoted = second < 0;
                  if( quoted )
                  {
                     searchvalue = searchvalue.substring( 1 );
                  }
                  else if( second > 1 && second == searchvalue.length() - 1 )
                  {
                     return resultList;
                  }
                  else
                  {
                     pos = -1;
                  }
               }
               break loop;
            default:
               break loop;
         }
      }

      if( pos >= 0 )
      {
         // The field name is everything before the colon and may include earlier words, for
         // example "bug owner" from "bug owner:jo"; addTagValues uses those words as a condition.
         fieldname = search.substring( 0, pos );
         addTagValues( resultList, searchTags, fieldname, ( tag, condition, token ) ->
         {
            return engine.createDisplayValuesIterator( (SearchTag)tag, token, ValueSuggester.this.condition.and( condition ) );
         }, searchvalue );

         if( tokenMatchers != null )
         {
            // Matchers are ordered by descending priority so higher-priority ones fill the result
            // first when the maximum is reached.
            ArrayList<TokenMatcher<ID>> sortedTokens = new ArrayList<>( tokenMatchers );
            sortedTokens.sort( ( t1, t2 ) -> Integer.compare( t2.getPriority(), t1.getPriority() ) );
            addTagValues( resultList, sortedTokens, fieldname, ( tag, condition, token ) ->
            {
               return ((TokenMatcher<ID>)tag).createDisplayValuesIterator( token, ValueSuggester.this.condition.and( condition ) );
            }, searchvalue );
         }
         if( resultList.size() >= maxValues )
         {
            return resultList;
         }

         // With no space after the colon, the whole text is one field expression, so field names
         // and general values are not suggested. With an open quote, any spaces belong to the
         // value.
         int phrasePos = search.indexOf( ' ', pos );
         if( phrasePos < 0 )
         {
            return resultList; // exit, no more token found
         }
         if( quoted )
         {
            return resultList; // exit, no more token can be found
         }
      }
      // Tries the whole text and then each suffix after a space. For "a bc de" the field names are
      // matched against "a bc de", "bc de" and "de", which leaves search holding the last word.
      do
      {
         // check if the search field name is typed in already
         addFieldMatches( resultList, search, searchTags );
         if( tokenMatchers != null )
         {
            addFieldMatches( resultList, search, tokenMatchers );
         }

         pos = search.indexOf( ' ' );
         if( pos < 0 )
         {
            break;
         }
         search = search.substring( pos + 1 );
      } while( true );

      if( resultList.size() >= maxValues )
      {
         return resultList;
      }
      ArrayList<SearchTag> sortedTags = new ArrayList<>( searchTags );
      sortedTags.sort( ( t1, t2 ) -> Integer.compare( t2.getPriority(), t1.getPriority() ) );
      // search general values
      if( search.startsWith( "\"" ) || search.startsWith( "'" ) )
      {
         search = search.substring( 1 );
      }

      for( SearchTag tag : sortedTags )
      {
         if( !tag.isSuggestedTag() )
         {
            continue;
         }
         // Date and double tags are skipped here because their values are only offered after a
         // field name and colon.
         switch( tag.getDataType() )
         {
            case Date:
            case Double:
               // date and double values are only suggested in the field value search
               continue;
            default:
               break;
         }
         Iterator<String> values = engine.createDisplayValuesIterator( tag, search, condition );
         while( values.hasNext() )
         {
            Object value = values.next();
            if( value == null )
            {
               continue;
            }
            String stringValue = value.toString();
            // A value equal to the typed word completes nothing, so it is not offered.
            if( stringValue.equals( search ) )
            {
               continue;
            }
            resultList.add( new SuggestedValue( stringValue, SuggestedValueType.VALUE, tag.getDataType(), tag.getTag() ) );
            if( resultList.size() >= maxValues )
            {
               return resultList;
            }
         }
      }
      return resultList;
   }

   /**
    * Offers values for each suggested tag whose display name, lowercased or normalized, equals the
    * field name or ends it after a space. Text before the name becomes an ID condition. Two-stage
    * join matchers whose name does not match go to addJoinSuggestions. The matchingValues function
    * supplies the iterator for a tag, its condition and a token.
    */
   private void addTagValues( Set<SuggestedValue> resultList,
                              Collection<? extends SuggestedTag> searchTags,
                              String search,
                              TriFunction<SuggestedTag, Predicate<ID>, String, Iterator<String>> matchingValues,
                              @Nonnull String searchvalue )
   {
      valueSearch: for( SuggestedTag tag : searchTags )
      {
         if( !tag.isSuggestedTag() )
         {
            continue;
         }
         Predicate<ID> fieldCondition;
         // Both the lowercased display name and its normalized form are accepted, because the
         // typed field name is lowercase and may use either form.
         String displayName = tag.getDisplayName().toLowerCase();
         String tagname = TextSearchCommandBuilder.normalizedTagDisplayName( displayName );
         if( search.equals( tagname ) || search.equals( displayName ) )
         {
            // no text before the tag name, so there is no restriction
            fieldCondition = ( id ) -> true;
         }
         else if( search.endsWith( " " + tagname ) || search.endsWith( " " + displayName ) )
         {
            ////////////////////////////////////////////////////////////////////
            // build a condition from the text before the tagname when
            // it ends with this tagname
            String f = search.substring( 0, search.length() - (search.endsWith( " " + tagname ) ? tagname : displayName).length() ).trim();

            // The text before the tag name is parsed as a search of its own. Example: field name
            // "bug owner" with tag "owner" gives "bug", whose matching IDs limit the owner values.
            TextSearchCommandBuilder cb = new TextSearchCommandBuilder( engine, f );
            SearchCommand command = cb.build();
            AndSearchExpression andExpression = command.getSearchExpression();
            // check if and expression ends with a OR Expression command
            int lastSpace = f.lastIndexOf( ' ' );
            // lastSpace > 0 means there are at least two words. When the last word is an OR
            // keyword, as in "bug or", the last expression is removed so the dangling OR does not
            // restrict the IDs.
            if( lastSpace > 0 && andExpression.size() > 0 )
            {
               switch( f.substring( lastSpace + 1 ) )
               {
                  case "or":
                  case "|":
                  case "||":
                     // drop the trailing OR expression
                     andExpression.remove( andExpression.size() - 1 );
                     break;
               }
            }
            // phrases are not used for the condition of a single field, so they are removed
            for( Iterator<SearchExpression> expressionIter = andExpression.iterator(); expressionIter.hasNext(); )
            {
               // Phrase expressions are removed through the iterator so the list is not changed
               // while it is being walked.
               Type type = expressionIter.next().getType();
               if( type == Type.Phrase )
               {
                  expressionIter.remove();
               }
            }
            // If nothing is left after the removals, there is no condition and every ID is
            // allowed.
            if( command.getSearchExpression().size() == 0 )
            {
               fieldCondition = ( id ) -> true;
            }
            else
            {
               @SuppressWarnings( "unchecked" )
               Set<ID> idSet = engine.simpleSearch( command );
               fieldCondition = ( id ) -> idSet.contains( id );
            }
         }
         else
         {
            // Only two-stage join matchers do anything when their own name does not match; they
            // try joining with the parent first and then with the child.
            if( tag instanceof JoinTokenMatcher )
            {
               @SuppressWarnings( "unchecked" )
               JoinTokenMatcher<ID> joinTokenMatcher = (JoinTokenMatcher<ID>)tag;
               if( joinTokenMatcher.useTwoStage() )
               {
                  addJoinSuggestions( resultList, searchTags, search, joinTokenMatcher, searchvalue, true );
                  addJoinSuggestions( resultList, searchTags, search, joinTokenMatcher, searchvalue, false );
               }
               if( resultList.size() >= maxValues )
               {
                  return;
               }
            }
            // Tags whose name does not match the field name add no values.
            continue valueSearch;
         }

         SearchDataType dataType = tag.getDataType();
         switch( dataType )
         {
            case Date:
               // add the last days
               Format format = DateFormat.getDateInstance( DateFormat.SHORT, ClientLocale.getThreadLocale() );
               long time = System.currentTimeMillis();
               long dayLong = 24 * 3600 * 1000L;
               int dayCount = 0;
               for( int day = 0; day < 100 && dayCount < 3; day++ )
               {
                  String newValue = format.format( new Date( time - day * dayLong ) );
                  if( newValue.startsWith( searchvalue ) )
                  {
                     resultList.add( new SuggestedValue( newValue, SuggestedValueType.FIELDVALUE, dataType, tag.getTag() ) );
                     dayCount++;
                  }
               }
               // add a week
               for( int day = 7; day < 100; day++ )
               {
                  String newValue = format.format( new Date( time - day * dayLong ) );
                  newValue += "-" + format.format( new Date( time - (day - 7) * dayLong ) );
                  if( newValue.startsWith( searchvalue ) )
                  {
                     resultList.add( new SuggestedValue( newValue, SuggestedValueType.FIELDVALUE, dataType, tag.getTag() ) );
                     break;
                  }
               }
               // Relative range tokens are offered when they start with the typed value, so "1"
               // offers "14d" and "" offers all three.
               String[] values = { "14d", "2m", "3y" };
               for( String item : values )
               {
                  if( item.startsWith( searchvalue ) )
                  {
                     resultList.add( new SuggestedValue( item, SuggestedValueType.FIELDVALUE, dataType, tag.getTag() ) );
                  }
               }
               break;
            case Double:
            case Long:
            case Integer:
               // numeric values are filtered by their prefix
               Iterator<String> matchingValues2 = matchingValues.apply( tag, fieldCondition, null );
               while( matchingValues2.hasNext() )
               {
                  String value = matchingValues2.next();
                  if( value != null && value.startsWith( searchvalue ) )
                  {
                     resultList.add( new SuggestedValue( value, SuggestedValueType.FIELDVALUE, dataType, tag.getTag() ) );
                     if( resultList.size() >= maxValues )
                     {
                        return;
                     }
                  }
               }
               break;
            default:
               // For other types the typed value is passed to the lookup for matching, and only an
               // exact echo of it is skipped.
               Iterator<String> matchingValues1 = matchingValues.apply( tag, fieldCondition, searchvalue );
               while( matchingValues1.hasNext() )
               {
                  String value = matchingValues1.next();
                  if( value != null && !value.equals( searchvalue ) )
                  {
                     resultList.add( new SuggestedValue( value, SuggestedValueType.FIELDVALUE, dataType, tag.getTag() ) );
                     if( resultList.size() >= maxValues )
                     {
                        return;
                     }
                  }
               }
               break;
         }
      }
   }

   /**
    * Adds a field-name suggestion for each suggested tag whose name matches search; this step does
    * not check the maximum.
    */
   private static void addFieldMatches( @Nonnull Set<SuggestedValue> resultList, @Nonnull String search,
                                        Collection<? extends SuggestedTag> searchTags )
   {
      for( SuggestedTag tag : searchTags )
      {
         if( !tag.isSuggestedTag() )
         {
            continue;
         }
         addFieldMatch( resultList, search, tag );
      }
   }

   /**
    * Returns true once a suggestion has been added. For a two-stage join matcher, a matching
    * parent or child tag is offered in place of the join's own name, checked in that order and
    * recursively. Only when neither matches is the join's own name added.
    */
   private static boolean addFieldMatch( Set<SuggestedValue> resultList, String search, SuggestedTag tag )
   {
      // add the tag name
      String suggestion = tag.getDisplayName();
      if( matchesPrefix( suggestion, search ) )
      {
         if( tag instanceof JoinTokenMatcher && ((JoinTokenMatcher<?>)tag).useTwoStage() )
         {
            boolean result = addFieldMatch( resultList, search, ((JoinTokenMatcher<?>)tag).getParentSuggestedTag() );
            if( result )
            {
               return true;
            }
            result = addFieldMatch( resultList, search, ((JoinTokenMatcher<?>)tag).getChildSuggestedTag() );
            if( result )
            {
               return true;
            }
         }
         resultList.add( new SuggestedValue( suggestion, SuggestedValueType.FIELD, tag.getDataType(), tag.getTag() ) );
         return true;
      }
      return false;
   }

   /**
    * Check if the suggestion could be a match for the given search. Usually search is the begin of suggestion but
    * multiple tokens in suggestion could also be checked for the search to start with.
    * 
    * @param suggestion the display name of a tag
    * @param search the typed search text
    * @return true if suggestion could be a candidate for the given search.
    */
   private static boolean matchesPrefix( @Nonnull String suggestion, @Nonnull String search )
   {
      // Callers pass a lowercase search, so lowercasing the name makes the test case-insensitive.
      suggestion = suggestion.toLowerCase();

      String tagname = TextSearchCommandBuilder.normalizedTagDisplayName( suggestion );
      boolean result = tagname.startsWith( search ) || suggestion.startsWith( search );
      if( !result )
      {
         // When neither whole form matches, any search token of the normalized name may match, so
         // typing the start of a later word in a name also finds it.
         for( String token : TextSearchTokenizer.DEFAULT.tokens( tagname, SearchTokenizer.SEARCH ) )
         {
            if( token.startsWith( search ) )
            {
               result = true;
               break;
            }
         }
      }
      return result;
   }

   /**
    * Creates suggestions for a join token matcher with two tags.
    * 
    * @param resultList the result list
    * @param searchTags the list with all tags
    * @param search the search text
    * @param joinTokenMatcher the join token matcher
    * @param searchvalue the value to search for
    * @param parentFirst true to start with the parent tag, false to start with the child tag
    */
   private void addJoinSuggestions( @Nonnull Set<SuggestedValue> resultList, @Nonnull Collection<? extends SuggestedTag> searchTags, @Nonnull String search,
                                    @Nonnull JoinTokenMatcher<ID> joinTokenMatcher, @Nonnull String searchvalue, boolean parentFirst )
   {
      // The two functions swap the roles of a join's tags, so the same code serves both the
      // parent-first and the child-first pass.
      Function<JoinTokenMatcher<?>, SuggestedTag> parent;
      Function<JoinTokenMatcher<?>, SuggestedTag> child;
      if( parentFirst )
      {
         parent = (f) -> f.getParentSuggestedTag();
         child = (f) -> f.getChildSuggestedTag();
      }
      else
      {
         parent = (f) -> f.getChildSuggestedTag();
         child = (f) -> f.getParentSuggestedTag();
      }
      SuggestedTag parentTag = parent.apply( joinTokenMatcher );
      String suggestion = parentTag.getDisplayName().toLowerCase();
      String tagname = TextSearchCommandBuilder.normalizedTagDisplayName( suggestion );
      // Acts only when the typed field name equals the chosen parent tag's name or ends with it
      // after a space.
      if( search.equals( tagname ) || search.equals( suggestion ) || search.endsWith( " " + tagname ) || search.endsWith( " " + suggestion ) )
      {
         String joinParentTagName = parentTag.getTag();
         // Every join matcher that shares this parent tag offers its child tag's name if that name
         // matches the typed value; the suggestion also carries the join's display name and tag.
         for( SuggestedTag searchTag : searchTags )
         {
            if( searchTag instanceof JoinTokenMatcher )
            {
               JoinTokenMatcher<?> jsearchTag = (JoinTokenMatcher<?>)searchTag;
               SuggestedTag newParent = parent.apply( jsearchTag );
               if( newParent.getTag().equals( joinParentTagName ) )
               {
                  SuggestedTag newChild = child.apply( jsearchTag );
                  String childTagName = newChild.getDisplayName();
                  if( matchesPrefix( childTagName, searchvalue ) )
                  {
                     resultList.add( new SuggestedValue( childTagName, jsearchTag.getDisplayName(), SuggestedValueType.FIELD, newChild.getDataType(),
                                                         jsearchTag.getTag() ) );
                  }
               }
            }
         }

         if( resultList.size() >= maxValues )
         {
            return;
         }
         // Values are only listed for String-typed joins, and they are narrowed by the base
         // condition alone.
         SearchDataType dataType = joinTokenMatcher.getDataType();
         switch( dataType )
         {
            case String:
               Iterator<?> iterator = joinTokenMatcher.createDisplayValuesIterator( searchvalue, condition );
               while( iterator.hasNext() )
               {
                  Object object = iterator.next();
                  if( object == null )
                  {
                     continue;
                  }
                  String value = object.toString();
                  // A value equal to the typed text is skipped because it would complete nothing.
                  if( !value.equals( searchvalue ) )
                  {
                     resultList.add( new SuggestedValue( value, SuggestedValueType.FIELDVALUE, SearchDataType.String, joinTokenMatcher.getTag() ) );
                     if( resultList.size() >= maxValues )
                     {
                        return;
                     }
                  }
               }
               break;
            default:
               break;
         }
      }
   }
}
