package com.zalsario.dominacao.core.mission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Arquivo de missão (.missao) — um zip com mission.json (+ map.jpg, se houver) dentro.
 * Se a missão declara imagem mas o map.jpg falta, as dimensões e calibrações da
 * imagem são descartadas e a missão segue sem mapa.
 */
public final class MissionPackage {

    public static final String EXT = ".missao";
    /** Tamanho máximo aceito do arquivo inteiro (12 MB). */
    public static final int MAX_FILE = 12 * 1024 * 1024;
    /** Tamanho máximo aceito do JPG do mapa (8 MB). */
    public static final int MAX_MAP = 8 * 1024 * 1024;

    /** Conteúdo extraído de um arquivo de missão. */
    public static final class Content {
        public final Mission mission;
        public final byte[] map;     // JPG, ou null
        Content(Mission mission, byte[] map) { this.mission = mission; this.map = map; }
    }

    private MissionPackage() { }

    /** Grava missão (+ imagem, se mapa presente e bytes informados) num zip no stream. */
    public static void write(Mission m, byte[] imageBytes, OutputStream out) throws IOException {
        // Not closed: finish() writes the zip directory but leaves the caller's stream open. The
        // caller owns out.
        ZipOutputStream z = new ZipOutputStream(out);
        z.putNextEntry(new ZipEntry("mission.json"));
        z.write(m.toJsonString().getBytes("UTF-8"));
        z.closeEntry();
        // map.jpg is written only when bytes are given and the mission declares an image.
        if (imageBytes != null && m.hasImage()) {
            z.putNextEntry(new ZipEntry("map.jpg"));
            z.write(imageBytes);
            z.closeEntry();
        }
        z.finish();
        z.flush();
    }

    /**
     * Lê um .missao. Rejeita: arquivo grande demais, zip corrompido, mission.json
     * ausente, JSON inválido e map.jpg que não seja imagem. Imagem declarada mas
     * map.jpg ausente: a missão vai sem mapa (dimensões e calibrações zeradas).
     */
    public static Content read(InputStream in) throws IOException {
        // Two limits apply: the whole input is capped at 12 MiB here, and each entry's unpacked
        // size is capped in readAll.
        ZipInputStream z = new ZipInputStream(new LimitedStream(in, MAX_FILE));
        String json = null;
        byte[] map = null;
        try {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                String name = e.getName();
                // Only the first entry with each name counts; later duplicates are skipped.
                if ("mission.json".equals(name) && json == null) {
                    // Missao so tem texto: cap pra zip-bomb nao faltar memoria.
                    json = new String(readAll(z, 1572864), "UTF-8");
                } else if ("map.jpg".equals(name) && map == null) {
                    map = readAll(z, MAX_MAP);
                }
                // Entries with other names are skipped unread.
                z.closeEntry();
            }
        } catch (IllegalArgumentException bad) {
            // zip malformado (tamanho negativo etc.) pode vir como IAE, nao ZipException.
            throw new IOException("Arquivo corrompido.");
        }
        if (json == null) throw new IOException("Este arquivo não contém uma missão.");
        Mission m;
        try {
            m = Mission.fromJsonString(json);
        } catch (Json.Error err) {
            throw new IOException("Missão inválida: " + err.getMessage());
        }
        // An invalid image rejects the whole file; it does not just drop the map.
        if (map != null && !isImage(map)) {
            throw new IOException("O mapa do arquivo não é uma imagem válida.");
        }
        if (m.hasImage() && map == null) {
            // Imagem declarada mas ausente: descarta dimensões e calibrações.
            m.imageW = 0; m.imageH = 0; m.calib.clear();
        }
        // A map.jpg in a mission that declares no image is not returned.
        return new Content(m, m.hasImage() ? map : null);
    }

    /** Verifica por magic bytes: JPEG ou PNG. */
    public static boolean isImage(byte[] b) {
        if (b == null || b.length < 8) return false;
        // JPEG starts with FF D8, PNG with 89 'P' 'N' 'G'. Only four bytes are checked, but at
        // least 8 are required.
        boolean jpg = (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
        boolean png = (b[0] & 0xff) == 0x89 && b[1] == 0x50 && b[2] == 0x4e && b[3] == 0x47;
        return jpg || png;
    }

    private static byte[] readAll(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int r;
        while ((r = in.read(buf)) > 0) {
            out.write(buf, 0, r);
            // The size is checked after writing, so up to one 16 KiB buffer past cap is held
            // before the throw.
            if (out.size() > cap) throw new IOException("Arquivo de missão grande demais.");
        }
        return out.toByteArray();
    }

    /** Corta leitura após N bytes (proteção contra zip bomb / arquivo gigante). */
    private static final class LimitedStream extends InputStream {
        private final InputStream in;
        private long left;
        LimitedStream(InputStream in, long limit) { this.in = in; this.left = limit; }
        @Override public int read() throws IOException {
            // Once the limit is used up, every read throws, even one that would have hit true end
            // of input. A limit-sized input fails on its final EOF read.
            if (left <= 0) throw new IOException("Arquivo de missão grande demais.");
            int b = in.read();
            if (b >= 0) left--;
            return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) throw new IOException("Arquivo de missão grande demais.");
            // The min fits an int because len is an int.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }
    }
}
