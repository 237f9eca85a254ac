package com.inet.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.inet.classloader.translations.TranslationKey;

public class ConfigurableFieldTest
{
    /**
     * The description's translation key is the label's key with ".description"; without a label key there is none.
     */
    @Test
    public void descriptionKeyFollowsLabelKey()
    {
        TranslationKey description = field( new TranslationKey( "core", "com.inet.Bundle", "de", "name" ) ).getDescriptionBaseTranslationKey();
        assertEquals( "core|com.inet.Bundle|de|name.description", description.pluginId + '|' + description.bundleName + '|' + description.language + '|' + description.key );
        assertNull( field( null ).getDescriptionBaseTranslationKey() );
    }

    /**
     * @param labelKey the label key the field gives
     * @return a field whose only answer is its label key
     */
    private static ConfigurableField field( TranslationKey labelKey )
    {
        InvocationHandler handler = ( proxy, method, args ) -> method.isDefault() ? InvocationHandler.invokeDefault( proxy, method, args ) : labelKey;
        return (ConfigurableField)Proxy.newProxyInstance( ConfigurableField.class.getClassLoader(), new Class<?>[] { ConfigurableField.class }, handler );
    }
}
