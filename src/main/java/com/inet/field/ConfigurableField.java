package com.inet.field;

import com.inet.classloader.translations.TranslationKey;

/**
 * A field whose display label and description can be configured.
 */
public interface ConfigurableField
{

  /**
   * the field key, see {@link Field#getKey()}
   *
   * @return the key
   */
  public String getFieldKey();

  /**
   * set the sorting priority for this extension in the field configurator instance.
   *
   * @param sortPrio the priority
   */
  public void setSortPrio( int sortPrio );

  /**
   * Return this fields sort priority. Lowest value is first.
   *
   * @return the priority
   */
  public int getPriority();

  /**
   * the displayed description
   *
   * @return the displayed name
   */
  public String getDescription();

  /**
   * Get the {@link TranslationKey} of the {@link #getDescription()} string for the current locale.
   *
   * @return a TranslationKey or null
   */
  default public TranslationKey getDescriptionBaseTranslationKey()
  {
    TranslationKey tKey = getLabelTranslationKey();
    if( tKey == null )
    {
      return null;
    }
    // Keeps the label's plugin, bundle and language and appends ".description" to its key, e.g.
    // "name" becomes "name.description". Without a label key there is no description key.
    return new TranslationKey( tKey.pluginId, tKey.bundleName, tKey.language, tKey.key + ".description" );
  }

  /**
   * The field label that is shown in the UI in the current locale.
   *
   * @return the label
   */
  public String getLabel();

  /**
   * Get the {@link TranslationKey} that is used for {@link #getLabel()} in the current locale.
   *
   * @return a TranslationKey or null
   */
  public TranslationKey getLabelTranslationKey();

}
