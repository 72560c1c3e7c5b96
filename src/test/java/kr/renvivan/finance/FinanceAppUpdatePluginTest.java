/*
 * Drives FinanceAppUpdatePlugin end to end under Robolectric. Each test posts Capacitor bridge
 * messages straight to MainActivity's "androidBridge" interface and reads the answers from the
 * JavaScript the bridge evaluates in the WebView. startApp starts the HTTPS UpdateServer once for
 * the whole run, puts back the served manifest.json, and builds a focused activity whose installed
 * package carries the signer from signer.der and may request installs. post and reply share the
 * callbacks counter and the replies list, and call joins the two. Each test bends one condition,
 * such as a manifest field, the install permission or window focus, and checks the status or error
 * code the plugin returns.
 */
package kr.renvivan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.UpdateServer;

/** Runs each job as the web code does: MainActivity's bridge, the stand-in update server, Robolectric's Android. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FinanceAppUpdatePluginTest.NoWebViewProvider.class, FinanceAppUpdatePluginTest.IncrementalFiles.class,
    FinanceAppUpdatePluginTest.ArchiveSigningInfo.class})
public class FinanceAppUpdatePluginTest {
    // Folder the update server serves; the tests also read signer.der from it and rewrite its
    // manifest.json.
    private static final Path SERVED = Path.of("target/update-server");
    // Static so the server starts once per JVM; a second start on the same port would fail to
    // bind.
    private static SSLContext server;
    // The manifest text as first read, kept so every test and every writeManifest call starts from
    // it.
    private static String manifest;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PackageManager packages;
    private WebView webView;
    // Every payload the bridge has sent back so far, in arrival order, including listener events;
    // reply searches it by callbackId.
    private final List<JSONObject> replies = new ArrayList<>();
    // Source of unique callback ids; the first post of a test sends "1".
    private int callbacks;

    @Before
    public void startApp() throws Exception {
        // 47443 is the port the app's configured manifest URL points at, so the plugin reaches
        // this server.
        if (server == null) { server = UpdateServer.start(SERVED, 47443); manifest = Files.readString(SERVED.resolve("manifest.json")); }
        // Undoes any writeManifest change left by an earlier test.
        Files.writeString(SERVED.resolve("manifest.json"), manifest);
        // FileProvider keeps the paths of an earlier test's app folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Any HttpsURLConnection that has no factory of its own now trusts the server's
        // self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSocketFactory());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview"; webViewPackage.versionName = "137.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity to resumed; window focus is given here because
        // installWithoutFocusLeavesTheUpdateReady shows that focus decides whether the installer
        // opens.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get(); packages = activity.getPackageManager();
        // Install permission starts granted; tests that need it denied revoke it themselves.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        // The installed app's signer is device state: the release step's test certificate.
        SigningInfo signer = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signer).setSignatures(new Signature[] {new Signature(Files.readAllBytes(SERVED.resolve("signer.der")))});
        // Writes the signer into the installed package's own info, so any signer lookup for
        // kr.renvivan.finance returns the certificate from signer.der; checkReadsTheManifest shows
        // the served manifest's certificateSHA256 matches it.
        shadowOf(packages).getInternalMutablePackageInfo("kr.renvivan.finance").signingInfo = signer;
        webView = activity.getBridge().getWebView();
    }

    // Sends one plugin call and returns its callbackId without waiting; options is pasted in as
    // raw text, so it must be a JSON object literal.
    private String post(String method, String options) {
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
            + "\",\"pluginId\":\"FinanceAppUpdate\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Steps the main looper until the bridge has sent the WebView the reply for callback id. */
    private JSONObject reply(String id) throws Exception {
        // Starting from the last script already seen means only scripts evaluated after this point
        // are parsed.
        long deadline = System.currentTimeMillis() + 30000; String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (System.currentTimeMillis() < deadline) {
            // A reply with "save" true belongs to a call kept open for more callbacks, such as a
            // listener, so it is not taken as the final answer.
            for (JSONObject reply : replies) if (reply.getString("callbackId").equals(id) && !reply.optBoolean("save")) return reply;
            // Nothing is queued yet while background work such as a download runs, so wait briefly
            // instead of spinning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(5); continue; }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Compares by reference to catch a newly evaluated script object, and only fromNative
            // calls carry replies.
            if (script != last && script.startsWith("window.Capacitor.fromNative(")) {
                // Cuts the 28 characters of "window.Capacitor.fromNative(" and the closing ")" to
                // leave the JSON argument.
                replies.add(new JSONObject(script.substring(28, script.length() - 1)));
            }
            last = script;
        }
        throw new AssertionError("no reply to " + id);
    }

    private JSONObject call(String method, String options) throws Exception { return reply(post(method, options)); }

    private static void assertRejects(String code, JSONObject reply) throws Exception {
        // Plugin rejections carry the code in error.message; the whole reply becomes the failure
        // text.
        assertEquals(reply.toString(), code, reply.getJSONObject("error").getString("message"));
    }

    private void assertOpened(String action) {
        // Pops the next started intent; it is null when nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        if (Intent.ACTION_VIEW.equals(action)) {
            // The installer gets the APK as a content URI from the app's FileProvider authority,
            // typed as an Android package.
            assertTrue(intent.getData().toString().startsWith("content://kr.renvivan.finance.fileprovider/"));
            assertEquals("application/vnd.android.package-archive", intent.getType());
        }
    }

    // Each call starts again from the original text, so changes never pile up: null removes the
    // field and any other value replaces it.
    private void writeManifest(String field, Object value) throws Exception {
        JSONObject changed = new JSONObject(manifest);
        if (value == null) changed.remove(field); else changed.put(field, value);
        Files.writeString(SERVED.resolve("manifest.json"), changed.toString());
    }

    @Test
    public void getStatusDescribesTheInstalledApp() throws Exception {
        JSONObject status = call("getStatus", "{}").getJSONObject("data");
        assertEquals("kr.renvivan.finance", status.getString("packageId"));
        assertEquals(1, status.getLong("versionCode"));
        // Reported true because startApp's server URL is https with a host, which
        // UpdatePolicy.manifestUri requires.
        assertTrue(status.getBoolean("configured"));
        assertTrue(status.getBoolean("canInstall"));
        shadowOf(packages).setCanRequestPackageInstalls(false);
        // canInstall follows the package manager's permission answer at the time of each call.
        assertEquals(false, call("getStatus", "{}").getJSONObject("data").getBoolean("canInstall"));
    }

    @Test
    public void checkReadsTheManifest() throws Exception {
        JSONObject result = call("check", "{}").getJSONObject("data");
        assertTrue(result.getBoolean("available"));
        assertEquals(false, result.getBoolean("publisherBehind"));
        assertEquals("2.0", result.getString("versionName"));
        assertEquals(new JSONObject(manifest).getLong("sizeBytes"), result.getLong("sizeBytes"));
        // A well-formed 64-hex value that is not the installed signer's digest.
        writeManifest("certificateSHA256", "00".repeat(32));
        assertRejects("update_signer_mismatch", call("check", "{}"));
        writeManifest("packageId", "kr.renvivan.other");
        assertRejects("update_package_mismatch", call("check", "{}"));
        // With the digest field missing, check answers update_unavailable, not
        // update_manifest_invalid.
        writeManifest("sha256", null);
        assertRejects("update_unavailable", call("check", "{}"));
        // sizeBytes given as a JSON string is refused as update_manifest_invalid.
        writeManifest("sizeBytes", "8");
        assertRejects("update_manifest_invalid", call("check", "{}"));
    }

    @Test
    public void installDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        // Registered without waiting, because a listener's replies carry "save" and reply() would
        // never return them; progress events then arrive under this id.
        String listener = post("addListener", "{\"eventName\":\"downloadProgress\"}");
        assertEquals("installerOpened", call("install", "{}").getJSONObject("data").getString("status"));
        JSONObject last = null;
        // Keeps the newest progress event, which must report 100 once the download is done.
        for (JSONObject reply : replies) if (reply.getString("callbackId").equals(listener)) last = reply;
        assertEquals(100, last.getJSONObject("data").getInt("percent"));
        assertOpened(Intent.ACTION_VIEW);
    }

    @Test
    public void installWaitsForPermissionAndResumeInstallOpensTheInstaller() throws Exception {
        // Resuming before any install has prepared an update is refused.
        assertRejects("update_not_ready", call("resumeInstall", "{}"));
        shadowOf(packages).setCanRequestPackageInstalls(false);
        assertEquals("permissionRequired", call("install", "{}").getJSONObject("data").getString("status"));
        // Without permission, install opens the system screen for allowing installs from this app.
        assertOpened(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals("permissionRequired", call("resumeInstall", "{}").getJSONObject("data").getString("status"));
        // Resuming while still denied reports the same status and starts no new activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(packages).setCanRequestPackageInstalls(true);
        assertEquals("installerOpened", call("resumeInstall", "{}").getJSONObject("data").getString("status"));
        assertOpened(Intent.ACTION_VIEW);
    }

    @Test
    public void installWithoutFocusLeavesTheUpdateReady() throws Exception {
        // Without focus the download finishes but the installer is not opened, leaving the update
        // waiting.
        controller.windowFocusChanged(false);
        assertEquals("readyToInstall", call("install", "{}").getJSONObject("data").getString("status"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installRejectsATamperedDownloadAndDeletesIt() throws Exception {
        // The served APK no longer matches this digest, so verifyPayload rejects it.
        writeManifest("sha256", "ab".repeat(32));
        assertRejects("update_integrity_failed", call("install", "{}"));
        // The download folder must still exist but hold no file; listFiles would give null if the
        // folder were gone.
        File[] left = new File(activity.getCacheDir(), "finance-updates").listFiles();
        assertEquals(0, left.length);
    }

    @Test
    public void cancelStopsARunningInstall() throws Exception {
        // The install is left running so that cancel reaches it mid-download.
        String install = post("install", "{}");
        // cancel resolves at once with success true, then the pending install call is rejected.
        assertEquals(true, call("cancel", "{}").getBoolean("success"));
        assertRejects("update_cancelled", reply(install));
    }

    /** Robolectric has no WebView provider: a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoWebViewProvider {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Both methods do nothing, so a bridge that configures service workers still starts.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) { }
            };
        }
    }

    /** Lets the framework's APK signature verifier read the archive with Os.pread under the JVM. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class IncrementalFiles {
        @Implementation
        protected static boolean isIncrementalFileFd(java.io.FileDescriptor fd) { return true; }
    }

    /** Signers set by a test, else the framework's own answer from a parsed archive. */
    @Implements(SigningInfo.class)
    public static class ArchiveSigningInfo extends ShadowSigningInfo {
        @RealObject private SigningInfo real;

        @Implementation
        @Override protected Signature[] getApkContentsSigners() {
            // Signers set by the test, as startApp does for the installed package.
            Signature[] set = super.getApkContentsSigners();
            // @Direct calls the framework's real method rather than this shadow, so a SigningInfo
            // parsed from a downloaded APK reports that archive's actual signers.
            return set != null ? set : reflector(Framework.class, real).getApkContentsSigners();
        }

        @ForType(SigningInfo.class)
        interface Framework { @Direct Signature[] getApkContentsSigners(); }
    }
}
