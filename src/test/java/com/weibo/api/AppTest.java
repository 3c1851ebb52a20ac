/*
 * Checks that App.main prints exactly "Hello World!". It swaps System.out for an in-memory stream,
 * restores the original in finally even if main throws, and compares the trimmed output.
 */
package com.weibo.api;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {
    @Test
    public void printsGreeting() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Hello World!", bytes.toString().trim());
    }
}
