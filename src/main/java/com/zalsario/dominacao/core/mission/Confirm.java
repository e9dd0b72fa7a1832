package com.zalsario.dominacao.core.mission;

import com.zalsario.dominacao.core.PasswordHasher;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Confirmação de posse no campo.
 *
 * Cada ponto pode ter um código; a conferência usa o hash (PBKDF2-HMAC-SHA1 do PasswordHasher),
 * e tudo é normalizado (caixa alta, sem espaço, sem hífen) antes de comparar, porque quem lê de
 * uma etiqueta comete erros de digitação.
 *
 * O alfabeto evita caracteres confundíveis (0/O/1/I/L). Códigos novos têm 8 caracteres (≈ 40 bits).
 */
public final class Confirm
{
    /** Sem 0/O/1/I/L — digitáveis por quem está apressado vendo uma etiqueta miúda. */
    public static final String ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";

    /** Tipo MIME da tag NFC. */
    public static final String NFC_MIME = "application/vnd.gamesairsoftbrasil.codigo";

    static final int ITERATIONS = 2000;
    /** Mínimo de caracteres úteis de um código. */
    public static final int MIN_CODE = 6;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Confirm() {}

    /* ---------- normalização ---------- */

    /** Maiúsculas, só [A-Z0-9]. "ab-12 cd" vira "AB12CD". "" se não houver nada útil. */
    public static String normalize(String code)
    {
        if (code == null) return "";
        // Locale.ROOT keeps case mapping independent of device language. Accented and other
        // non-ASCII letters are removed, not mapped.
        return code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    /** 8 caracteres do alfabeto, formatados "XXXX-XXXX". */
    public static String newCode(SecureRandom rng)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++)
        {
            // The hyphen is cosmetic, and normalize strips it before hashing.
            if (i == 4) sb.append('-');
            // 31 symbols over 8 positions: 31^8 ≈ 8.5·10^11, about 2^39.6.
            sb.append(ALPHABET.charAt(rng.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    /* ---------- posse de um ponto ---------- */

    /**
     * Define (ou remove) o código de um ponto. Aceita "ABCD-EFGH" ou "abcd efgh".
     * Lança se o código útil estiver abaixo do mínimo.
     */
    public static void setCode(Objective o, String code)
    {
        String n = normalize(code);
        // Null, or text with no letters or digits, clears both the code and the hash.
        if (code == null || n.isEmpty())
        {
            o.checkCode = null;
            o.checkHash = null;
            return;
        }
        if (n.length() < MIN_CODE)
            throw new IllegalArgumentException("O código precisa de pelo menos " + MIN_CODE
                                               + " letras/números.");
        // The text as typed (trimmed, upper case) is kept for display and receipts. The hash uses
        // the normalized form, so "abcd efgh" and "ABCD-EFGH" verify alike.
        o.checkCode = code.trim().toUpperCase(Locale.ROOT);
        // The lower iteration count goes into the stored string, so PasswordHasher.verify reads it
        // back.
        o.checkHash = PasswordHasher.hash(n, ITERATIONS);
    }

    /** Confere a digitação/leitura. Comparação feita no hash, em tempo constante. */
    public static boolean check(Objective o, String typed)
    {
        String n = normalize(typed);
        // Input too short to be a code is rejected without running PBKDF2.
        if (o.checkHash == null || n.length() < MIN_CODE) return false;
        return PasswordHasher.verify(n, o.checkHash);
    }

    /** Acha, numa missão, o ponto cujo código corresponde ao texto lido. */
    public static Objective find(Mission m, String tagText)
    {
        // Returns the first match. Each check runs a full PBKDF2, so the cost grows with the
        // number of objectives.
        for (Objective o : m.objectives) if (check(o, tagText)) return o;
        return null;
    }

    /* ---------- recibo de captura verificável ---------- */

    /** Deriva o recibo de um ponto/equipe a partir do código. Determinístico. */
    public static String receipt(String code, String objectiveId, int team)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the normalized code, so the receipt does not depend on how checkCode was
            // formatted.
            mac.init(new SecretKeySpec(normalize(code).getBytes(UTF8), "HmacSHA256"));
            byte[] d = mac.doFinal(("GAB1|" + objectiveId + "|" + team).getBytes(UTF8));
            long v = 0;
            // The first 5 HMAC bytes are read as an unsigned 40-bit number.
            for (int i = 0; i < 5; i++) v = (v << 8) | (d[i] & 0xff);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++)
            {
                if (i == 3) sb.append('-');
                // Six base-31 digits, least significant first. 31^6 ≈ 8.9·10^8, so only part of
                // the 40 bits reaches the receipt.
                sb.append(ALPHABET.charAt((int) (v % ALPHABET.length())));
                v /= ALPHABET.length();
            }
            return sb.toString();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("HMAC indisponível", e);
        }
    }

    /** Acha (objetivo, equipe) cujo recibo bate com o digitado. */
    public static Match matchReceipt(Mission m, String typed)
    {
        String n = normalize(typed);
        // A receipt has exactly six useful characters once the hyphen is stripped.
        if (n.length() != 6) return null;
        for (Objective o : m.objectives)
        {
            // Objectives without a code have no receipt.
            if (o.checkCode == null) continue;
            // Only blue and yellow get receipts.
            for (int team = Objective.TEAM_BLUE; team <= Objective.TEAM_YELLOW; team++)
                if (normalize(receipt(o.checkCode, o.id, team)).equals(n))
                    return new Match(o, team);
        }
        return null;
    }

    public static final class Match
    {
        public final Objective objective;
        public final int team;
        Match(Objective o, int t) { objective = o; team = t; }
    }

    /* ---------- carga útil da tag ---------- */

    /** Bytes a gravar numa tag NFC: o prefixo "GAB1|" seguido do código normalizado. */
    public static byte[] tagPayload(String code)
    {
        // After normalize the code is ASCII, so each character is one byte.
        return ("GAB1|" + normalize(code)).getBytes(UTF8);
    }

    /**
     * Extrai o código de bytes lidos de uma tag. Rejeita carga acima de 200 bytes, sem o prefixo
     * "GAB1|" ou com código útil abaixo do mínimo.
     */
    public static String fromTag(byte[] payload)
    {
        // Size is checked before building the string.
        if (payload == null || payload.length > 200) return null;
        String s = new String(payload, UTF8);
        if (!s.startsWith("GAB1|")) return null;
        // The 5-character prefix is skipped and the rest is normalized again, so hyphens or lower
        // case on the tag still read.
        String n = normalize(s.substring(5));
        return n.length() >= MIN_CODE ? n : null;
    }
}
