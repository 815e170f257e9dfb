/*
 * Checks Base64.encode on inputs of 6, 4 and 5 bytes, which leave remainders of 0, 1 and 2 and so
 * get no padding, "==" and "=". It also checks that empty input gives an empty string.
 */
package jp.maru.scorecenter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {
    @Test
    public void encodesWithPaddingForEveryRemainder() {
        assertEquals("Zm9vYmFy", Base64.encode("foobar".getBytes()));
        assertEquals("Zm9vYg==", Base64.encode("foob".getBytes()));
        assertEquals("Zm9vYmE=", Base64.encode("fooba".getBytes()));
        assertEquals("", Base64.encode(new byte[0]));
    }
}
