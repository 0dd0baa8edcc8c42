/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. hash takes
 * the low byte of each char and pads the bytes to whole 64-byte chunks, adding a 0x80 marker and
 * the little-endian bit length. It then packs the bytes into little-endian ints and runs four
 * 16-step rounds per chunk, built from funcF, funcG, funcH, funcI and rotateLeft. Each chunk's
 * result is added into a four-int state, and toByteString turns each state word into hex.
 * normalizeAlnum is a separate helper that filters a string to lowercase ASCII letters and digits;
 * hash does not call it.
 */
package unnamed;

// ------------------------------------------------------------------------------------
public final class Md5Hash {

    // MD5 initial state
    private static final int FF_A = 0x67452301;
    private static final int FF_B = 0xEFCDAB89;
    private static final int FF_C = 0x98BADCFE;
    private static final int FF_D = 0x10325476;

    /**
     * Hashes a string using MD5.
     *
     * @param inputString A String containing the data to be digested by MD5
     * @return A String holding the hash
     */
    public static final String hash(String inputString) {

        // each char is reduced to its low byte before hashing
        byte[] inputBytes = new byte[inputString.length()];
        // Chars above 0xFF lose their high byte, so two strings that differ only there hash alike;
        // a null input throws NullPointerException at length().
        for (int i = 0; i < inputString.length(); i++) {
            inputBytes[i] = (byte) (inputString.charAt(i) & 0xFF);
        }

        // pad the input to a multiple of 64 bytes,
        // keeping the last 8 bytes for the bit length
        long bitLength = inputBytes.length * 8;

        // Padding leaves room for the 0x80 marker and the 8 length bytes. Length 3 gives remainder
        // 3, padLen 61 and one 64-byte chunk. Length 56 gives padLen 72 and 128 bytes, because
        // 56+1+8 would not fit in one chunk. Length 0 gives padLen 64.
        long rawmodulo64 = inputBytes.length % 64;
        int padLen;
        if (rawmodulo64 < 56) {
            padLen = (64 - ((int) rawmodulo64));
        } else {
            padLen = (64 - ((int) rawmodulo64) + 64);
        }
        // padded.length is always a multiple of 64, which the int packing and the chunk count
        // below rely on.
        byte[] padded = new byte[inputBytes.length + padLen];

        // just copy the bytes
        for (int a = 0; a < inputBytes.length; a++) {
            padded[a] = inputBytes[a];
        }

        // append the 0x80 marker, the remaining bytes are already zero
        padded[inputBytes.length] = (byte) 0x80;
        for (int a = padded.length + 1; a < padded.length - 8; a++) {
            padded[a] = (byte) 0x00;
        }

        // add the length in 64 bits, little endian
        int startAt = padded.length - 8;
        // The low byte is written first and bitLength is shifted right by 8 each pass: 3 input
        // bytes give bitLength 24, stored as 0x18 followed by seven zero bytes.
        for (int a = 0; a < 8; a++) {
            padded[startAt + a] = (byte) (bitLength);
            bitLength = bitLength >> 8;
        }

        // init constants
        int[] state = new int[4];
        // state is a local array, so every call to hash starts afresh from these four words and
        // calls do not affect one another.
        state[0] = FF_A;
        state[1] = FF_B;
        state[2] = FF_C;
        state[3] = FF_D;

        // 4 bytes encoded in an int, little endian
        int x[] = new int[padded.length / 4];

        // fill into int array
        for (int a = 0; a < padded.length; a = a + 4) {
            // Bytes are masked with 0xFF so sign extension cannot spill into higher bits. The four
            // shifted bytes occupy disjoint bits, so += acts as OR: bytes 0x01 0x02 0x03 0x04
            // become 0x04030201.
            int b = (padded[a] & 0xFF);

            b += ((padded[a + 1] & 0xFF) << 8);
            b += ((padded[a + 2] & 0xFF) << 16);
            b += ((padded[a + 3] & 0xFF) << 24);
            x[a / 4] = b;
        }

        int a, b, c, d, cStart;

        // 16 = size of a chunk
        int rounds = (x.length / 16);

        // process one 64 byte chunk per pass
        for (cStart = 0; cStart < rounds; cStart++) {

            // Each chunk works on copies of the state, so the additions after round four can fold
            // the chunk result back in.
            a = state[0];
            b = state[1];
            c = state[2];
            d = state[3];

            // Round one applies funcF to words 0 to 15 in order, with shifts 7, 12, 17, 22. Each
            // step rotates one register and adds the next, cycling a, d, c, b. All int additions
            // wrap modulo 2^32, which the digest relies on.
            a = rotateLeft(a + funcF(b, c, d) + x[0 + 16 * cStart] + 0xd76aa478 /*-680876936*/, 7) + b;
            d = rotateLeft(d + funcF(a, b, c) + x[1 + 16 * cStart] + 0xe8c7b756 /* -389564586*/, 12) + a;
            c = rotateLeft(c + funcF(d, a, b) + x[2 + 16 * cStart] + 0x242070DB /* 606105819*/, 17) + d;
            b = rotateLeft(b + funcF(c, d, a) + x[3 + 16 * cStart] + 0xc1bdceee /*-1044525330*/, 22) + c;
            a = rotateLeft(a + funcF(b, c, d) + x[4 + 16 * cStart] + 0xf57c0faf /*-176418897*/, 7) + b;
            d = rotateLeft(d + funcF(a, b, c) + x[5 + 16 * cStart] + 0x4787c62a /* 1200080426*/, 12) + a;
            c = rotateLeft(c + funcF(d, a, b) + x[6 + 16 * cStart] + 0xa8304613 /*-1473231341*/, 17) + d;
            b = rotateLeft(b + funcF(c, d, a) + x[7 + 16 * cStart] + 0xfd469501 /* -45705983*/, 22) + c;
            a = rotateLeft(a + funcF(b, c, d) + x[8 + 16 * cStart] + 0x698098d8 /* 1770035416*/, 7) + b;
            d = rotateLeft(d + funcF(a, b, c) + x[9 + 16 * cStart] + 0x8b44f7af /*-1958414417*/, 12) + a;
            c = rotateLeft(c + funcF(d, a, b) + x[10 + 16 * cStart] + 0xffff5bb1 /*    -42063*/, 17) + d;
            b = rotateLeft(b + funcF(c, d, a) + x[11 + 16 * cStart] + 0x895cd7be /*-1990404162*/, 22) + c;
            a = rotateLeft(a + funcF(b, c, d) + x[12 + 16 * cStart] + 0x6b901122 /* 1804603682*/, 7) + b;
            d = rotateLeft(d + funcF(a, b, c) + x[13 + 16 * cStart] + 0xfd987193 /* -40341101*/, 12) + a;
            c = rotateLeft(c + funcF(d, a, b) + x[14 + 16 * cStart] + 0xa679438e /*-1502002290*/, 17) + d;
            b = rotateLeft(b + funcF(c, d, a) + x[15 + 16 * cStart] + 0x49b40821 /* 1236535329*/, 22) + c;

            // Round two uses funcG and visits words starting at 1, stepping by 5 modulo 16 (1, 6,
            // 11, 0, 5, ...), with shifts 5, 9, 14, 20.
            a = rotateLeft(a + funcG(b, c, d) + x[1 + 16 * cStart] + 0xf61e2562 /* -165796510*/, 5) + b;
            d = rotateLeft(d + funcG(a, b, c) + x[6 + 16 * cStart] + 0xc040b340 /*-1069501632*/, 9) + a;
            c = rotateLeft(c + funcG(d, a, b) + x[11 + 16 * cStart] + 0x265e5a51 /*  643717713*/, 14) + d;
            b = rotateLeft(b + funcG(c, d, a) + x[0 + 16 * cStart] + 0xe9b6c7aa /* -373897302*/, 20) + c;
            a = rotateLeft(a + funcG(b, c, d) + x[5 + 16 * cStart] + 0xd62f105d /* -701558691*/, 5) + b;
            d = rotateLeft(d + funcG(a, b, c) + x[10 + 16 * cStart] + 0x02441453 /*   38016083*/, 9) + a;
            c = rotateLeft(c + funcG(d, a, b) + x[15 + 16 * cStart] + 0xd8a1e681 /* -660478335*/, 14) + d;
            b = rotateLeft(b + funcG(c, d, a) + x[4 + 16 * cStart] + 0xe7d3fbc8 /* -405537848*/, 20) + c;
            a = rotateLeft(a + funcG(b, c, d) + x[9 + 16 * cStart] + 0x21e1cde6 /*  568446438*/, 5) + b;
            d = rotateLeft(d + funcG(a, b, c) + x[14 + 16 * cStart] + 0xc33707d6 /*-1019803690*/, 9) + a;
            c = rotateLeft(c + funcG(d, a, b) + x[3 + 16 * cStart] + 0xf4d50d87 /* -187363961*/, 14) + d;
            b = rotateLeft(b + funcG(c, d, a) + x[8 + 16 * cStart] + 0x455a14ed /* 1163531501*/, 20) + c;
            a = rotateLeft(a + funcG(b, c, d) + x[13 + 16 * cStart] + 0xa9e3e905 /*-1444681467*/, 5) + b;
            d = rotateLeft(d + funcG(a, b, c) + x[2 + 16 * cStart] + 0xfcefa3f8 /*  -51403784*/, 9) + a;
            c = rotateLeft(c + funcG(d, a, b) + x[7 + 16 * cStart] + 0x676f02d9 /* 1735328473*/, 14) + d;
            b = rotateLeft(b + funcG(c, d, a) + x[12 + 16 * cStart] + 0x8d2a4c8a /*-1926607734*/, 20) + c;

            // Round three uses funcH and visits words starting at 5, stepping by 3 modulo 16 (5,
            // 8, 11, 14, 1, ...), with shifts 4, 11, 16, 23.
            a = rotateLeft(a + funcH(b, c, d) + x[5 + 16 * cStart] + 0xfffa3942 /*    -378558*/, 4) + b;
            d = rotateLeft(d + funcH(a, b, c) + x[8 + 16 * cStart] + 0x8771f681 /*-2022574463*/, 11) + a;
            c = rotateLeft(c + funcH(d, a, b) + x[11 + 16 * cStart] + 0x6d9d6122 /*1839030562*/, 16) + d;
            b = rotateLeft(b + funcH(c, d, a) + x[14 + 16 * cStart] + 0xfde5380c /* -35309556*/, 23) + c;
            a = rotateLeft(a + funcH(b, c, d) + x[1 + 16 * cStart] + 0xa4beea44 /*-1530992060*/, 4) + b;
            d = rotateLeft(d + funcH(a, b, c) + x[4 + 16 * cStart] + 0x4bdecfa9 /* 1272893353*/, 11) + a;
            c = rotateLeft(c + funcH(d, a, b) + x[7 + 16 * cStart] + 0xf6bb4b60 /* -155497632*/, 16) + d;
            b = rotateLeft(b + funcH(c, d, a) + x[10 + 16 * cStart] + 0xbebfbc70 /*-1094730640*/, 23) + c;
            a = rotateLeft(a + funcH(b, c, d) + x[13 + 16 * cStart] + 0x289b7ec6 /*  681279174*/, 4) + b;
            d = rotateLeft(d + funcH(a, b, c) + x[0 + 16 * cStart] + 0xeaa127fa /* -358537222*/, 11) + a;
            c = rotateLeft(c + funcH(d, a, b) + x[3 + 16 * cStart] + 0xd4ef3085 /* -722521979*/, 16) + d;
            b = rotateLeft(b + funcH(c, d, a) + x[6 + 16 * cStart] + 0x04881d05 /*   76029189*/, 23) + c;
            a = rotateLeft(a + funcH(b, c, d) + x[9 + 16 * cStart] + 0xd9d4d039 /* -640364487*/, 4) + b;
            d = rotateLeft(d + funcH(a, b, c) + x[12 + 16 * cStart] + 0xe6db99e5 /* -421815835*/, 11) + a;
            c = rotateLeft(c + funcH(d, a, b) + x[15 + 16 * cStart] + 0x1fa27cf8 /*  530742520*/, 16) + d;
            b = rotateLeft(b + funcH(c, d, a) + x[2 + 16 * cStart] + 0xc4ac5665 /* -995338651*/, 23) + c;

            // Round four uses funcI and visits words starting at 0, stepping by 7 modulo 16 (0, 7,
            // 14, 5, 12, ...), with shifts 6, 10, 15, 21.
            a = rotateLeft(a + funcI(b, c, d) + x[0 + 16 * cStart] + 0xf4292244 /* -198630844*/, 6) + b;
            d = rotateLeft(d + funcI(a, b, c) + x[7 + 16 * cStart] + 0x432aff97 /* 1126891415*/, 10) + a;
            c = rotateLeft(c + funcI(d, a, b) + x[14 + 16 * cStart] + 0xab9423a7 /*-1416354905*/, 15) + d;
            b = rotateLeft(b + funcI(c, d, a) + x[5 + 16 * cStart] + 0xfc93a039 /*  -57434055*/, 21) + c;
            a = rotateLeft(a + funcI(b, c, d) + x[12 + 16 * cStart] + 0x655b59c3 /* 1700485571*/, 6) + b;
            d = rotateLeft(d + funcI(a, b, c) + x[3 + 16 * cStart] + 0x8f0ccc92 /*-1894986606*/, 10) + a;
            c = rotateLeft(c + funcI(d, a, b) + x[10 + 16 * cStart] + 0xffeff47d /*    -1051523*/, 15) + d;
            b = rotateLeft(b + funcI(c, d, a) + x[1 + 16 * cStart] + 0x85845dd1 /*-2054922799*/, 21) + c;
            a = rotateLeft(a + funcI(b, c, d) + x[8 + 16 * cStart] + 0x6fa87e4f /* 1873313359*/, 6) + b;
            d = rotateLeft(d + funcI(a, b, c) + x[15 + 16 * cStart] + 0xfe2ce6e0 /* -30611744*/, 10) + a;
            c = rotateLeft(c + funcI(d, a, b) + x[6 + 16 * cStart] + 0xa3014314 /*-1560198380*/, 15) + d;
            b = rotateLeft(b + funcI(c, d, a) + x[13 + 16 * cStart] + 0x4e0811a1 /* 1309151649*/, 21) + c;
            a = rotateLeft(a + funcI(b, c, d) + x[4 + 16 * cStart] + 0xf7537e82 /* -145523070*/, 6) + b;
            d = rotateLeft(d + funcI(a, b, c) + x[11 + 16 * cStart] + 0xbd3af235 /*-1120210379*/, 10) + a;
            c = rotateLeft(c + funcI(d, a, b) + x[2 + 16 * cStart] + 0x2ad7d2bb /*  718787259*/, 15) + d;
            b = rotateLeft(b + funcI(c, d, a) + x[9 + 16 * cStart] + 0xeb86d391 /* -343485551*/, 21) + c;

            // Adding the chunk result to the previous state chains the chunks, so the final state
            // depends on every chunk.
            state[0] = a + state[0];
            state[1] = b + state[1];
            state[2] = c + state[2];
            state[3] = d + state[3];
        }

        // The words are printed from state[0] to state[3], each lowest byte first, which gives the
        // digest bytes in their usual order.
        return toByteString(state[0]) + toByteString(state[1]) + toByteString(state[2]) + toByteString(state[3]);
    }

    //------------------------------------------------------------------------------------
    public static final int rotateLeft(int in, int shift) {
        // >>> shifts in zeros instead of copies of the sign bit, so the bits leaving on the left
        // reappear on the right: rotating 0x80000000 by 1 gives 1. The shifts used by hash lie
        // between 4 and 23.
        return (in << shift) | (in >>> (32 - shift));
    }

    //------------------------------------------------------------------------------------
    // hex digits of the int, lowest byte first
    public static final String toByteString(int b) {

        StringBuffer buf = new StringBuffer();

        // Each pass writes the high nibble then the low nibble of the current low byte, each
        // masked to 0..15 so one digit results even for negative b. 0x12345678 yields "78563412".
        // The signed shift is harmless because only the low 8 bits are read each pass.
        for (int i = 0; i < 4; i++) {
            buf.append(Integer.toString((b >> 4) & 0xF, 16));
            buf.append(Integer.toString(b & 0xF, 16));
            b >>= 8;
        }

        return buf.toString();
    }

    //------------------------------------------------------------------------------------
    public static final int funcF(int a, int b, int c) {
        // Bitwise choice: where a has a 1 the bit comes from b, otherwise from c. With a=0xF0,
        // b=0xAA, c=0x55 the low byte is 0xA5.
        return (a & b) | ((~a) & (c));
    }

    public static final int funcG(int a, int b, int c) {
        // Like funcF, but c selects: where c has a 1 the bit comes from a, otherwise from b.
        return (a & c) | (b & (~c));
    }

    public static final int funcH(int a, int b, int c) {
        // A result bit is 1 when an odd number of the three inputs have it set.
        return (a ^ b ^ c);
    }

    public static final int funcI(int a, int b, int c) {
        // ORs a with the complement of c, then XORs the result with b.
        return (b ^ (a | (~c)));
    }

    //------------------------------------------------------------------------------------
    /**
     * Keeps only ASCII letters and digits and returns them in lower case.
     */
    //------------------------------------------------------------------------------------
    public static final String normalizeAlnum(String source) {
        StringBuffer t = new StringBuffer(source.length());
        // Filtering happens before lowercasing, so toLowerCase only has ASCII A-Z left to change:
        // "Ab-1 x!" becomes "ab1x". An empty or fully filtered input returns "".
        for (int i = 0; i < source.length(); ++i) {
            char ch = source.charAt(i);
            if (
                    (ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    ) {
                t.append(ch);
            }
        }
        return t.toString().toLowerCase();
    }
}
