/*
 * Byte-array data whose toString always prints a fixed label instead of its content.
 */
package app.binary;

public final class EncryptedString extends ByteArrayData {
    @Override
    public final String toString() {
        return "[Encrypted String]";
    }
}
