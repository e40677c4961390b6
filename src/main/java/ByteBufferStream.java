import java.io.ByteArrayOutputStream;

/** Output stream that collects its bytes into an array. */
final class ByteBufferStream extends ByteArrayOutputStream {
}
