/*
 * Checks a remote release descriptor for a newer build of this app, downloads the APK into the
 * cache, verifies it and hands it to the Android package installer. check runs on a single
 * background thread, and the main-thread Handler reschedules it while the activity is in the
 * foreground. The busy flag is shared by check and download so that only one network job runs at a
 * time. The activity must call resume, pause and destroy from its lifecycle; resume starts the
 * polling.
 */
package com.obmevia.sistemas;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppUpdates {
    static final String ORIGIN = "https://releases.example/";
    static final String APK = "Release-Android.apk";

    private final MainActivity activity;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main-thread handler; each automatic retry is a non-manual check.
     */
    private final Runnable retry = () -> check(false);

    /**
     * Set while a check or download job is queued or running on the executor.
     */
    private volatile boolean busy = false;
    private volatile boolean closed = false;
    /**
     * Updated only after metadata is fetched successfully, so failed checks do not trigger the
     * one-minute throttle.
     */
    private long lastCheck = 0;
    /**
     * True while the offer dialog is showing, so a second dialog is never stacked on it.
     */
    private boolean prompted = false;
    private volatile boolean foreground = false;
    private volatile boolean manualPending = false;
    /**
     * Last versionCode offered in a dialog, so automatic checks do not re-offer a version the user
     * postponed.
     */
    private long offeredVersion = 0;
    private int failures = 0;

    AppUpdates(MainActivity activity) { this.activity = activity; }

    /**
     * Posts to the main thread and drops the action if destroy has run or the activity is
     * finishing or destroyed, so late background results never touch a dead activity.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    private File directory() {
        File out = new File(activity.getCacheDir(), "updates");
        out.mkdirs();
        return out;
    }

    /**
     * The long version code is available from API 28; older releases only have the int field.
     */
    private long version(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    private int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    private PackageInfo installed() throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags());
    }

    /**
     * Returns a connection that has already answered 200; any other status disconnects and throws.
     */
    private HttpURLConnection open(String path) throws Exception {
        URL url = new URL(ORIGIN + path);
        // Only the fixed update origin over HTTPS is accepted
        if (!url.getProtocol().equals("https") || !url.getHost().equals("releases.example")) {
            throw new IOException("Destino no válido");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx answer fails the 200 check instead of leading
        // elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { connection.disconnect(); throw new IOException("No se pudo conectar"); }
        return connection;
    }

    private JSONObject metadata() throws Exception {
        // The timestamp query parameter plus no-cache keeps intermediaries from serving a stale
        // descriptor.
        HttpURLConnection connection = open("release.json?check=" + System.currentTimeMillis());
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            // The size check runs after each write, so the read aborts as soon as more than 16384
            // bytes have accumulated.
            while ((read = input.read(buffer)) != -1) { out.write(buffer, 0, read); if (out.size() > 16 * 1024) throw new IOException("Respuesta demasiado grande"); }
            JSONObject data = new JSONObject(out.toString("UTF-8"));
            // Rejects descriptors for another package, a different APK URL, a hash that is not 64
            // lowercase hex digits, a size outside 1 byte to 25 MiB, or a versionCode below 1.
            if (!data.getString("packageId").equals(activity.getPackageName()) || !data.getString("url").equals(ORIGIN + APK) || !data.getString("sha256").matches("[a-f0-9]{64}") || data.getLong("bytes") < 1 || data.getLong("bytes") > 25 * 1024 * 1024 || data.getLong("versionCode") < 1) throw new IOException("Actualización no válida");
            return data;
        } finally { connection.disconnect(); }
    }

    private String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
        // Masking with 255 turns the signed byte into 0..255, so byte -1 becomes "ff" rather than
        // a negative value.
        StringBuilder builder = new StringBuilder(); for (byte value : digest.digest()) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }

    private Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return new Signature[0];
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Checks are ordered from cheapest to strictest: exact length and SHA-256 against the
     * descriptor, then the archive's package name and versionCode, then the signing certificate.
     */
    private void verify(File file, JSONObject data) throws Exception {
        PackageInfo current = installed();
        if (file.length() != data.getLong("bytes") || !sha(file).equals(data.getString("sha256"))) throw new IOException("La descarga no está completa");
        PackageInfo next = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags());
        // The archive must report exactly the advertised versionCode and be strictly newer than
        // the installed one, so reinstalling the same version or downgrading is refused.
        if (next == null || !activity.getPackageName().equals(next.packageName) || version(next) != data.getLong("versionCode") || version(next) <= version(current)) throw new IOException("El archivo no corresponde a esta app");
        Signature[] oldSigners = signers(current), newSigners = signers(next);
        // Both the installed app and the archive must have exactly one signer, and the two signers
        // must be equal; an app with several signers fails here.
        if (oldSigners == null || newSigners == null || oldSigners.length != 1 || newSigners.length != 1 || !oldSigners[0].equals(newSigners[0])) throw new IOException("La firma de la actualización no coincide");
    }

    public void check(boolean manual) {
        if (closed) return;
        // A manual request during a running job sets manualPending, so that job reports its
        // outcome to the user even though it started automatically.
        if (busy) { if (manual) { manualPending = true; ui(() -> activity.message("Estamos comprobando la actualización. Un momento…")); } return; }
        // Automatic checks run at most once a minute; otherwise reschedule
        long elapsed = System.currentTimeMillis() - lastCheck; if (!manual && elapsed < 60 * 1000) { if (foreground) { timer.removeCallbacks(retry); timer.postDelayed(retry, Math.max(1000, 60*1000-elapsed)); } return; }
        timer.removeCallbacks(retry);
        busy = true;
        executor.execute(() -> {
            try {
                JSONObject data = metadata();
                long current = version(installed());
                // notify is decided here, so a manual request arriving after this point is
                // reported by the next check instead.
                lastCheck = System.currentTimeMillis(); failures = 0; boolean notify = manual || manualPending;
                if (data.getLong("minSdk") > Build.VERSION.SDK_INT) { if (notify) ui(() -> activity.message("La nueva versión necesita un Android más reciente.")); return; }
                if (data.getLong("versionCode") <= current) {
                    if (notify) ui(() -> activity.message("Tu APK ya está actualizada: versión " + data.optString("version") + ". Las pantallas del sistema se actualizan por separado."));
                    return;
                }
                long newVersion = data.getLong("versionCode");
                ui(() -> {
                    // Runs on the main thread, where prompted and offeredVersion are read and
                    // written; a manual check can re-offer a postponed version.
                    if (foreground && !prompted && (notify || offeredVersion != newVersion)) {
                        prompted = true;
                        offeredVersion = newVersion;
                        new AlertDialog.Builder(activity).setTitle("Hay una actualización").setMessage("Versión " + data.optString("version") + ". Puedes descargarla e instalarla conservando tus datos.").setPositiveButton("Descargar", (dialog, which) -> { prompted = false; download(data); }).setNegativeButton("Más tarde", (dialog, which) -> prompted = false).setOnCancelListener(dialog -> prompted = false).show();
                    }
                });
            } catch (Exception exception) {
                failures++;
                // Automatic checks stay silent except on exactly the third consecutive failure;
                // later failures are silent again until a success resets the count.
                if (manual || manualPending || failures == 3) ui(() -> activity.message("No se pudo comprobar la actualización. La app volverá a intentarlo. Puedes seguir trabajando."));
            } finally {
                manualPending = false; busy = false;
                // Retry sooner after the first failures, otherwise poll every five minutes
                ui(() -> { if (foreground) { timer.removeCallbacks(retry); timer.postDelayed(retry, failures > 0 && failures < 3 ? 20*1000 : 5*60*1000); } });
            }
        });
    }

    private void download(JSONObject data) {
        // Sharing busy with check keeps a download from overlapping a check on the single executor
        // thread.
        if (closed || busy) return; busy = true; activity.message("Descargando actualización…");
        executor.execute(() -> {
            File partial = new File(directory(), "partial.apk"); HttpURLConnection connection = null;
            try {
                File ready = new File(directory(), "update.apk");
                // Reuse a previously downloaded file if it still verifies
                try { verify(ready, data); ui(() -> install(ready, data)); return; } catch (Exception ignored) {}
                connection = open(APK + "?version=" + data.getLong("versionCode"));
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[65536]; long total = 0; int read;
                    // The byte count is checked before writing, so the partial file never grows
                    // past the advertised size or 25 MiB; closed lets destroy stop the loop
                    // between reads.
                    while ((read = input.read(buffer)) != -1) { if (closed) throw new IOException(); total += read; if (total > data.getLong("bytes") || total > 25 * 1024 * 1024) throw new IOException("Descarga no válida"); output.write(buffer, 0, read); }
                }
                // The file is only promoted to update.apk after it verifies, so update.apk only
                // ever holds a file that passed verify at promotion time.
                verify(partial, data); if (ready.exists() && !ready.delete()) throw new IOException(); if (!partial.renameTo(ready)) throw new IOException();
                ui(() -> install(ready, data));
            } catch (Exception exception) {
                // Any failure, including interruption by destroy, removes the partial file so the
                // next attempt starts clean.
                partial.delete(); ui(() -> activity.message("No se pudo verificar la descarga. Intenta otra vez desde Actualizaciones."));
            } finally { if (connection != null) connection.disconnect(); busy = false; }
        });
    }

    private void install(File file, JSONObject data) {
        new AlertDialog.Builder(activity).setTitle("Actualización verificada").setMessage("Android te pedirá confirmar la instalación. No desinstales tu app actual.").setPositiveButton("Instalar", (dialog, which) -> {
            // From API 26 the user must allow this app to install packages; the flow stops here
            // and has to be restarted from the menu after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity).setMessage("Autoriza a esta app para instalar sus actualizaciones. Después vuelve a Más → Buscar actualización APK.").setPositiveButton("Autorizar en Android", (d, w) -> { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }).setNegativeButton("Ahora no", null).show();
                return;
            }
            try {
                // Verified again at tap time because the cached file may have changed since the
                // download finished.
                verify(file, data);
                // The authority must match the FileProvider that the app registers, or
                // getUriForFile throws and the error message is shown.
                Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                install.setData(contentUri);
                // The ClipData together with the read-grant flag passes permission for the content
                // URI to the installer activity.
                install.setClipData(ClipData.newRawUri("Actualización", contentUri));
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(install);
            } catch (Exception exception) { activity.message("No se pudo abrir la instalación. Vuelve a comprobar la actualización."); }
        }).setNegativeButton("Más tarde", null).show();
    }

    public void resume() { foreground = true; check(false); }
    /**
     * Only cancels pending retries; a job already running on the executor continues, and its
     * results are still delivered through ui().
     */
    public void pause() { foreground = false; timer.removeCallbacks(retry); }
    /**
     * closed makes ui() drop every later action, and shutdownNow interrupts the worker; the
     * instance cannot be reused afterwards.
     */
    public void destroy() { closed = true; foreground = false; timer.removeCallbacksAndMessages(null); executor.shutdownNow(); }
}
