/*
 * Computes an MD5 digest and uses it to check a stream against a key stored at its start. verify
 * reads a UTF string key and the rest of the stream, then turns each byte into its signed decimal
 * text and hashes the bytes of that text. It renders the 16 digest bytes as 16 characters through
 * toHexDigit and compares the result with the key. verify runs reset, then update, then finish,
 * which pads, appends the bit length and writes digest. The state, count and buffer fields carry
 * the running hash between these calls, so one instance handles one digest at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class Md5 {
    /**
     * MD5 padding: a single 1 bit as the byte 0x80, then zeros; finish uses the first 1 to 64
     * bytes of it.
     */
    static final byte[] PADDING = {
        -128, // 0
        0,  // 1
        0,  // 2
        0,  // 3
        0,  // 4
        0,  // 5
        0,  // 6
        0,  // 7
        0,  // 8
        0,  // 9
        0,  // 10
        0,  // 11
        0,  // 12
        0,  // 13
        0,  // 14
        0,  // 15
        0,  // 16
        0,  // 17
        0,  // 18
        0,  // 19
        0,  // 20
        0,  // 21
        0,  // 22
        0,  // 23
        0,  // 24
        0,  // 25
        0,  // 26
        0,  // 27
        0,  // 28
        0,  // 29
        0,  // 30
        0,  // 31
        0,  // 32
        0,  // 33
        0,  // 34
        0,  // 35
        0,  // 36
        0,  // 37
        0,  // 38
        0,  // 39
        0,  // 40
        0,  // 41
        0,  // 42
        0,  // 43
        0,  // 44
        0,  // 45
        0,  // 46
        0,  // 47
        0,  // 48
        0,  // 49
        0,  // 50
        0,  // 51
        0,  // 52
        0,  // 53
        0,  // 54
        0,  // 55
        0,  // 56
        0,  // 57
        0,  // 58
        0,  // 59
        0,  // 60
        0,  // 61
        0,  // 62
        0,  // 63
    };
    
        /**
         * Four 32-bit chaining words kept in longs; only their low 32 bits reach the digest.
         */
        private long[] state;
        /**
         * Message length in bits, with the low part in count[0]; update derives the number of
         * buffered bytes from it.
         */
        private long[] count;
        /**
         * Holds the bytes of an unfinished 64-byte block between update calls.
         */
        private byte[] buffer;
        private byte digest[];
        /**
         * Key text computed by the last verify, one character per digest byte; it stays set after
         * verify returns.
         */
        public StringBuffer digestHex;
        
        /**
         * Reads a UTF key followed by the data and checks the key against
         * the digest of the data.
         */
        public final boolean verify(InputStream inputStream) {
        if (inputStream == null) {
            // A null stream throws here, whereas a read failure later makes verify print the stack
            // trace and return false.
            throw new NullPointerException("InputStream is null");
        }
        
        byte[] fileBytes = null;
        
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        String inKey = null;
        try{
            inKey = dataInputStream.readUTF();
            
            // available() may count only what has arrived so far, so the data is read to its end
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int b = dataInputStream.read(); b != -1; b = dataInputStream.read()) {
                data.write(b);
            }
            fileBytes = data.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                dataInputStream.close();
            }
            catch (Exception ex)
            {
                
            }
        }
        
        // A stream that holds only the key is rejected with an exception rather than a false
        // result.
        if (fileBytes.length < 1) {
            throw new IllegalArgumentException("InputStream illegitimate");
        }
        
        // Each byte is appended as its signed decimal number, so the bytes {1, -1} become the text
        // "1-1"; that text, not the raw bytes, is what gets hashed.
        StringBuffer inputStreamData = new StringBuffer(fileBytes.length);
        for (int index = 0; index < fileBytes.length; index++) {
            inputStreamData.append(fileBytes[index]);
        }
        
        
        // Resetting first lets the same instance verify more than once.
        reset();
        // The string length is passed as the byte count; the text holds only digits and minus
        // signs.
        update(inputStreamData.toString().getBytes(), inputStreamData.toString().length());
        finish();

        digestHex = new StringBuffer(16);
        for (int i = 0; i < 16; i++) {
            digestHex.append(toHexDigit(digest[i]));
        }
        
        // An exact, case-sensitive string match decides the result.
        if (inKey.equals(digestHex.toString())) {
            return true;
        } else {
            return false;
        }
    }
    
    public Md5() {
        state = new long[4];
        count = new long[2];
        buffer = new byte[64];
        digest = new byte[16];

        reset();
    }

    /**
     * Reset the state of the MD5 object so it can be used
     * for computing another digest.
     */
    private void reset() {
        count[0] = 0L;
        count[1] = 0L;
        
        // magic numbers from the MD5 implementation.
        state[0] = 0x67452301L;
        state[1] = 0xEFCDAB89L;
        state[2] = 0x98BADCFEL;
        state[3] = 0x10325476L;
    }

    private static long auxF(long x, long y, long z) { return (x&y)|(~x&z); }
    private static long auxG(long x, long y, long z) { return (x&z)|(y&~z); }
    private static long auxH(long x, long y, long z) { return x^y^z; }
    private static long auxI(long x, long y, long z) { return y^(x|~z); }

    /**
     * One MD5 operation: adds the auxiliary function, the word and the
     * constant, rotates the low 32 bits left by s and adds b.
     */
    private long stepF(long a, long b, long c, long d,
       long xk, long s, long ti) {
        
        long t = a + auxF(b,c,d) + xk + ti, r;
        // Casting to int keeps the sum modulo 2^32, so high bits from the long additions, and from
        // ~ in the auxiliary functions, drop out before the rotation.
        t = (int) t;
        r = ((int) t << (int) s | (int) t >>> (int) (32-s)) + b;
        return r; 
    }

    private long stepG(long a, long b, long c, long d,
       long xk, long s, long ti) {
        long t = a + auxG(b,c,d) + xk + ti, r;
        t = (int) t;
        r = ((int) t << (int) s | (int) t >>> (int) (32-s)) + b;
        return r; 
    }
    
    private long stepH(long a, long b, long c, long d,
       long xk, long s, long ti) {
        long t = a + auxH(b,c,d) + xk + ti, r;
        t = (int) t;
        r = ((int) t << (int) s | (int) t >>> (int) (32-s)) + b;
        return r; 
    }
    
    private long stepI(long a, long b, long c, long d,
       long xk, long s, long ti) {
        long t = a + auxI(b,c,d) + xk + ti, r;
        t = (int) t;
        r = ((int) t << (int) s | (int) t >>> (int) (32-s)) + b;
        return r; 
    }

    private void update(byte[] in, int length) {
        byte[] block = new byte[64];
        int index, partLen, i;
        // Bytes already buffered, taken from the bit count: after 70 bytes count[0] is 560, 560
        // >>> 3 = 70 and 70 & 0x3F = 6, so partLen is 58.
        index = (int) ((count[0] >>> 3) & 0x3F);
        if ((count[0] += (length<<3)) < (length<<3))
            count[1]++;
        count[1] += (length>>>29);
        partLen = 64 - index;
        // With enough input to fill the buffer, the first partLen bytes complete it and it is
        // transformed. Each whole 64-byte block of the input is then transformed from a copy, and
        // the tail goes to the start of the buffer.
        if (length >= partLen) {
            copyBytes(buffer, in, index, 0, partLen);
            transform(buffer);
            for (i = partLen;  i+63 < length;  i += 64) {
                copyBytes(block, in, 0, i, 64);
                transform(block);
            }
            index = 0;
        }
        else
            i = 0;
        // With too little input, i stays 0 and the whole input is appended after the bytes already
        // buffered.
        copyBytes(buffer, in, index, i, length-i);
    }
    
    private void finish()    {
        byte[] bits = new byte[8];
        // The bit count is captured before padding, since the padding's update calls raise count
        // too.
        encodeLongs(bits, count, 8);

        // Padding brings the buffered length to 56 modulo 64, leaving 8 bytes for the length:
        // index 10 needs 46 bytes, while index 60 needs 60 and spills into another block.
        int index = (int) ((count[0] >>> 3) & 0x3fL),
            padLen = (index < 56) ? (56 - index) : (120 - index);
        update(PADDING, padLen);
        // These 8 bytes complete the final block, so update transforms it and leaves the buffer
        // empty.
        update(bits, 8);

        // The digest is the four state words written little-endian.
        encodeLongs(digest, state, 16);
    }

    private static void copyBytes(byte[] out, byte[] in, int outOffset,
       int inOffset, int count) {
        for (int i=0; i<count; i++)
            out[outOffset+i] = in[inOffset+i];
    }

    /**
     * Basic MD5 step. Transforms buffer based on new information.
     */
    private void transform(byte[] buffer) {
        // Works on copies of the state and adds them back at the end, so each block's result feeds
        // the next block.
        long a = state[0], b = state[1], c = state[2], d = state[3];
        long[] x = new long[16];
        decodeBytes(x, buffer, 64);

        /* Round 1 */
        a = stepF(a, b, c, d, x[ 0],  7, 0xD76AA478L); /* 1 */
        d = stepF(d, a, b, c, x[ 1], 12, 0xE8C7B756L); /* 2 */
        c = stepF(c, d, a, b, x[ 2], 17, 0x242070DBL); /* 3 */
        b = stepF(b, c, d, a, x[ 3], 22, 0xC1BDCEEEL); /* 4 */
        a = stepF(a, b, c, d, x[ 4],  7, 0xF57C0FAFL); /* 5 */
        d = stepF(d, a, b, c, x[ 5], 12, 0x4787C62AL); /* 6 */
        c = stepF(c, d, a, b, x[ 6], 17, 0xA8304613L); /* 7 */
        b = stepF(b, c, d, a, x[ 7], 22, 0xFD469501L); /* 8 */
        a = stepF(a, b, c, d, x[ 8],  7, 0x698098D8L); /* 9 */
        d = stepF(d, a, b, c, x[ 9], 12, 0x8B44F7AFL); /* 10 */
        c = stepF(c, d, a, b, x[10], 17, 0xFFFF5BB1L); /* 11 */
        b = stepF(b, c, d, a, x[11], 22, 0x895CD7BEL); /* 12 */
        a = stepF(a, b, c, d, x[12],  7, 0x6B901122L); /* 13 */
        d = stepF(d, a, b, c, x[13], 12, 0xFD987193L); /* 14 */
        c = stepF(c, d, a, b, x[14], 17, 0xA679438EL); /* 15 */
        b = stepF(b, c, d, a, x[15], 22, 0x49B40821L); /* 16 */

        /* Round 2 */
        a = stepG(a, b, c, d, x[ 1],  5, 0xF61E2562L); /* 17 */
        d = stepG(d, a, b, c, x[ 6],  9, 0xC040B340L); /* 18 */
        c = stepG(c, d, a, b, x[11], 14, 0x265E5A51L); /* 19 */
        b = stepG(b, c, d, a, x[ 0], 20, 0xE9B6C7AAL); /* 20 */
        a = stepG(a, b, c, d, x[ 5],  5, 0xD62F105DL); /* 21 */
        d = stepG(d, a, b, c, x[10],  9,  0x2441453L); /* 22 */
        c = stepG(c, d, a, b, x[15], 14, 0xD8A1E681L); /* 23 */
        b = stepG(b, c, d, a, x[ 4], 20, 0xE7D3FBC8L); /* 24 */
        a = stepG(a, b, c, d, x[ 9],  5, 0x21E1CDE6L); /* 25 */
        d = stepG(d, a, b, c, x[14],  9, 0xC33707D6L); /* 26 */
        c = stepG(c, d, a, b, x[ 3], 14, 0xF4D50D87L); /* 27 */
        b = stepG(b, c, d, a, x[ 8], 20, 0x455A14EDL); /* 28 */
        a = stepG(a, b, c, d, x[13],  5, 0xA9E3E905L); /* 29 */
        d = stepG(d, a, b, c, x[ 2],  9, 0xFCEFA3F8L); /* 30 */
        c = stepG(c, d, a, b, x[ 7], 14, 0x676F02D9L); /* 31 */
        b = stepG(b, c, d, a, x[12], 20, 0x8D2A4C8AL); /* 32 */

        /* Round 3 */
        a = stepH(a, b, c, d, x[ 5],  4, 0xFFFA3942L); /* 33 */
        d = stepH(d, a, b, c, x[ 8], 11, 0x8771F681L); /* 34 */
        c = stepH(c, d, a, b, x[11], 16, 0x6D9D6122L); /* 35 */
        b = stepH(b, c, d, a, x[14], 23, 0xFDE5380CL); /* 36 */
        a = stepH(a, b, c, d, x[ 1],  4, 0xA4BEEA44L); /* 37 */
        d = stepH(d, a, b, c, x[ 4], 11, 0x4BDECFA9L); /* 38 */
        c = stepH(c, d, a, b, x[ 7], 16, 0xF6BB4B60L); /* 39 */
        b = stepH(b, c, d, a, x[10], 23, 0xBEBFBC70L); /* 40 */
        a = stepH(a, b, c, d, x[13],  4, 0x289B7EC6L); /* 41 */
        d = stepH(d, a, b, c, x[ 0], 11, 0xEAA127FAL); /* 42 */
        c = stepH(c, d, a, b, x[ 3], 16, 0xD4EF3085L); /* 43 */
        b = stepH(b, c, d, a, x[ 6], 23, 0x4881D05L);  /* 44 */
        a = stepH(a, b, c, d, x[ 9],  4, 0xD9D4D039L); /* 45 */
        d = stepH(d, a, b, c, x[12], 11, 0xE6DB99E5L); /* 46 */
        c = stepH(c, d, a, b, x[15], 16, 0x1FA27CF8L); /* 47 */
        b = stepH(b, c, d, a, x[ 2], 23, 0xC4AC5665L); /* 48 */

        /* Round 4 */
        a = stepI(a, b, c, d, x[ 0],  6, 0xF4292244L); /* 49 */
        d = stepI(d, a, b, c, x[ 7], 10, 0x432AFF97L); /* 50 */
        c = stepI(c, d, a, b, x[14], 15, 0xAB9423A7L); /* 51 */
        b = stepI(b, c, d, a, x[ 5], 21, 0xFC93A039L); /* 52 */
        a = stepI(a, b, c, d, x[12],  6, 0x655B59C3L); /* 53 */
        d = stepI(d, a, b, c, x[ 3], 10, 0x8F0CCC92L); /* 54 */
        c = stepI(c, d, a, b, x[10], 15, 0xFFEFF47DL); /* 55 */
        b = stepI(b, c, d, a, x[ 1], 21, 0x85845DD1L); /* 56 */
        a = stepI(a, b, c, d, x[ 8],  6, 0x6FA87E4FL); /* 57 */
        d = stepI(d, a, b, c, x[15], 10, 0xFE2CE6E0L); /* 58 */
        c = stepI(c, d, a, b, x[ 6], 15, 0xA3014314L); /* 59 */
        b = stepI(b, c, d, a, x[13], 21, 0x4E0811A1L); /* 60 */
        a = stepI(a, b, c, d, x[ 4],  6, 0xF7537E82L); /* 61 */
        d = stepI(d, a, b, c, x[11], 10, 0xBD3AF235L); /* 62 */
        c = stepI(c, d, a, b, x[ 2], 15, 0x2AD7D2BBL); /* 63 */
        b = stepI(b, c, d, a, x[ 9], 21, 0xEB86D391L); /* 64 */

        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
        
    private static void encodeLongs(byte[] out, long[] in, int outputLength) {
        int op=0;
        // Writes each word's low 32 bits, least significant byte first; outputLength bytes consume
        // outputLength/4 words.
        for (int ip = 0; ip<outputLength; ip+=4, op++) {
            out[ip]=(byte)(in[op]&0xff);
            out[ip+1]=(byte)((in[op]>>>8) &0xff);
            out[ip+2]=(byte)((in[op]>>>16) &0xff);
            out[ip+3]=(byte)((in[op]>>>24) &0xff);
        }
    }

    private static void decodeBytes(long[] out, byte[] in, int outputLength) {
        int op=0;
        // Inverse packing: four bytes per word with the first as least significant, so 64 bytes
        // give the 16 words of a block.
        for (int ip = 0; ip<outputLength; ip+=4, op++) {
            out[op]= (unsigned(in[ip]) | 
                     (unsigned(in[ip+1])<<8) | 
                     (unsigned(in[ip+2])<<16) | 
                     (unsigned(in[ip+3])<<24));
        }
    }

    private static long unsigned(byte b) {
        // Returns 0 to 255, so a byte such as -1 becomes 255 instead of sign-extending into the
        // packed word.
        if (b<0)
            return b&0xFF;
        else
            return (int) b;
    }
    
    // Maps the high nibble of the byte to one character of a custom table.
    private static String toHexDigit(byte in)
    {
        char[] table;
        char digit;
        table = "FEDCBA0123456789".toCharArray();
        // Only the upper four bits of each byte choose the character, so 16 digest bytes yield a
        // 16-character key.
        digit = table[(in>>>4)&0x0F];
        char[] digitChars = new char[1];
        digitChars[0] = digit;
        return new String(digitChars);

    }
}
