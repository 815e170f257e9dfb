/*
 * Uploads one file as a multipart/form-data POST and returns the response body as text, or null on
 * any failure. upload() opens the connection, writes the text parts from buildFileHeader, then the
 * raw bytes from readFileBytes, then the closing delimiter, and reads the reply through
 * readStream. The boundary literal appears in both upload() and buildFileHeader, and the two
 * copies must stay identical.
 */
package jp.maru.scorecenter;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;

final class MultipartUploader {
	private String url;
	private List params;
	private String fieldName;
	private String filePath;

	MultipartUploader(String url, List params, String fieldName, String filePath) {

		this.url = url;
		this.params = params;
		this.fieldName = fieldName;
		this.filePath = filePath;
	}

	final String upload() {

		URLConnection con = null;
		OutputStream dos;
		String fileHeader;
		File file;
		String ret = null;
		// The server splits parts on this boundary. buildFileHeader writes the opening delimiters
		// and this method writes the closing one, so a change here must also be made in
		// buildFileHeader.
		String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
		try {
			con = new URL(url).openConnection();
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			con.setRequestProperty("User-Agent", "Android");

			((HttpURLConnection) con).setRequestMethod("POST");
			con.setDoOutput(true);

			con.connect();

			file = new File(filePath);
			dos = con.getOutputStream();

			// The part headers must precide the file bytes on the stream. getBytes uses the
			// platform default charset for names and values.
			fileHeader = buildFileHeader(file.getName());

			dos.write(fileHeader.getBytes());

			byte[] fileBin = readFileBytes(file);
			dos.write(fileBin);

			// The trailing "--" after the boundary marks the end of the whole multipart body.
			dos.write(("\r\n" + "--" + boundary + "--" + "\r\n").getBytes());
			dos.close();

			// HttpURLConnection throws from getInputStream on an error status. When that happens,
			// or on any earlier exception, ret stays null and the message is only logged.
			ret = readStream(con.getInputStream());

		} catch (Exception e) {
			Logger.log(Log.DEBUG, e.getMessage());
		} finally {

			if (con != null) {
				((HttpURLConnection) con).disconnect();
			}
		}

		return ret;
	}

	private String buildFileHeader(String fileName) {

		StringBuffer buff = new StringBuffer();
		buff.append("--").append("----------V2ymHFg03ehbqgZCaKO6jy").append("\r\n");
		for (Iterator it = params.iterator(); it.hasNext();) {
			NameValuePair pair = (NameValuePair) it.next();
			buff.append("Content-Disposition: form-data; name=\"")
					.append(pair.getName()).append("\"").append("\r\n\r\n")
					.append(pair.getValue()).append("\r\n")
					.append("--").append("----------V2ymHFg03ehbqgZCaKO6jy").append("\r\n");
		}

		// Content-Type comes from the text after the last dot. "photo.png" gives "image/png", a
		// name with no dot gives "image/" plus the whole name, and limit -1 keeps a trailing empty
		// piece, so "photo." gives "image/".
		String[] arr = fileName.split("\\.", -1);

		String contentType = "image/" + arr[arr.length-1];

		buff.append("Content-Disposition: form-data; name=\"")
				.append(fieldName).append("\"").append("; filename=\"")
				.append(fileName).append("\"\r\nContent-Type: ")
				.append(contentType).append("\r\n\r\n");

		return buff.toString();
	}

	private static byte[] readFileBytes(File file) throws IOException {

		byte[] buffer = new byte[10];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int length;
		FileInputStream inputStream = null;

		try {

			inputStream = new FileInputStream(file);
			// Reads 10 bytes at a time until read returns -1, and keeps the whole file in memory.
			while ((length = inputStream.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}

		} catch (FileNotFoundException e) {
			Logger.log(Log.DEBUG, e.getMessage());
			throw e;
		} catch (IOException e) {
			Logger.log(Log.DEBUG, e.getMessage());
			throw e;
		} finally {

			try {
				// Closing a ByteArrayOutputStream has no effect, so toByteArray after the finally
				// block still returns the collected bytes.
				os.close();
			} catch (IOException e) {
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return os.toByteArray();
	}

	private static String readStream(InputStream inputStream) {
		String inputLine = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder builder = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				// Every line gets "\n" appended, so CRLF endings become LF and a non-empty reply
				// always ends with a newline.
				builder.append(inputLine).append("\n");
			}
			inputLine = builder.toString();
		} catch (UnsupportedEncodingException e) {
			// Callers get null rather than a partial body when decoding or reading fails.
			inputLine = null;
			Logger.log(Log.ERROR, e.getMessage());
		} catch (IOException e) {
			inputLine = null;
			Logger.log(Log.ERROR, e.toString());
		} finally {
			try {
				inputStream.close();
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {

			}
		}
		return inputLine;
	}

}
