/*
 * Checks how the binary data types write their bytes, whole or by range, and how they label
 * themselves in toString.
 */
package app.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class BinaryDataTest {

	/**
	 * A negative first writes the whole value; otherwise first and last go to writeRange. The copy
	 * ends at the buffer position, so it holds only what was written, up to 32 bytes.
	 */
	private static byte[] written(BinaryData data, int first, int last) {
		ByteBuffer buffer = ByteBuffer.allocate(32);
		if (first < 0) {
			data.writeTo(buffer);
		} else {
			data.writeRange(buffer, first, last);
		}
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	@Test
	public void byteArrayDataWritesTheWholeSliceOrARange() {
		ByteArrayData data = new ByteArrayData();
		assertEquals("[Binary Data (length=0)]", data.toString());
		assertEquals(0, written(data, -1, 0).length);

		// Offset 2 and length 11 pick "hello world" out of the padded array; the range 6 to 11 of
		// that slice is "world".
		data.setBytes("xxhello worldxx".getBytes(), 2, 11);
		assertArrayEquals("hello world".getBytes(), written(data, -1, 0));
		assertArrayEquals("world".getBytes(), written(data, 6, 11));
		assertEquals("[Binary Data (length=11)]", data.toString());

		data.setObject(42);
		assertArrayEquals("42".getBytes(), written(data, -1, 0));
	}

	@Test
	public void stringDataAndEncryptedStringLabelThemselves() {
		StringData text = new StringData();
		assertNull(text.toString());
		text.setObject(" padded ");
		assertEquals("padded", text.toString());
		text.setObject("abc".getBytes());
		assertEquals("abc", text.toString());

		EncryptedString secret = new EncryptedString();
		secret.setBytes(new byte[] { 1, 2, 3 });
		assertEquals("[Encrypted String]", secret.toString());
		// The label hides the bytes, yet a range write still emits them: range 1 to 3 of {1, 2, 3}
		// is {2, 3}.
		assertArrayEquals(new byte[] { 2, 3 }, written(secret, 1, 3));
	}
}
