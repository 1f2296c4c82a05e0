/*
 * Reads an input stream to its end into a byte array or a UTF-8 string, using buffers of
 * bufferSize units, and closes the stream even when reading fails.
 */
package http;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class StreamUtil {

	/**
	 * Sets both the byte and the char buffer length; it changes memory use per call, not the
	 * result.
	 */
	static int bufferSize = 32000;

    public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bufferSize);
		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(inputStream, bufferSize);
			byte[] buffer = new byte[bufferSize];
			int readbyte = -1;
			// Only end of stream (-1) stops the loop, and a read of 0 appends nothing.
			while ((readbyte = bufferedInputStream.read(buffer, 0, bufferSize)) > -1) {
				byteArrayOutputStream.write(buffer, 0, readbyte);
			}
		} finally {
			// Closing the buffered wrapper also closes the caller's stream.
			if (bufferedInputStream != null)bufferedInputStream.close();
		}
		byteArrayOutputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	public static String readString(InputStream inputStream) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			// The body is decoded as UTF-8 whatever charset the server declares, and malformed
			// byte sequences become replacement characters.
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), bufferSize);
			char[] buffer = new char[bufferSize];
			int readbyte = -1;
			while ((readbyte = bufferedReader.read(buffer, 0, bufferSize)) > -1) {
				stringBuilder.append(buffer, 0, readbyte);
			}
		} finally {
			if (bufferedReader != null)bufferedReader.close();
		}
		return stringBuilder.toString();
	}

}
