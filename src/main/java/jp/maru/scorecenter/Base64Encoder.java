/*
 * Encodes the first len bytes of a buffer as standard padded Base64 through java.util.Base64, then
 * copies the result into the inherited data array and records its length.
 */
package jp.maru.scorecenter;

/**
 * Base64の符号化器. 符号化した結果を data に、その長さを length に書き込む.
 * パディングあり、改行なしの標準のBase64で符号化する.
 */
final class Base64Encoder extends ByteBlock {
    final boolean doPadding = true;
    final boolean doNewline = false;
    final boolean doCr = false;

    /**
     * in の先頭 len バイトを符号化して data に書き込む.
     */
    void process(byte[] in, int len) {
        byte[] encoded = java.util.Base64.getEncoder().encode(java.util.Arrays.copyOf(in, len));
        // The data array must hold at least the encoded length, which is 4 bytes per started group
        // of 3 input bytes, or arraycopy throws.
        System.arraycopy(encoded, 0, data, 0, encoded.length);
        length = encoded.length;
    }
}
