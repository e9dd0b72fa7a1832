package com.zalsario.dominacao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Entrega, só para leitura, os arquivos gerados para enviar (missão, mapa com senha, foto).
 * Serve apenas a pasta de compartilhamento do cache; o app que recebe lê pela permissão
 * concedida na Intent (FLAG_GRANT_READ_URI_PERMISSION).
 */
public class ShareProvider extends ContentProvider {

    /** Pasta, dentro do cache do app, com os arquivos que podem sair. */
    static final String DIR = "compartilhar";

    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /** content://AUTHORITY/NOME para um arquivo da pasta de compartilhamento. */
    static Uri uriFor(File f) {
        return new Uri.Builder().scheme("content").authority(Edition.SHARE_AUTHORITY)
                .appendPath(f.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    /** O arquivo da uri. Só um nome direto na pasta: nada de subpastas nem "..". */
    private File file(Uri uri) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        String name = seg.size() == 1 ? seg.get(0) : null;
        if (name == null || name.equals(".") || name.equals("..") || name.contains("/")) {
            throw new FileNotFoundException(uri.toString());
        }
        File f = new File(new File(getContext().getCacheDir(), DIR), name);
        if (!f.isFile()) throw new FileNotFoundException(uri.toString());
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("Somente leitura.");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return uri.getPath() != null && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".jpg")
                ? "image/jpeg" : "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        File f;
        try {
            f = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // Only the two openable columns are known; any other requested column is left out.
        String[] cols = projection == null ? COLUMNS : projection;
        List<String> keep = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String c : cols) {
            if (OpenableColumns.DISPLAY_NAME.equals(c)) { keep.add(c); values.add(f.getName()); }
            else if (OpenableColumns.SIZE.equals(c)) { keep.add(c); values.add(f.length()); }
        }
        MatrixCursor cursor = new MatrixCursor(keep.toArray(new String[0]), 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Somente leitura.");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Somente leitura.");
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Somente leitura.");
    }
}
