/*
 * Converts bytes to and from standard Base64 text. encode packs each three bytes into a 24-bit
 * chunk, emits four six-bit symbols and pads with '=' when the input ends inside a group. decode
 * looks each symbol up in a reverse table filled from the same alphabet when the class loads. It
 * then shifts six bits at a time into an accumulator and writes a byte whenever eight are
 * available.
 */
package com.zalsario.dominacao.core.mission;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Base64 padrão (RFC 4648), com preenchimento "=", em JVM pura. */
public final class B64
{
    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * The value -1 marks characters outside the alphabet, and the table covers only codes below
     * 128, so decode tests c >= 128 before indexing.
     */
    private static final int[] DECODE = new int[128];

    static
    {
        Arrays.fill(DECODE, -1);
        for (int i = 0; i < ALPHABET.length; i++) DECODE[ALPHABET[i]] = i;
    }

    private B64() {}

    public static String encode(byte[] data)
    {
        StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3)
        {
            int chunk = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) chunk |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) chunk |= data[i + 2] & 0xff;
            out.append(ALPHABET[(chunk >> 18) & 0x3f]).append(ALPHABET[(chunk >> 12) & 0x3f]);
            // Example: a final group of two bytes yields three symbols and one '=', while a single
            // byte yields two symbols and "==".
            out.append(i + 1 < data.length ? ALPHABET[(chunk >> 6) & 0x3f] : '=');
            out.append(i + 2 < data.length ? ALPHABET[chunk & 0x3f] : '=');
        }
        return out.toString();
    }

    public static byte[] decode(String text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Decoding stops at the first '=', and whitespace anywhere before it is skipped.
            if (c == '=') break;
            if (c >= 128 || DECODE[c] < 0)
            {
                if (Character.isWhitespace(c)) continue;
                throw new IllegalArgumentException("base64 inválido");
            }
            buffer = (buffer << 6) | DECODE[c];
            bits += 6;
            if (bits >= 8)
            {
                bits -= 8;
                // Fewer than eight leftover bits at the end are dropped. Example: "QQ" gives 12
                // bits, which writes one byte 0x41 and discards 4 bits.
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
