package com.zalsario.dominacao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.MissionPackage;
import com.zalsario.dominacao.core.mission.Objective;
import com.zalsario.dominacao.core.mission.ProtectedPackage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipException;

/**
 * As missões deste celular, nos arquivos do app: missoes/ID.json com o mapa em missoes/ID.jpg,
 * e os mapas protegidos baixados do site em protegidos/ID.missao. Os arquivos para enviar vão
 * para a pasta servida pelo {@link ShareProvider}.
 */
final class MissionStore {

    /** Maior lado, em px, da imagem de mapa preparada. */
    private static final int MAP_SIDE = 3000;

    /** Um mapa protegido guardado. */
    static final class Locked {
        final String id;

        Locked(String id) { this.id = id; }
    }

    private final Context ctx;
    private final File dir;
    private final File lockedDir;

    MissionStore(Context context) {
        ctx = context.getApplicationContext();
        dir = new File(ctx.getFilesDir(), "missoes");
        lockedDir = new File(ctx.getFilesDir(), "protegidos");
    }

    // ---- missões ----------------------------------------------------------------------------

    /** Todas as missões legíveis, por nome. Arquivos estragados ficam de fora. */
    List<Mission> list() {
        List<Mission> out = new ArrayList<>();
        File[] fs = dir.listFiles();
        if (fs != null) {
            for (File f : fs) {
                String n = f.getName();
                if (!n.endsWith(".json")) continue;
                Mission m = load(n.substring(0, n.length() - 5));
                if (m != null) out.add(m);
            }
        }
        Collections.sort(out, (a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /** A missão, ou null se não existe ou não pode ser lida. */
    Mission load(String id) {
        if (!valid(id)) return null;
        try {
            String text = readText(new File(dir, id + ".json"));
            return text == null ? null : Mission.fromJsonString(text);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    void save(Mission m) throws IOException {
        if (!valid(m.id)) throw new IOException("Missão sem identificador.");
        writeAtomic(new File(dir, m.id + ".json"), m.toJsonString().getBytes("UTF-8"));
    }

    /** O JPG do mapa, ou null se não há. */
    byte[] loadMap(String id) {
        if (!valid(id)) return null;
        try {
            return readBytes(new File(dir, id + ".jpg"), MissionPackage.MAX_MAP);
        } catch (IOException e) {
            return null;
        }
    }

    /** Grava o mapa; null apaga. */
    void saveMap(String id, byte[] jpeg) throws IOException {
        if (!valid(id)) throw new IOException("Missão sem identificador.");
        File f = new File(dir, id + ".jpg");
        if (jpeg == null) f.delete();
        else writeAtomic(f, jpeg);
    }

    /** Apaga a missão e o mapa dela. */
    void delete(String id) {
        if (!valid(id)) return;
        new File(dir, id + ".json").delete();
        new File(dir, id + ".jpg").delete();
    }

    // ---- enviar -----------------------------------------------------------------------------

    /** O arquivo .missao completo (editável), pronto para compartilhar. */
    File export(Mission m) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MissionPackage.write(m, m.hasImage() ? loadMap(m.id) : null, out);
        return share(m.name + MissionPackage.EXT, out.toByteArray());
    }

    /** O .missao com senha, recortado para a equipe (0 = todas). */
    File exportLocked(Mission m, int team, String password) throws IOException {
        byte[] sealed = ProtectedPackage.seal(m, m.hasImage() ? loadMap(m.id) : null, team,
                password, new SecureRandom());
        String suffix = team == Objective.TEAM_BLUE ? " - azul"
                : team == Objective.TEAM_YELLOW ? " - amarela" : " - todas";
        return share(m.name + suffix + MissionPackage.EXT, sealed);
    }

    /** A foto do mapa com os objetivos e a legenda, em JPG. */
    File exportImage(Mission m) throws IOException {
        Bitmap base = m.hasImage() ? decodeMap(loadMap(m.id)) : null;
        Bitmap img = null;
        try {
            img = MapRenderer.render(m, base, 2000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return share(m.name + ".jpg", out.toByteArray());
        } finally {
            if (base != null) base.recycle();
            if (img != null) img.recycle();
        }
    }

    /** Grava na pasta de compartilhamento, com um nome de arquivo limpo. */
    private File share(String name, byte[] data) throws IOException {
        // Only characters that file systems or the receiving apps reject are replaced. No slash
        // survives, so the name is always one path segment.
        String clean = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (clean.startsWith(".")) clean = "missao" + clean;
        File f = new File(new File(ctx.getCacheDir(), ShareProvider.DIR), clean);
        writeAtomic(f, data);
        return f;
    }

    // ---- receber ----------------------------------------------------------------------------

    /**
     * Lê um .missao escolhido pelo usuário e o guarda (mesmo id substitui a missão deste
     * celular). Arquivo ruim: IOException com a mensagem para a tela; o mapa protegido por senha
     * é reconhecido e aberto pela lista de missões.
     */
    Mission importFile(Uri uri) throws IOException {
        MissionPackage.Content c;
        try (InputStream in = new BufferedInputStream(open(uri))) {
            c = MissionPackage.read(in);
        } catch (ZipException | EOFException e) {
            throw new IOException("Arquivo corrompido.");
        } catch (RuntimeException e) {
            throw new IOException("Não foi possível ler o arquivo.");
        }
        save(c.mission);
        saveMap(c.mission.id, c.map);
        return c.mission;
    }

    /**
     * Prepara uma imagem escolhida como mapa: {JPG, largura, altura}, com o maior lado até
     * 3000 px, já de pé (EXIF) e dentro do limite do arquivo de missão.
     */
    Object[] prepareMapImage(Uri uri) throws IOException {
        Bitmap b = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decode(uri, o);
            if (o.outWidth <= 0 || o.outHeight <= 0) {
                throw new IOException("O arquivo escolhido não é uma imagem.");
            }
            int sample = 1;
            // Halves while the result stays at least MAP_SIDE, so the decode ends below twice
            // MAP_SIDE and the exact scale below does the rest.
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= MAP_SIDE) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            b = decode(uri, o);
            if (b == null) throw new IOException("Não foi possível ler a imagem.");
            float s = Math.min(1f, MAP_SIDE / (float) Math.max(b.getWidth(), b.getHeight()));
            int rot = rotation(uri);
            if (s < 1f || rot != 0) {
                Matrix mx = new Matrix();
                mx.postScale(s, s);
                mx.postRotate(rot);
                Bitmap t = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mx, true);
                if (t != b) b.recycle();
                b = t;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 85, out);
            if (out.size() > MissionPackage.MAX_MAP) throw new IOException("Imagem grande demais.");
            return new Object[]{out.toByteArray(), b.getWidth(), b.getHeight()};
        } catch (RuntimeException | OutOfMemoryError e) {
            throw new IOException("Imagem grande demais ou inválida para este celular.");
        } finally {
            if (b != null) b.recycle();
        }
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
        } catch (IOException | RuntimeException e) {
            in = null;
        }
        if (in == null) throw new IOException("Não foi possível abrir o arquivo.");
        return in;
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options o) throws IOException {
        try (InputStream in = open(uri)) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }

    /** Giro da foto pelo EXIF (graus). Sem EXIF legível, 0. */
    private int rotation(Uri uri) {
        // Reading EXIF from a stream needs API 24; older phones keep the image as stored.
        if (Build.VERSION.SDK_INT < 24) return 0;
        try (InputStream in = open(uri)) {
            int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            return o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    // ---- mapas protegidos baixados ----------------------------------------------------------

    void saveLockedAs(String id, byte[] bytes) throws IOException {
        if (!valid(id)) throw new IOException("Identificador de mapa inválido.");
        writeAtomic(new File(lockedDir, id + MissionPackage.EXT), bytes);
    }

    List<Locked> listLocked() {
        List<Locked> out = new ArrayList<>();
        File[] fs = lockedDir.listFiles();
        if (fs != null) {
            for (File f : fs) {
                String n = f.getName();
                if (!n.endsWith(MissionPackage.EXT)) continue;
                String id = n.substring(0, n.length() - MissionPackage.EXT.length());
                if (valid(id)) out.add(new Locked(id));
            }
        }
        return out;
    }

    void deleteLocked(String id) {
        if (valid(id)) new File(lockedDir, id + MissionPackage.EXT).delete();
    }

    // ---- arquivos ---------------------------------------------------------------------------

    /** Só letras, dígitos, _ e -: o id vira nome de arquivo e nunca sai da pasta. */
    private static boolean valid(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,64}");
    }

    /** Grava num .tmp e renomeia: um arquivo nunca fica pela metade. */
    static void writeAtomic(File f, byte[] data) throws IOException {
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.getFD().sync();
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IOException("Não foi possível gravar " + f.getName() + ".");
        }
    }

    /** O texto UTF-8 do arquivo, ou null se ele não existe. */
    static String readText(File f) throws IOException {
        byte[] b = readBytes(f, 16 * 1024 * 1024);
        return b == null ? null : new String(b, "UTF-8");
    }

    /** Os bytes do arquivo, ou null se ele não existe. Acima de {@code max}, IOException. */
    static byte[] readBytes(File f, int max) throws IOException {
        if (!f.isFile()) return null;
        if (f.length() > max) throw new IOException("Arquivo grande demais: " + f.getName());
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) f.length());
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                // The file may grow after the length check, so the cap is enforced while reading.
                if (out.size() > max) throw new IOException("Arquivo grande demais: " + f.getName());
            }
            return out.toByteArray();
        }
    }

    /** Um Bitmap novo do mapa; null para bytes nulos, inválidos ou sem memória. */
    static Bitmap decodeMap(byte[] jpeg) {
        if (jpeg == null) return null;
        try {
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
