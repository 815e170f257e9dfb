/*
 * Abstract holder pairing a public byte array with a separately kept length.
 */
package jp.maru.scorecenter;

/**
 * バイトデータとそのデータ長をカプセル化したクラス.
 */
abstract class ByteBlock {
    public byte[] data;
    public int length;
}
