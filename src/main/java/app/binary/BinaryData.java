/*
 * Abstract serializable holder for binary content. Subclasses must supply setObject, writeTo and
 * setBytes. By default getLength reports 0, and writeRange ignores its indexes and writes
 * everything through writeTo.
 */
package app.binary;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class BinaryData implements Serializable {
    public int getLength() {
        return 0;
    }

    public abstract void setObject(Serializable value);
    public abstract void writeTo(ByteBuffer buffer);

    public void writeRange(ByteBuffer data, int firstIndex, int lastIndex) {
        writeTo(data);
    }

    public abstract void setBytes(byte[] bytes, int offset, int count);

    @Override
    public String toString() {
        return "[Binary Data]";
    }
}
