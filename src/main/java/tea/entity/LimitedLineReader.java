/*
 * Reads CRLF-terminated lines from a servlet input stream and counts the bytes it consumes, so
 * reading stops once the given content length is reached. Bytes are decoded as ISO-8859-1, so each
 * byte maps to one char.
 */
package tea.entity;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * 能够在到达指定数据的数目后就停止的读取器。
 */
class LimitedLineReader {
	ServletInputStream stream;
	String boundary;
	int contentLength;
	int bytesRead = 0;
	byte[] theLine = new byte[8192];

	public LimitedLineReader(ServletInputStream in, String p_boundary,
			int p_length) {
		stream = in;
		boundary = p_boundary;
		contentLength = p_length;
	}

	public String readLine() throws IOException {
		StringBuilder b = new StringBuilder();
		int length = 0;
		do {
			length = readLine(theLine, 0, theLine.length);
			// Fewer than two bytes, including -1 at the limit or on error, cannot hold a CRLF, so
			// this is treated as end of input.
			if (length < 2) {
				return null;
			}
			b.append(new String(theLine, 0, length, "ISO-8859-1"));
		} while (length == theLine.length);
		// 去掉行尾的回车换行
		b.setLength(b.length() - 2);
		return b.toString();
	}

	public int readLine(byte[] theLine, int offset, int size)
			throws IOException {
		if (bytesRead >= contentLength)
			return -1;
		int len;
		try {
			len = stream.readLine(theLine, offset, size);
			if (len > 0)
				bytesRead += len;
			return len;
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			System.out.println("上传:" + e.getMessage());
		}
		return -1;
	}
}
