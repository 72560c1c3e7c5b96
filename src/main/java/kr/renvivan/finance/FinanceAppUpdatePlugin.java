/*
 * Lets a Capacitor web layer check a hosted JSON manifest for a newer build of this same app,
 * download that APK into the cache, verify it, and hand it to the system package installer. All
 * network and file work runs on one single-thread worker, and the busy flag turns away overlapping
 * check, install and resumeInstall calls with update_busy. A verified download stays in
 * pendingFile and pendingCandidate, which resumeInstall checks again and opens later when the
 * activity had no focus or lacked the unknown-sources permission. cancel and destroy bump
 * generation and drop the live connection, so any download in progress ends as update_cancelled.
 */
package kr.renvivan.finance;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "FinanceAppUpdate")
public class FinanceAppUpdatePlugin extends Plugin {
    /**
     * Claimed with compareAndSet by check, install and resumeInstall, and released in each worker
     * task's finally; getStatus and cancel never take it.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    // Bumped on cancel/destroy so running downloads notice they are stale.
    private final AtomicLong generation = new AtomicLong();
    /**
     * One thread, so queued tasks run strictly one after another, and shutdownNow in
     * handleOnDestroy interrupts the running task.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The last connection opened, for the manifest or the APK, kept so cancel and destroy can
     * disconnect it from another thread.
     */
    private volatile HttpsURLConnection activeConnection;
    /**
     * Set only after verifyArchive passes in install and cleared by cancel; resumeInstall and
     * openInstaller refuse with update_not_ready while either pending field is null.
     */
    private volatile File pendingFile;
    private volatile UpdatePolicy.Candidate pendingCandidate;

    private String manifestUrl() { return getContext().getString(R.string.finance_update_manifest_url); }
    /**
     * API 28 and later report signers through signingInfo, which this flag fills in; older
     * releases fill the signatures array instead.
     */
    private int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }
    private PackageInfo installed() throws Exception {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), signatureFlags());
    }
    private long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }
    private String certificate(PackageInfo info) throws Exception {
        // Exactly one signer is required, so a missing array or several signers fails with
        // update_signer_mismatch rather than picking one.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signatures == null || signatures.length != 1) throw new IllegalArgumentException("update_signer_mismatch");
        // The result is the lowercase hex SHA-256 of the signer certificate, 64 characters long,
        // the form compared with the manifest's certificateSHA256.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        StringBuilder output = new StringBuilder();
        for (byte value : digest) output.append(String.format("%02x", value & 0xff));
        return output.toString();
    }
    private HttpsURLConnection connection(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK test below as
        // update_download_unavailable.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        // The read timeout bounds each single blocking read; callers add their own overall
        // deadlines on top of it.
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json,application/vnd.android.package-archive");
        connection.setRequestProperty("User-Agent", "RENVIVAN-Finance-Updater/1");
        activeConnection = connection;
        // getResponseCode sends the request, so the connection is already stored in
        // activeConnection and a cancel can abort it mid-handshake.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IllegalStateException("update_download_unavailable");
        }
        return connection;
    }
    private UpdatePolicy.Candidate latest() throws Exception {
        String url = manifestUrl();
        if (url.isEmpty()) throw new IllegalArgumentException("update_not_configured");
        // Runs before any network access, so an exception it throws stops the check before
        // connecting.
        UpdatePolicy.manifestUri(url);
        HttpsURLConnection connection = connection(url);
        try {
            // A declared length over 64 KiB is rejected up front; an unknown length comes back as
            // -1 and passes here, leaving the read loop to enforce the same cap.
            if (connection.getContentLengthLong() > 64 * 1024 || connection.getContentType() == null
                || !connection.getContentType().toLowerCase().contains("application/json")) {
                throw new IllegalArgumentException("update_manifest_invalid");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A 20 second budget for the whole body, checked between reads, so a slow server
            // sending tiny chunks cannot keep the worker busy indefinitely.
            long deadline = SystemClock.elapsedRealtime() + 20000;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (SystemClock.elapsedRealtime() > deadline) throw new IllegalStateException("update_timeout");
                    if (output.size() + read > 64 * 1024) throw new IllegalArgumentException("update_manifest_invalid");
                    output.write(buffer, 0, read);
                }
            }
            JSONObject object = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            // A missing or mistyped string field makes getString throw JSONException, whose text
            // reject turns into update_unavailable.
            return new UpdatePolicy.Candidate(url, object.getString("fileName"), object.getString("packageId"),
                object.getString("versionName"), exactLong(object, "versionCode"), exactLong(object, "sizeBytes"),
                object.getString("sha256"), object.getString("certificateSHA256"));
        } finally { connection.disconnect(); }
    }
    private long exactLong(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        // Accepts only finite JSON numbers with no fractional part: 42 and 42.0 give 42, while
        // 42.5 or the string "42" fail as update_manifest_invalid.
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
            || ((Number) value).doubleValue() != ((Number) value).longValue()) {
            throw new IllegalArgumentException("update_manifest_invalid");
        }
        return ((Number) value).longValue();
    }
    private boolean installAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || getContext().getPackageManager().canRequestPackageInstalls();
    }
    /**
     * Only messages shaped like "update_some_code" reach the caller. Anything else, including a
     * null message (as from a failed mkdirs in install) or parser text, becomes "update_unavailable".
     */
    private void reject(PluginCall call, Exception error) {
        String code = error.getMessage();
        // String.matches needs the whole message to fit, so "update_timeout" passes unchanged
        // while "update_x1" or "Bad update_x" become update_unavailable.
        call.reject(code == null || !code.matches("update_[a-z_]+") ? "update_unavailable" : code);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            PackageInfo info = installed(); JSObject result = new JSObject();
            result.put("packageId", info.packageName); result.put("versionCode", code(info));
            result.put("versionName", info.versionName); result.put("configured", !manifestUrl().isEmpty());
            result.put("canInstall", installAllowed()); call.resolve(result);
        } catch (Exception error) { reject(call, error); }
    }

    @PluginMethod
    public void check(PluginCall call) {
        if (!busy.compareAndSet(false, true)) { call.reject("update_busy"); return; }
        worker.execute(() -> {
            try {
                PackageInfo info = installed(); UpdatePolicy.Candidate candidate = latest();
                if (!candidate.packageId.equals(info.packageName)) throw new IllegalArgumentException("update_package_mismatch");
                // The signer identity is checked only when the manifest offers a higher
                // versionCode; an equal or older entry still resolves, just with available false.
                if (candidate.versionCode > code(info)) candidate.verifyIdentity(info.packageName, certificate(info));
                JSObject result = new JSObject(); result.put("available", candidate.versionCode > code(info));
                // True when the manifest lists an older versionCode than the one installed, e.g.
                // manifest 41 against installed 42.
                result.put("publisherBehind", candidate.versionCode < code(info));
                result.put("versionName", candidate.versionName); result.put("sizeBytes", candidate.sizeBytes);
                call.resolve(result);
            } catch (Exception error) { reject(call, error); }
            finally { busy.set(false); }
        });
    }

    /**
     * Hashes the downloaded file, then checks size and digest, the installed app's identity and
     * the archive's own package data against the manifest entry before the file can reach the
     * installer.
     */
    private void verifyArchive(File file, UpdatePolicy.Candidate candidate) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The 64 MiB cap is enforced while reading, so an oversized file stops hashing as
                // soon as it crosses the limit.
                total += read; if (total > 64L * 1024 * 1024) throw new IllegalArgumentException("update_integrity_failed");
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder output = new StringBuilder();
        for (byte value : digest.digest()) output.append(String.format("%02x", value & 0xff));
        candidate.verifyPayload(total, output.toString());
        // The installed package is read again here rather than reused, so the signer and version
        // comparison reflect the app as it is at verification time.
        PackageInfo installed = installed(); candidate.verifyIdentity(installed.packageName, certificate(installed));
        PackageInfo archive = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
        if (archive == null || !candidate.packageId.equals(archive.packageName)
            || code(archive) != candidate.versionCode || !candidate.versionName.equals(archive.versionName)
            || !candidate.certificateSHA256.equals(certificate(archive)) || candidate.versionCode <= code(installed)) {
            throw new IllegalArgumentException("update_integrity_failed");
        }
    }

    @PluginMethod
    public void install(PluginCall call) {
        if (!busy.compareAndSet(false, true)) { call.reject("update_busy"); return; }
        // Captured before queueing, so a cancel that arrives while this task waits behind another
        // one still marks it as stale.
        long startGeneration = generation.get();
        worker.execute(() -> {
            File file = null;
            try {
                UpdatePolicy.Candidate candidate = latest(); PackageInfo info = installed();
                candidate.verifyIdentity(info.packageName, certificate(info));
                if (candidate.versionCode <= code(info)) throw new IllegalArgumentException("update_not_newer");
                File directory = new File(getContext().getCacheDir(), "finance-updates");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
                File[] existing = directory.listFiles();
                // Removes only files named like the random UUID names below that are over a day
                // old, e.g. one modified 25 hours ago; other files in the directory are left
                // alone.
                if (existing != null) for (File old : existing) if (old.isFile() && old.getName().matches("[a-f0-9-]+\\.apk")
                    && System.currentTimeMillis() - old.lastModified() > 24L * 60 * 60 * 1000) old.delete();
                file = new File(directory, UUID.randomUUID() + ".apk");
                HttpsURLConnection download = connection(candidate.downloadUri.toString());
                try {
                    long declared = download.getContentLengthLong();
                    // An unknown length (-1) is allowed, but a known length must equal the
                    // manifest's sizeBytes, e.g. 5,000,000 declared against 5,000,001 fails.
                    if (declared > 64L * 1024 * 1024 || declared >= 0 && declared != candidate.sizeBytes) {
                        throw new IllegalArgumentException("update_integrity_failed");
                    }
                    try (InputStream source = download.getInputStream(); FileOutputStream target = new FileOutputStream(file)) {
                        byte[] buffer = new byte[65536]; long written = 0; long deadline = SystemClock.elapsedRealtime() + 180000;
                        int read; int lastPercent = -1;
                        while ((read = source.read(buffer)) != -1) {
                            if (SystemClock.elapsedRealtime() > deadline) throw new IllegalStateException("update_timeout");
                            if (startGeneration != generation.get()) throw new IllegalArgumentException("update_cancelled");
                            // Checked before writing, so no more than sizeBytes bytes ever reach
                            // the file, and the percent below stays between 0 and 100.
                            written += read; if (written > candidate.sizeBytes) throw new IllegalArgumentException("update_integrity_failed");
                            target.write(buffer, 0, read);
                            // Integer division: 65,536 bytes written of 2,000,000 gives 3, and an
                            // event is sent only when this whole number changes, so at most 101
                            // progress events.
                            int percent = (int) (written * 100 / candidate.sizeBytes);
                            if (percent != lastPercent) { JSObject progress = new JSObject(); progress.put("percent", percent); notifyListeners("downloadProgress", progress); lastPercent = percent; }
                        }
                    }
                } finally { download.disconnect(); }
                // A cancel that lands after the last read is caught here, before the file is
                // verified and published as pending.
                if (startGeneration != generation.get()) throw new IllegalArgumentException("update_cancelled");
                verifyArchive(file, candidate); pendingFile = file; pendingCandidate = candidate;
                getActivity().runOnUiThread(() -> {
                    try {
                        if (startGeneration != generation.get()) throw new IllegalArgumentException("update_cancelled");
                        // Without window focus the installer is not launched; the pending file is
                        // kept and the caller can finish later through resumeInstall.
                        if (!getActivity().hasWindowFocus()) {
                            JSObject result = new JSObject(); result.put("status", "readyToInstall"); call.resolve(result); return;
                        }
                        if (!installAllowed()) {
                            // Opens this app's unknown-sources settings page; the verified file
                            // stays pending, so resumeInstall can continue once permission is
                            // granted.
                            getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getContext().getPackageName())));
                            JSObject result = new JSObject(); result.put("status", "permissionRequired"); call.resolve(result); return;
                        }
                        openInstaller(call);
                    } catch (Exception error) { reject(call, error); }
                });
            } catch (Exception error) {
                // Failures before the UI-thread step delete the partial or rejected file, and
                // pendingFile was not yet set, so nothing unverified stays pending.
                if (file != null) file.delete();
                // A cancel's disconnect can also end a pending read with an I/O error.
                reject(call, startGeneration != generation.get() ? new IllegalArgumentException("update_cancelled") : error);
            } finally { busy.set(false); }
        });
    }

    /**
     * Called on the UI thread, since it starts an activity.
     */
    private void openInstaller(PluginCall call) throws Exception {
        if (pendingFile == null || pendingCandidate == null) throw new IllegalArgumentException("update_not_ready");
        // The authority is the package name plus ".fileprovider", so the app's FileProvider must
        // be declared under exactly that authority and cover the cache folder holding the
        // download.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", pendingFile);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(intent);
        JSObject result = new JSObject(); result.put("status", "installerOpened"); call.resolve(result);
    }

    @PluginMethod
    public void resumeInstall(PluginCall call) {
        if (!busy.compareAndSet(false, true)) { call.reject("update_busy"); return; }
        worker.execute(() -> {
            try {
                if (!installAllowed()) {
                    // Opening the settings page is optional and off unless requestPermission is
                    // true; either way the call resolves permissionRequired without touching the
                    // pending file.
                    if (Boolean.TRUE.equals(call.getBoolean("requestPermission", false))) getActivity().runOnUiThread(() -> {
                        try {
                            getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getContext().getPackageName())));
                            JSObject result = new JSObject(); result.put("status", "permissionRequired"); call.resolve(result);
                        } catch (Exception error) { reject(call, error); }
                    });
                    else { JSObject result = new JSObject(); result.put("status", "permissionRequired"); call.resolve(result); }
                    // The finally below still runs after this return and releases busy.
                    return;
                }
                if (pendingFile == null || pendingCandidate == null) throw new IllegalArgumentException("update_not_ready");
                // Verified again because the file may have sat in the cache since install; a
                // changed file or a newer installed build now fails as update_integrity_failed.
                verifyArchive(pendingFile, pendingCandidate);
                getActivity().runOnUiThread(() -> {
                    try { openInstaller(call); } catch (Exception error) { reject(call, error); }
                });
            } catch (Exception error) { reject(call, error); }
            finally { busy.set(false); }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Clears the pending state and bumps generation without taking busy, so it answers at once
        // while a running install notices the change and rejects with update_cancelled.
        generation.incrementAndGet(); pendingCandidate = null; pendingFile = null;
        // Disconnecting breaks a blocked read; the install catch then reports update_cancelled
        // instead of the I/O error this causes.
        HttpsURLConnection connection = activeConnection; if (connection != null) connection.disconnect();
        call.resolve();
    }
    /**
     * Same stale marking as cancel, plus shutdownNow interrupting the worker, so a running task
     * ends early.
     */
    @Override protected void handleOnDestroy() { generation.incrementAndGet(); worker.shutdownNow();
        HttpsURLConnection connection = activeConnection; if (connection != null) connection.disconnect(); }
}
