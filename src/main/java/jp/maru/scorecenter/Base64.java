/*
 * Static Base64 helper that works out the exact output size first, fills a Base64Encoder's buffer
 * in one pass and returns that buffer as ASCII text.
 */
package jp.maru.scorecenter;

import java.io.UnsupportedEncodingException;

public class Base64 {

    /** Do not instantiate. */
    private Base64() { }

    /**
     * Base-64 encodes the specified data into a String.
     */
    public static String encode(byte[] in) {
        Base64Encoder enc = new Base64Encoder();
        // Each full 3-byte group gives 4 characters. With padding, a partial group adds 4 more;
        // without it, 1 or 2 leftover bytes add 2 or 3.
        int len = (in.length / 3) * 4;
        if (enc.doPadding) {
            int remainder = in.length % 3;
            if (remainder > 0) {
                len += 4;
            }
        } else {
            switch (in.length % 3) {
                case 1: len += 2; break;
                case 2: len += 3; break;
            }
        }
        // Reserve room for the line breaks
        if (enc.doNewline && in.length > 0) {
            // Room for breaks is one per started run of 57 input bytes, one or two bytes each. For
            // example, 5 input bytes with padding need 8 characters plus one line's break.
            int lines = ((in.length - 1) / 57) + 1;
            len += enc.doCr ? 2 * lines : lines;
        }
        enc.data = new byte[len];
        enc.process(in, in.length);
        assert enc.length == enc.data.length;
        try {
            return new String(enc.data, "US-ASCII");
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
    }
}
