package com.zalsario.dominacao.core.mission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Um mapa protegido por senha e recortado para uma equipe.
 *
 * <p>O conte&uacute;do &eacute; um {@link MissionPackage} da miss&atilde;o j&aacute; recortada para a
 * equipe: c&oacute;digos de confirma&ccedil;&atilde;o saem, e os objetivos, marca&ccedil;&otilde;es e o
 * briefing da outra equipe tamb&eacute;m.
 *
 * <p>O formato usa s&oacute; {@code javax.crypto}: PBKDF2 estica a senha, AES-256/CBC cifra,
 * HMAC-SHA256 assina. Senha errada ou arquivo alterado derruba o HMAC ANTES de descriptografar.
 */
public final class ProtectedPackage {

    /** {@code A T O P}. Distingue de um {@link MissionPackage} de cara. */
    public static final byte[] MAGIC = {'A', 'T', 'O', 'P'};
    public static final int VERSION = 1;
    /** Tamanho m&iacute;nimo da senha. */
    public static final int MIN_PASSWORD = 4;

    /**
     * Name bytes and password bytes both use UTF-8; changing this would stop existing files from
     * opening.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Itera&ccedil;&otilde;es do PBKDF2 ao selar. */
    static final int ITERATIONS = 12_000;

    private ProtectedPackage() { }

    /** Se os bytes come&ccedil;am com {@link #MAGIC}. */
    public static boolean isProtected(byte[] bs) {
        // Checks only the four magic bytes. peek and open do the structural checks.
        if (bs == null || bs.length < 4) return false;
        for (int i = 0; i < 4; i++) {
            if (bs[i] != MAGIC[i]) return false;
        }
        return true;
    }

    /**
     * A mesma miss&atilde;o, mas s&oacute; o que interessa &agrave; equipe {@code team}.
     *
     * <p>C&oacute;digo de confirma&ccedil;&atilde;o &eacute; REMOVIDO: nem hash nem c&oacute;digo saem.
     *
     * <ul>
     *   <li>Equipe 1 ou 2: s&oacute; os objetivos e marca&ccedil;&otilde;es comuns (equipe 0) e os da
     *       pr&oacute;pria equipe.</li>
     *   <li>Equipe 0: organizador, v&ecirc; tudo.</li>
     * </ul>
     */
    public static Mission forTeam(Mission full, int team) {
        // Only the copy is filtered; full stays as passed in.
        Mission m = full.copy();
        Iterator<Objective> oi = m.objectives.iterator();
        while (oi.hasNext()) {
            Objective o = oi.next();
            boolean mine = team == Objective.TEAM_ALL || o.team == Objective.TEAM_ALL
                    || o.team == team;
            if (!mine) { oi.remove(); continue; }
            // Codes are cleared on every objective kept, including those for all teams and the
            // organizer's view.
            o.codeHash = null;
            o.checkCode = null;
        }
        Iterator<Drawing> di = m.drawings.iterator();
        while (di.hasNext()) {
            Drawing d = di.next();
            boolean vis = team == Objective.TEAM_ALL || d.team == Objective.TEAM_ALL
                    || d.team == team;
            if (!vis) di.remove();
        }
        // Blue loses briefYellow, yellow loses briefBlue, and all teams keep both.
        if (team == Objective.TEAM_BLUE) m.briefYellow = "";
        else if (team == Objective.TEAM_YELLOW) m.briefBlue = "";
        // All teams becomes Mission.VIEW_ALL; open does the same from the header.
        m.viewTeam = team == Objective.TEAM_ALL ? Mission.VIEW_ALL : team;
        // A calibração do mapa não sai no pacote.
        m.calib.clear();
        return m;
    }

    /** Cifra {@code body} com a miss&atilde;o recortada. Senha curta demais &eacute; recusada. */
    public static byte[] seal(Mission full, byte[] body, int team, String password, SecureRandom rng)
            throws IOException {
        // Trimmed first, so " abcd " seals like "abcd"; a null password becomes "" and fails the
        // length check.
        String pw = normalize(password);
        if (pw.length() < MIN_PASSWORD) {
            throw new IOException("A senha precisa de pelo menos " + MIN_PASSWORD + " caracteres.");
        }
        if (team != Objective.TEAM_BLUE
                && team != Objective.TEAM_YELLOW
                && team != Objective.TEAM_ALL) {
            throw new IOException("Equipe inválida.");
        }
        Mission tailored = forTeam(full, team);

        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        MissionPackage.write(tailored, body, inner);

        // A new random salt and IV on every seal, so sealing the same input twice gives different
        // files.
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        rng.nextBytes(salt);
        rng.nextBytes(iv);
        byte[][] keys = keys(pw, salt, ITERATIONS);
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
            byte[] cipher = c.doFinal(inner.toByteArray());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(MAGIC);
            out.write(VERSION);
            // Layout: magic(4), version(1), team(1), name length(2), name, iterations(4),
            // salt(16), iv(16), ciphertext, HMAC(32).
            out.write(team);
            byte[] nm = tailored.name.getBytes(UTF8);
            // Name length as two big-endian bytes; for example 300 bytes is written as 0x01 0x2C.
            // peek refuses lengths over 600.
            out.write((nm.length >> 8) & 0xff); out.write(nm.length & 0xff);
            out.write(nm);
            writeInt(out, ITERATIONS);
            out.write(salt);
            out.write(iv);
            out.write(cipher);
            // O HMAC cobre tudo acima: cabeçalho, salt, iv e cifrado.
            byte[] mac = hmac(keys[1], out.toByteArray(), out.toByteArray().length);
            out.write(mac);
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException("Criptografia indisponível neste celular.");
        }
    }

    /** Cabe&ccedil;alho n&atilde;o secreto &mdash; serve para dizer de qual equipe &eacute; antes da senha. */
    public static final class Header {
        public final String name;
        /** 0 = ambas as equipes, ou 1 / 2. */
        public final int team;

        Header(String name, int team) { this.name = name; this.team = team; }
    }

    /** L&ecirc; o cabe&ccedil;alho. Lan&ccedil;a exce&ccedil;&atilde;o se o arquivo n&atilde;o &eacute; um mapa protegido. */
    public static Header peek(byte[] block) throws IOException {
        if (!isProtected(block) || block.length < 8) throw new IOException("Não é um mapa protegido.");
        // Only a newer format is refused; older version bytes are read with this layout.
        if ((block[4] & 0xff) > VERSION) {
            throw new IOException("Mapa criado por uma versão mais nova do app. Atualize o app.");
        }
        int team = block[5] & 0xff;
        int nl = ((block[6] & 0xff) << 8) | (block[7] & 0xff);
        // The 600-byte cap bounds the name before it is decoded.
        if (8 + nl > block.length || nl > 600) throw new IOException("Arquivo danificado.");
        return new Header(new String(block, 8, nl, UTF8), team);
    }

    /** Abre. Lan&ccedil;a {@link WrongPassword} ANTES de descriptografar se a senha &eacute; outra. */
    public static MissionPackage.Content open(byte[] block, String password) throws IOException {
        Header h = peek(block);
        // Offset recomputed from the re-encoded name length; this matches the length field as long
        // as the name is valid UTF-8.
        int p = 8 + h.name.getBytes(UTF8).length;
        // iterações + salt/iv + um bloco cifrado + HMAC
        if (block.length < p + 4 + 32 + 16 + 32) throw new IOException("Arquivo danificado.");
        int iterations = readInt(block, p);
        // Bounds the PBKDF2 work a file can demand, between 1,000 and 1,000,000 rounds.
        if (iterations < 1_000 || iterations > 1_000_000) throw new IOException("Arquivo danificado.");
        p += 4;
        byte[] salt = slice(block, p, 16); p += 16;
        byte[] iv = slice(block, p, 16); p += 16;
        int cipherLen = block.length - p - 32;
        if (cipherLen <= 0) throw new IOException("Arquivo danificado.");

        byte[][] keys = keys(normalize(password), salt, iterations);
        try {
            // Covers every byte except the last 32, header included, so changing the team or name
            // in the header also fails here. The comparison time does not depend on where the
            // bytes first differ.
            byte[] expect = hmac(keys[1], block, block.length - 32);
            byte[] got = slice(block, block.length - 32, 32);
            if (!MessageDigest.isEqual(expect, got)) throw new WrongPassword();

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
            byte[] plain = c.doFinal(block, p, cipherLen);
            MissionPackage.Content content = MissionPackage.read(new ByteArrayInputStream(plain));
            // Mesmo dentro do pacote, só fica o que é desta equipe.
            Mission m = content.mission;
            // The header team is HMAC-protected, so filtering again by it limits what is shown
            // even if the inner package holds more.
            m.viewTeam = h.team == Objective.TEAM_ALL ? Mission.VIEW_ALL : h.team;
            Iterator<Objective> oi = m.objectives.iterator();
            while (oi.hasNext()) {
                Objective o = oi.next();
                if (o.team != Objective.TEAM_ALL && o.team != h.team
                        && h.team != Objective.TEAM_ALL) {
                    oi.remove();
                }
            }
            Iterator<Drawing> di = m.drawings.iterator();
            while (di.hasNext()) {
                Drawing d = di.next();
                if (d.team != Objective.TEAM_ALL && d.team != h.team
                        && h.team != Objective.TEAM_ALL) {
                    di.remove();
                }
            }
            return content;
        } catch (GeneralSecurityException e) {
            throw new WrongPassword(); // padding inválido já é, na prática, senha errada
        }
    }

    /** A senha n&atilde;o abre o mapa. Separado de falha de arquivo para a tela dar a mensagem certa. */
    public static final class WrongPassword extends IOException {
        WrongPassword() { super("Senha incorreta."); }
    }

    static String normalize(String password) { return password == null ? "" : password.trim(); }

    /**
     * Each UTF-8 byte becomes one char; for example "é" (0xC3 0xA9) becomes two chars. Existing
     * files depend on this exact mapping.
     */
    private static byte[][] keys(String password, byte[] salt, int iterations) throws IOException {
        // A senha vira char[] a partir dos bytes UTF-8, um byte por caractere.
        byte[] pw = normalize(password).getBytes(UTF8);
        char[] chars = new char[pw.length];
        for (int i = 0; i < pw.length; i++) chars[i] = (char) (pw[i] & 0xff);
        try {
            // 512 bits gives 64 bytes: the first 32 are the AES-256 key, the next 32 the HMAC key.
            PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 512);
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
            spec.clearPassword();
            return new byte[][]{slice(derived, 0, 32), slice(derived, 32, 32)};
        } catch (GeneralSecurityException e) {
            throw new IOException("Criptografia indisponível neste celular.");
        }
    }

    private static byte[] hmac(byte[] key, byte[] data, int len) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(data, 0, len);
        return mac.doFinal();
    }

    private static byte[] slice(byte[] src, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, off, out, 0, len);
        return out;
    }

    private static void writeInt(ByteArrayOutputStream o, int v) {
        o.write((v >>> 24) & 0xff); o.write((v >>> 16) & 0xff);
        o.write((v >>> 8) & 0xff); o.write(v & 0xff);
    }

    private static int readInt(byte[] b, int p) {
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16)
                | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }
}
