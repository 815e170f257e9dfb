/*
 * Encrypts a list of string parameters into one hex string. encryptParams joins the list with
 * commas and creates the shared instance lazily on first use. encrypt Base64-encodes the text,
 * space-pads it to a multiple of 32 characters and runs it through AES/CBC with no padding. toHex
 * then renders the ciphertext bytes as lowercase hex.
 */
package jp.maru.scorecenter;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ParamEncryptor {
	private Cipher cipher;
	private SecretKeySpec key;
	private IvParameterSpec iv;
	private String keyMaterial = null;
	/**
	 * Created on first call to encryptParams and reused afterwards, so the key and cipher are
	 * built only once.
	 */
	private static ParamEncryptor instance;

	private ParamEncryptor() {

		this.iv = new IvParameterSpec("xy5ccxwbzonh7fib".getBytes());

		StringBuffer buff = new StringBuffer();
		buff.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207")
				.append(",")
				.append("207");
		this.keyMaterial = buff.toString();
		// Each comma-separated number is XORed with 255 to give one char. The key bytes are those
		// chars passed through getBytes in the default charset.
		String[] arr = this.keyMaterial.split(",", -1);
		String val = "";
		char c;
		for (String i : arr) {
			c = (char) (255 ^ Integer.parseInt(i));
			val += String.valueOf(c);
		}
		this.keyMaterial = val;
		this.key = new SecretKeySpec(this.keyMaterial.getBytes(), "AES");

		try {

			// If the lookup fails, cipher stays null. Every later encrypt call then throws, and
			// encryptParams returns null.
			this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

	}

	private byte[] encrypt(String plain) throws Exception {
		if ((plain == null) || (plain.length() == 0)) {
			throw new Exception("Empty string");
		}

		try {
			// The cipher is re-initialised with the same key and IV on each call, so identical
			// input always yields identical output.
			this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
			String encoded = Base64.encode(plain.getBytes());

			// NoPadding rejects input that is not a whole number of blocks. Padding to 32
			// characters satisfies AES's 16-byte block.
			encoded = padWithSpaces(encoded);

			return this.cipher.doFinal(encoded.getBytes());
		} catch (Exception e) {
			throw new Exception("[encrypt] " + e.getMessage());
		}
	}

	private static String padWithSpaces(String input) {
		int stringLength = input.length();
		// The bound is fixed from the starting length. 40 chars gives 40 % 32 = 8 and adds 24
		// spaces for 64 in total. An exact multiple such as 64 still gains 32 spaces, giving 96.
		for (int i = 0; i < (32 - stringLength % 32); ++i) {
			input = input + ' ';
		}

		return input;
	}

	private static String toHex(byte[] buf) {

		if (buf != null) {
			String ret = "";
			for (int i = 0, len = buf.length; i < len; i++) {
				// Masking with 0xFF turns negative bytes into 0..255, so -1 becomes "ff". Values
				// under 16 get a leading zero, so 10 becomes "0a" and every byte yields two
				// digits.
				if ((buf[i] & 0xFF) < 16) {
					ret = ret + "0" + Integer.toHexString(buf[i] & 0xFF);
				} else {
					ret = ret + Integer.toHexString(buf[i] & 0xFF);
				}
			}
			return ret;
		} else {
			return null;
		}
	}

	static String encryptParams(List params) {

		StringBuffer buff = new StringBuffer();
		for (int i = 0, size = params.size(); i < size; i++) {
			if (i > 0) {
				buff.append(",");
			}
			// Elements must be Strings, or the ClassCastException escapes uncaught. For
			// ["tok","pkg","b1/3/9"] this builds "tok,pkg,b1/3/9".
			buff.append((String) params.get(i));
		}
		if (instance == null) {
			instance = new ParamEncryptor();
		}

		try {
			// An empty joined string or any cipher failure is swallowed here, and the caller gets
			// null.
			return toHex(instance.encrypt(buff.toString()));
		} catch (Exception e) {
		}

		return null;
	}

}
