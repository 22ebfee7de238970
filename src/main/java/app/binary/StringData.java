/*
 * Byte-array data that reads back as text: toString decodes the slice with the platform charset
 * and trims it, or gives null when no array is set.
 */
package app.binary;

import java.io.Serializable;

public final class StringData extends ByteArrayData {
    @Override
    public final void setObject(Serializable value) {
        if (value instanceof byte[])
            super.setObject(value);
        else
            setBytes(value.toString().getBytes());
    }

    @Override
    public final String toString() {
        return data == null ? null : new String(data, offset, length).trim();
    }
}
