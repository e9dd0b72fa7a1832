/*
 * Turns a password into a self-describing record and checks passwords against such records. hash
 * draws a random salt, derives a PBKDF2 key through derive and joins the prefix, iteration count,
 * salt and key into one string. verify splits that string, reads the same three inputs back and
 * derives again. Because the count is stored in the record, records made with a non-default count
 * verify the same way.
 */
package com.zalsario.dominacao.core;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hash de senha com PBKDF2-HMAC-SHA1.
 *
 * O número de iterações entra no formato armazenado. Formato: v1:iterações:salt:chaveDerivada,
 * com salt e chave em hex.
 */
public final class PasswordHasher
{
    public static final int MIN_LENGTH = 4;

    static final int ITERATIONS = 6000;
    private static final int SALT_BYTES = 16;
    /**
     * 160 bits gives a 20-byte key, which is 40 hex characters in the record.
     */
    private static final int KEY_BITS = 160;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private PasswordHasher() {}

    public static String hash(String password)
    {
        return hash(password, ITERATIONS);
    }

    /** Como {@link #hash(String)}, com número de iterações escolhido por quem chama. */
    public static String hash(String password, int iterations)
    {
        byte[] salt = new byte[SALT_BYTES];
        // A fresh salt on every call makes two hashes of the same password differ, so verify must
        // use the salt stored in the record.
        new SecureRandom().nextBytes(salt);
        byte[] key = derive(password, salt, iterations);
        return "v1:" + iterations + ":" + hex(salt) + ":" + hex(key);
    }

    public static boolean verify(String password, String stored)
    {
        if (password == null || stored == null) return false;
        String[] parts = stored.split(":");
        // Records without exactly four colon-separated fields, or with another prefix, give false
        // instead of an exception.
        if (parts.length != 4 || !"v1".equals(parts[0])) return false;

        int iterations;
        try { iterations = Integer.parseInt(parts[1]); }
        catch (NumberFormatException e) { return false; }

        byte[] salt = unhex(parts[2]);
        byte[] expected = unhex(parts[3]);
        // unhex returns null for odd-length or non-hex fields, so such records fail here.
        if (salt == null || expected == null) return false;

        return constantTimeEquals(expected, derive(password, salt, iterations));
    }

    private static byte[] derive(String password, byte[] salt, int iterations)
    {
        try
        {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(spec).getEncoded();
        }
        catch (Exception e)
        {
            // A failed algorithm lookup or derivation becomes an unchecked exception, so callers
            // need no checked handling.
            throw new IllegalStateException("PBKDF2 indisponível", e);
        }
    }

    private static boolean constantTimeEquals(byte[] a, byte[] b)
    {
        if (a.length != b.length) return false;
        int diff = 0;
        // The loop visits every byte with no early exit, and diff stays 0 only if all byte pairs
        // match.
        for (int i = 0; i < a.length; i++) diff |= a[i] ^ b[i];
        return diff == 0;
    }

    static String hex(byte[] data)
    {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++)
        {
            // Example: byte 0xA7 is -89, and the right shift sign-extends it. The mask keeps only
            // 0xA, giving 'a', and the low nibble 7 gives "a7".
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    static byte[] unhex(String hex)
    {
        // An odd number of characters cannot form whole bytes.
        if (hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++)
        {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            // Example: "1f" gives hi 1 and lo 15, so the byte is 31. Character.digit also accepts
            // uppercase letters.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
