/*
 * Builds a UIGroup whose translator looks keys up in a fixed map, adds one property through each
 * builder, and compares the Json text of the group with the expected string. The expected text
 * shows which keys get translated: "name" gets its label and "name.placeholder" its placeholder,
 * while "timeout", "mode" and "size" have no entry and keep the key as label.
 */
package com.inet.lib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.field.SelectOption;
import com.inet.lib.json.Json;

public class UIGroupTest
{
    /**
     * The builders add their properties to the group, translated by its translator; the group serialises to them.
     */
    @Test
    public void groupSerialisesBuiltProperties()
    {
        Map<String, String> texts = Map.of( "name", "Name", "name.placeholder", "Your name", "home.tooltip", "Go home", "a", "Option A" );
        // translate falls back to the key itself, while translateOptional gives null for an
        // unknown key. This matches the "timeout" entry with label "timeout" and placeholder null.
        UIGroup group = new UIGroup( new UITranslator() {
            @Override
            public String translate( String key ) {
                return texts.getOrDefault( key, key );
            }

            @Override
            public String translateOptional( String key ) {
                return texts.get( key );
            }
        } );
        group.input().text( "name" );
        group.label().text( "info", "Some text" );
        // The tooltip "Go home" comes from the "home.tooltip" key, and the url is written both as
        // text and as href.
        group.link().url( "home", "Home", "https://example.com" );
        // Each key becomes an option value labelled by its translation, so "a" turns into "Option
        // A".
        group.radiobutton().createFromKeys( "mode", List.of( "a" ) );
        group.select().options( "size", List.of( new SelectOption( "s", "Small" ) ) );
        // Unit factors are written as doubles, so 1 and 60 appear as 1.0 and 60.0.
        group.input().unitNumber( "timeout", List.of( new Unit( "Seconds", 1 ), new Unit( "Minutes", 60 ) ) );
        // The default fields that each serialised option carries, shared by the radio button and
        // select entries.
        String option = ",\"iconKey\":null,\"level\":0,\"disabled\":false,\"header\":false,\"path\":null";
        assertEquals( "{\"properties\":["
                      + "{\"placeholder\":\"Your name\",\"type\":\"ui-input-text\",\"tooltip\":null,\"key\":\"name\",\"label\":\"Name\"},"
                      + "{\"text\":\"Some text\",\"color\":null,\"type\":\"ui-label\",\"tooltip\":null,\"key\":\"info\",\"label\":null},"
                      + "{\"text\":\"https://example.com\",\"href\":\"https://example.com\",\"type\":\"ui-link\",\"tooltip\":\"Go home\",\"key\":\"home\",\"label\":\"Home\"},"
                      + "{\"options\":[{\"value\":\"a\",\"label\":\"Option A\"" + option + "}],\"type\":\"ui-radio-button\",\"tooltip\":null,\"key\":\"mode\",\"label\":\"mode\"},"
                      + "{\"options\":[{\"value\":\"s\",\"label\":\"Small\"" + option + "}],\"type\":\"ui-select-options\",\"tooltip\":null,\"key\":\"size\",\"label\":\"size\"},"
                      + "{\"units\":[{\"label\":\"Seconds\",\"factor\":1.0},{\"label\":\"Minutes\",\"factor\":60.0}],\"preferWholeNumbers\":false,"
                      + "\"placeholder\":null,\"type\":\"ui-input-unit\",\"tooltip\":null,\"key\":\"timeout\",\"label\":\"timeout\"}]}",
                      new Json().toJson( group ) );
    }
}
