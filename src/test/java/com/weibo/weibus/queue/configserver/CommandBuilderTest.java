/*
 * Checks CommandBuilder.build: the verb is matched without regard to case, toString gives the verb
 * in lower case, and unknown verbs or missing arguments give null.
 */
package com.weibo.weibus.queue.configserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandBuilderTest {
    @Test
    public void buildsLookupAndUpdate() {
        DiscoCommand lookup = CommandBuilder.build("LOOKUP pos");
        assertTrue(lookup instanceof LookupCommand);
        assertEquals("lookup pos", lookup.toString());

        DiscoCommand update = CommandBuilder.build("update pos 42");
        assertTrue(update instanceof UpdateCommand);
        assertEquals("update pos 42", update.toString());
    }

    @Test
    public void refusesUnknownOrIncompleteCommands() {
        // "update" needs a key and a value and "lookup" needs a key; fewer words give null.
        assertNull(CommandBuilder.build("delete pos"));
        assertNull(CommandBuilder.build("update pos"));
        assertNull(CommandBuilder.build("lookup"));
    }
}
