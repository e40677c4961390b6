import java.io.ByteArrayInputStream;

/** Input stream over a byte array. */
final class ByteArrayInput extends ByteArrayInputStream {
    ByteArrayInput(byte[] bytes) {
        super(bytes);
    }
}
