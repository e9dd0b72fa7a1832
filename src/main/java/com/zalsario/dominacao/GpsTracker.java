package com.zalsario.dominacao;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

/**
 * Posição do celular pelo LocationManager do Android (GPS e rede). Os avisos chegam na thread
 * principal; a última leitura pode ser lida de qualquer thread.
 */
final class GpsTracker {

    /** Chamado na thread principal a cada leitura nova aceita. */
    interface Listener {
        void onFix();
    }

    /** Uma leitura inteira: trocada de uma vez, outra thread nunca vê metade de uma. */
    private static final class Fix {
        final double lat, lon, acc;
        final long at;          // elapsedRealtime da leitura
        final boolean gps;

        Fix(double lat, double lon, double acc, long at, boolean gps) {
            this.lat = lat; this.lon = lon; this.acc = acc; this.at = at; this.gps = gps;
        }
    }

    private final Context ctx;
    private final LocationManager lm;
    private Listener listener;
    private volatile Fix fix;
    private volatile boolean running;

    private final LocationListener updates = new LocationListener() {
        @Override public void onLocationChanged(Location l) {
            if (accept(l) && listener != null) listener.onFix();
        }
        // Abstract before API 30, so they stay even though nothing is done here.
        @Override public void onStatusChanged(String p, int s, Bundle b) { }
        @Override public void onProviderEnabled(String p) { }
        @Override public void onProviderDisabled(String p) { }
    };

    GpsTracker(Context context) {
        ctx = context.getApplicationContext();
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    void setListener(Listener l) {
        listener = l;
    }

    /**
     * Liga as leituras (idempotente). Devolve {@link #availability()}: 0 ligado, 1 sem permissão
     * (nada é ligado), 2 localização desligada (fica ligado, esperando ela voltar), 4 só aproximada.
     */
    int start() {
        if (!hasPermission(ctx)) return 1;
        if (!running && lm != null) {
            boolean any = false;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    lm.requestLocationUpdates(p, 1000L, 0f, updates, Looper.getMainLooper());
                    any = true;
                    // A recent last-known fix gives a position at once, before the first update.
                    Location last = lm.getLastKnownLocation(p);
                    if (last != null && SystemClock.elapsedRealtime() - time(last) < 60_000) accept(last);
                } catch (RuntimeException ignored) {
                    // provedor ausente, ou GPS sem a permissão precisa
                }
            }
            running = any;
        }
        return availability();
    }

    void stop() {
        if (!running) return;
        running = false;
        try {
            lm.removeUpdates(updates);
        } catch (RuntimeException ignored) { }
    }

    boolean isRunning() {
        return running;
    }

    /** Aceita a leitura. A da rede só substitui o GPS se ele parou (10 s) ou se é melhor. */
    private boolean accept(Location l) {
        if (l == null) return false;
        Fix cur = fix;
        boolean gps = LocationManager.GPS_PROVIDER.equals(l.getProvider());
        long at = time(l);
        double acc = l.hasAccuracy() ? l.getAccuracy() : 99;
        if (!gps && cur != null && cur.gps && at - cur.at < 10_000 && acc >= cur.acc) return false;
        fix = new Fix(l.getLatitude(), l.getLongitude(), acc, at, gps);
        return true;
    }

    /** Momento da leitura em elapsedRealtime; sem ele, pela hora do relógio. */
    private static long time(Location l) {
        long now = SystemClock.elapsedRealtime();
        long t = Build.VERSION.SDK_INT >= 17 ? l.getElapsedRealtimeNanos() / 1_000_000L : 0;
        if (t <= 0 || t > now) t = now - Math.max(0, System.currentTimeMillis() - l.getTime());
        return t;
    }

    boolean hasFix() {
        return fix != null;
    }

    double lat() {
        Fix f = fix;
        return f == null ? Double.NaN : f.lat;
    }

    double lon() {
        Fix f = fix;
        return f == null ? Double.NaN : f.lon;
    }

    /** Precisão da última leitura, em metros; NaN sem leitura. */
    double accuracy() {
        Fix f = fix;
        return f == null ? Double.NaN : f.acc;
    }

    /** Idade da última leitura (ms); Long.MAX_VALUE sem leitura. */
    long ageMs() {
        Fix f = fix;
        return f == null ? Long.MAX_VALUE : Math.max(0, SystemClock.elapsedRealtime() - f.at);
    }

    String statusText() {
        int av = availability();
        if (av == 1) return "GPS sem permissão";
        if (av == 2) return "Localização desligada";
        if (!running) return "GPS desligado";
        Fix f = fix;
        if (f == null) return "Procurando GPS…";
        long age = ageMs();
        if (age > 20_000) return "GPS sem sinal há " + (age / 1000) + " s";
        return "GPS ±" + Math.round(f.acc) + " m" + (av == 4 ? " (aproximada)" : "");
    }

    /** 0 boa (até 10 m), 1 média (até 25 m), 2 fraca, antiga ou sem leitura. */
    int quality() {
        Fix f = fix;
        if (f == null || ageMs() > 20_000) return 2;
        return f.acc <= 10 ? 0 : f.acc <= 25 ? 1 : 2;
    }

    /** 0 ok, 1 sem permissão, 2 localização desligada, 4 só a localização aproximada. */
    int availability() {
        if (!hasPermission(ctx)) return 1;
        if (!locationOn()) return 2;
        return hasFinePermission(ctx) ? 0 : 4;
    }

    private boolean locationOn() {
        if (lm == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Permissão de localização, precisa ou aproximada. */
    static boolean hasPermission(Context c) {
        return granted(c, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(c, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static boolean hasFinePermission(Context c) {
        return granted(c, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean granted(Context c, String permission) {
        // checkPermission with pid/uid works on every API level, before and after runtime
        // permissions.
        return c.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
