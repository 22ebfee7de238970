/*
 * Keeps binary content as a slice of a byte array, described by the data, offset and length
 * fields. setObject stores a byte array as it is, and turns any other object into bytes through
 * its toString. writeTo and writeRange copy the slice, or part of it, into a ByteBuffer.
 */
package app.binary;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class ByteArrayData extends BinaryData {
    /**
     * The array reference is kept as given; no copy is made.
     */
    protected byte[] data;
    protected int offset;
    protected int length;

    @Override
    public final int getLength() {
        return length;
    }

    @Override
    public void setObject(Serializable value) {
        if (value instanceof byte[])
            setBytes((byte[]) value);
        else
            setBytes(value.toString().getBytes());
    }

    @Override
    public final void writeTo(ByteBuffer buffer) {
        if (data != null)
            buffer.put(data, offset, length);
    }

    @Override
    public final void writeRange(ByteBuffer buffer, int firstIndex, int lastIndex) {
        // firstIndex is relative to offset and lastIndex is exclusive. For example, offset 4,
        // firstIndex 2 and lastIndex 5 write the 3 bytes at positions 6 to 8.
        if (data != null)
            buffer.put(data, offset + firstIndex, lastIndex - firstIndex);
    }

    public final void setBytes(byte[] value) {
        data = value;
        offset = 0;
        length = value != null ? value.length : 0;
    }

    @Override
    public final void setBytes(byte[] value, int offset, int count) {
        data = value;
        this.offset = offset;
        length = count;
    }

    @Override
    public String toString() {
        // A null array reports length 0, whatever length was last set.
        return new StringBuilder("[Binary Data (length=").append(data == null ? 0 : length).append(")]").toString();
    }
}
