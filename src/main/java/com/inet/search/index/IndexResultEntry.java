package com.inet.search.index;

import com.inet.lib.util.StringFunctions;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks index search result entries. After all entries of the result are found
 * and all caches are accessible, the search use the factory to build the lines
 * for each result.
 *
 */
class IndexResultEntry<ID> implements SearchResultEntry {

  /** Id of the entry */
  private final ID entryId;

  private final IndexSearchEngine engine;

  /**
   * Holds all tokens of all fields that matches the search expression. The
   * token might not be asked for the displayed field.
   */
  @Nonnull
  private final HashMap<String, List<String>> matchedTerms = new HashMap<>();

  /** Flag that an entry is a not prefix matching, but exactly matching a tag */
  private boolean exactMatch;

  /** Amount of tags are matching with ORs */
  private int hitCount;

  /**
   * Holds the score value: the highest weight of the matched fields plus the
   * number of matched terms in fields with that weight divided by 128.
   */
  private float score;

  /** Associated name of this entry. */
  private Comparable displayName;

  /** Holds the created string for performance reasons */
  private String firstLine;

  /** Holds the created string for performance reasons */
  private String secondLine;

  /** The factory that creates the lines for display. */
  private ResultLineFactory lineFactory;

  /**
   * cache entry of this id. Only possible if the cache entry is set
   */
  private Map<String, Object> cacheEntry;

  private String secondLineField;

  private List<String> displayNameFields;

  private String textFieldKey;

  private String displayValue;

  private boolean prefixMatch;

  IndexResultEntry( ID entryId, boolean primaryMatch, String matchedField, String value,
                    @Nullable IndexSearchEngine engine, SearchCondition condition){
    this.entryId = entryId;
    this.engine = engine;
    addMatch(primaryMatch, matchedField, value, condition);
  }

  void incrementHitCount() {
    hitCount++;
  }

  void addMatch(boolean primaryMatch, String matchedField, String value, SearchCondition condition) {
    // Set before the empty-value check. The first field from a text expression is kept even when
    // its value is empty.
    if (textFieldKey == null && condition != null && condition.isFromTextExpression()) {
      textFieldKey = matchedField;
    }
    if(StringFunctions.isEmpty(value)) {
      return;
    }
    if(primaryMatch) {
      // exactMatch can only become true. A later non-primary match never clears it.
      exactMatch = primaryMatch;
    }
    List<String> values = matchedTerms.get(matchedField);
    if(values == null) {
      values = new ArrayList<>();
      matchedTerms.put(matchedField, values);
    }
    // Duplicates are dropped per field and insertion order is kept. setCacheEntry uses the first
    // term and isSecondLineMatch uses the last.
    if(!values.contains(value)) {
      values.add(value);
    }
  }

  @Override
  public void setResultLinesFactory(ResultLineFactory factory) {
    this.lineFactory = factory;
  }

  @Override
  public void setCacheEntry(Map cacheEntry) {
    this.cacheEntry = cacheEntry;
    // engine may be null. Then no displayValue or prefixMatch is computed and both stay at their
    // defaults.
    if (engine != null && textFieldKey != null) {
      Object value = cacheEntry.get(textFieldKey);
      if (value != null) {
        displayValue = engine.getTag(textFieldKey).getDisplayValue(value);
        if (displayValue != null) {
          List<String> list = matchedTerms.get(textFieldKey);
          if (list != null) {
            String term = list.get(0);
            // The stored term is compared unchanged against the lowercased display value.
            prefixMatch = displayValue.toLowerCase().startsWith(term);
          }
        }
      }
    }
  }

  @Override
  public void setFieldsInculdeInDisplayName(List fieldsIncludeInDisplayName) {
    this.displayNameFields = fieldsIncludeInDisplayName;
  }

  @Override
  public void setDisplayName(@Nullable Comparable displayName) {
    this.displayName = displayName;
  }

  @Override
  public void setFieldKeyForSecondResultLine(String field) {
    this.secondLineField = field;
  }

  /**
   * Example: field a has weight 5 with 2 terms, b has weight 5 with 1 term, c has weight 3 with 4
   * terms. That gives weight 5, divisor 3, score 5 + 3/128 ≈ 5.023. If no matched field has a
   * weight, the score stays near Integer.MIN_VALUE.
   */
  void computeScore(Map<String, Integer> fieldsWithWeights) {
    int weight = Integer.MIN_VALUE;
    int divisor = 0;
    for(Map.Entry<String, List<String>> entry : matchedTerms.entrySet()) {
      String fieldId = entry.getKey();
      Integer fieldWeight = fieldsWithWeights.get(fieldId);
      if(fieldWeight != null) {
        int fw = (int)fieldWeight;
        if(weight < fw) {
          weight = fw;
          divisor = entry.getValue().size();
        } else if(weight == fw) {
          divisor += entry.getValue().size();
        }
      }
    }
    // Dividing by 128 keeps the term count below one weight step while fewer than 128 terms match.
    score = weight + divisor / 128f;
  }

  @Override
  public ID getId() {
    return entryId;
  }

  @Override
  public String getFirstResultLine() {
    // Built once and then cached. lineFactory must be set before the first call.
    if(firstLine == null) {
      final String displayNameStr = displayName == null ? null : displayName.toString();
      firstLine = lineFactory.createFirstResultLine(matchedTerms, displayNameStr, displayNameFields);
    }
    return firstLine;
  }

  @Override
  public String getSecondResultLine() {
    if(secondLine == null) {
      secondLine = lineFactory.createSecondResultLine(matchedTerms, cacheEntry, secondLineField, engine);
    }
    return secondLine;
  }

  @Override
  public Set<String> getMatchedFields() {
    return matchedTerms.keySet();
  }

  /**
   * Check if the first data of the second line matches the last search token.
   * @return true, if the second line starts with the last search token
   */
  boolean isSecondLineMatch(){
    final List<String> list = matchedTerms.get(secondLineField);
    if(list != null && !list.isEmpty()) {
      final String term = list.get(list.size() - 1).toLowerCase();
      // cacheEntry is read without a null check, so setCacheEntry must have run whenever this
      // field has matched terms.
      Object value = cacheEntry.get(secondLineField);
      String showValue = value == null ? "" : value.toString();
      if(showValue.toLowerCase().startsWith(term)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int compareTo(Object o) {
    return compareWith((SearchResultEntry<ID>)o);
  }

  /**
   * Sort order: more hits first, then higher score, exact matches, prefix matches, and second-line
   * matches. Then display value by collator with nulls last, then display name.
   */
  public int compareWith(SearchResultEntry<ID> o) {
    // Only IndexResultEntry instances can be compared. Any other type throws ClassCastException.
    IndexResultEntry<ID> other = (IndexResultEntry<ID>)o;
    if(this.hitCount != other.hitCount) {
      return this.hitCount > other.hitCount ? -1 : 1;
    }
    // direct compare scores
    if(this.score != other.score) {
      return this.score > other.score ? -1 : 1;
    }
    // order exact matches before non exact
    if(this.exactMatch != other.exactMatch) {
      return this.exactMatch ? -1 : 1;
    }
    // order prefix matchers in front
    if(this.prefixMatch != other.prefixMatch) {
      return this.prefixMatch ? -1 : 1;
    }
    // order search match in second line before the others
    if(this.isSecondLineMatch() != other.isSecondLineMatch()) {
      return this.isSecondLineMatch() ? -1 : 1;
    }
    // Compare the display values.
    if(this.displayValue != other.displayValue) {
      int cmp = this.displayValue == null ? 1
          : (other.displayValue == null ? -1 : StringFunctions.getCollator().compare(this.displayValue,
                                                                                        other.displayValue));
      if(cmp != 0) {
        return cmp;
      }
    }
    if(this.displayName == other.displayName) {
      return 0;
    } else if(this.displayName == null) {
      return 1;
    } else if(other.displayName == null) {
      return -1;
    } else if(this.displayName.getClass() == String.class) {
      return StringFunctions.getCollator().compare((String)this.displayName, (String)other.displayName);
    }
    //noinspection unchecked
    return this.displayName.compareTo(other.displayName);
  }


}
