/*
 * Exposes a Capacitor plugin that downloads an Android update package over HTTPS from a fixed host
 * list, checks it, and hands it to the system installer. A download call starts a thread that
 * follows redirects by hand, re-checking each hop's host, while streaming the body to a cache
 * file, hashing it and emitting progress events. When the optional size and SHA-256 checks pass,
 * the file is recorded in pendingApk, which a later install call reads. Install refuses packages
 * whose package name or signer differs from the running app, or whose version code is lower, then
 * launches the installer through a FileProvider URI.
 */
package com.belmevo.viewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
    private static final String UPDATE_DIR_NAME = "update";
    private static final String APK_FILE_NAME = "app.apk";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Hosts are compared by exact string equality with URL.getHost(), so subdomains of a listed
     * host are not accepted.
     */
    private static final String[] TRUSTED_UPDATE_HOSTS = {
        "gitee.com",
        "raw.giteeusercontent.com",
        "updates.example"
    };
    private static final String HEX_CHARS = "0123456789abcdef";
    private static final int TIMEOUT_MS = 15000;
    private static final int BUFFER_SIZE = 8192;
    /**
     * Number of redirect hops followed, so one download makes at most four requests.
     */
    private static final int MAX_REDIRECTS = 3;

    /**
     * Set by the download thread only after every check passes and read by install on another
     * thread, hence volatile; install clears it whenever it rejects and deletes the file.
     */
    private volatile File pendingApk;

    /**
     * Below Android 8.0 there is no per-app install permission to query, so installs are reported
     * as allowed.
     */
    private boolean canInstall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getContext().getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private int signatureFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
        }
        return PackageManager.GET_SIGNATURES;
    }

    /**
     * Returns the encoded signer certificates of the package, preferring the
     * signing info on API 28+, or null if none are available.
     */
    private byte[][] certificateBytes(PackageInfo info, int flag) {
        // Current signers come first, the rotation history is the fallback, and the legacy field
        // is read only when neither yields certificates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            Signature[] certs = info.signingInfo.getApkContentsSigners();
            if (certs == null || certs.length == 0) {
                certs = info.signingInfo.getSigningCertificateHistory();
            }
            if (certs != null && certs.length > 0) {
                byte[][] out = new byte[certs.length][];
                for (int i = 0; i < certs.length; i++) {
                    out[i] = certs[i].toByteArray();
                }
                return out;
            }
        }
        @SuppressWarnings("deprecation")
        Signature[] certs = info.signatures;
        if (certs == null || certs.length == 0) return null;
        byte[][] out = new byte[certs.length][];
        for (int i = 0; i < certs.length; i++) {
            out[i] = certs[i].toByteArray();
        }
        return out;
    }

    /**
     * The archive must declare this app's own package name and share at least one encoded signer
     * certificate with the installed app; one matching pair is enough, and an unreadable archive
     * or failed lookup counts as a mismatch.
     */
    private boolean isSignatureMatch(File apk) {
        int flag = signatureFlag();
        PackageInfo archive = getContext().getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flag);
        if (archive == null) return false;
        if (!getContext().getPackageName().equals(archive.packageName)) return false;

        final PackageInfo installed;
        try {
            installed = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), flag);
        } catch (Exception e) {
            return false;
        }

        byte[][] archiveCertificates = certificateBytes(archive, flag);
        byte[][] installedCertificates = certificateBytes(installed, flag);
        if (archiveCertificates == null || installedCertificates == null) return false;
        for (byte[] archiveCertificate : archiveCertificates) {
            for (byte[] installedCertificate : installedCertificates) {
                if (MessageDigest.isEqual(archiveCertificate, installedCertificate)) return true;
            }
        }
        return false;
    }

    private File updateDir() {
        File dir = new File(getContext().getCacheDir(), UPDATE_DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private void deleteQuietly(File file) {
        if (file != null && file.exists()) file.delete();
    }

    @PluginMethod
    public void download(PluginCall call) {
        String urlStr = call.getString("url");
        if (urlStr == null || urlStr.isEmpty()) {
            call.reject("缺少安装包下载地址", "download");
            return;
        }
        // A JSON number arrives as an Integer when it fits, which getLong would not return.
        Long expectedSize = call.getData().isNull("sizeBytes") ? null : call.getData().optLong("sizeBytes");
        String expectedSha256 = call.getString("sha256");
        // Runs on a background thread, so the call is resolved or rejected from that thread. Downloads
        // run one at a time; each writes the same file and replaces the previous one.
        new Thread(() -> runDownload(call, urlStr, expectedSize, expectedSha256)).start();
    }

    /**
     * An unparsable archive or a failed lookup of the installed package counts as a downgrade.
     * Equal codes pass: archive 12 against installed 12 gives 12 < 12, false, so reinstalling the
     * same version is allowed.
     */
    private boolean isVersionDowngrade(File apk) {
        int flag = signatureFlag();
        PackageInfo archive = getContext().getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flag);
        if (archive == null) return true;

        final PackageInfo installed;
        try {
            installed = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), flag);
        } catch (Exception e) {
            return true;
        }

        long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode()
            : archive.versionCode;
        long installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? installed.getLongVersionCode()
            : installed.versionCode;
        return archiveCode < installedCode;
    }

    private synchronized void runDownload(PluginCall call, String urlStr, Long expectedSize, String expectedSha256) {
        // Every download reuses one fixed path, so a new download overwrites the file an earlier
        // one left for install.
        File target = new File(updateDir(), APK_FILE_NAME);
        HttpURLConnection conn = null;
        try {
            conn = openTrustedConnection(urlStr);

            // getContentLength gives -1 when the server sends no length, which notifyProgress
            // reports as zero total and zero percent.
            long total = conn.getContentLength();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            InputStream input = conn.getInputStream();
            FileOutputStream output = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long loaded = 0;
                int read;
                // The file is written and hashed in the same pass, so the SHA-256 check needs no
                // second read of the file.
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    loaded += read;
                    notifyProgress(loaded, total);
                }
            } finally {
                output.flush();
                output.close();
                input.close();
            }

            // Size is checked on the written file before the hash; either failure deletes the file
            // and rejects with the checksum code, leaving pendingApk as it was.
            if (expectedSize != null && target.length() != expectedSize) {
                deleteQuietly(target);
                call.reject("安装包大小校验不通过", "checksum");
                return;
            }
            if (expectedSha256 != null && !sha256Hex(digest).equalsIgnoreCase(expectedSha256)) {
                deleteQuietly(target);
                call.reject("安装包 SHA-256 校验不通过", "checksum");
                return;
            }

            // Reached only after both checks; a null size or hash skips that check.
            pendingApk = target;
            JSObject result = new JSObject();
            result.put("path", target.getAbsolutePath());
            call.resolve(result);
        } catch (Exception e) {
            // Any I/O, HTTP or redirect failure removes the partly written file before rejecting.
            deleteQuietly(target);
            call.reject("下载失败：" + e.getMessage(), "download");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void notifyProgress(long loaded, long total) {
        JSObject event = new JSObject();
        event.put("loaded", loaded);
        event.put("total", total > 0 ? total : 0);
        // Percent is rounded down and capped: 4096 of 8192 bytes gives 50, and a body longer than
        // its declared length stays at 100.
        event.put("percent", total > 0 ? (int) Math.min(100, loaded * 100 / total) : 0);
        notifyListeners("downloadProgress", event);
    }

    @PluginMethod
    public void install(PluginCall call) {
        // Read once into a local so the checks and the installer use the same file even if a
        // download replaces the field meanwhile.
        File apk = this.pendingApk;
        if (apk == null || !apk.exists()) {
            call.reject("没有已下载的安装包", "install");
            return;
        }
        if (!isSignatureMatch(apk)) {
            deleteQuietly(apk);
            pendingApk = null;
            call.reject("安装包签名与当前应用不一致，已拒绝安装", "signature");
            return;
        }
        if (isVersionDowngrade(apk)) {
            deleteQuietly(apk);
            pendingApk = null;
            call.reject("安装包版本低于当前应用，已拒绝降级安装", "version");
            return;
        }
        // The installer starts on the UI thread when an activity is attached, otherwise on the
        // calling thread.
        Runnable action = () -> startInstaller(call, apk);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        } else {
            action.run();
        }
    }

    /**
     * Automatic redirects are off, so the https and host check runs on every hop, not just the
     * first URL; a relative Location is resolved against the current URL.
     */
    private HttpURLConnection openTrustedConnection(String urlStr) throws Exception {
        String current = urlStr;
        HttpURLConnection conn = null;
        int redirects = 0;
        while (redirects <= MAX_REDIRECTS) {
            // 每次请求前（含重定向后）校验目标域名
            if (!isTrustedUpdateUrl(current)) {
                throw new Exception("更新地址不在可信域名内");
            }
            conn = (HttpURLConnection) new URL(current).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(false);

            int code = conn.getResponseCode();
            // A 3xx without Location fails; otherwise the hop is counted and the loop retries.
            // After a fourth redirect, redirects is 4 and the loop exits with the
            // too-many-redirects error.
            if (code >= 300 && code < 400) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null) throw new Exception("重定向缺少 Location");
                current = new URL(new URL(current), location).toString();
                redirects++;
                continue;
            }
            // Any status outside 2xx and 3xx becomes an exception carrying the code, which
            // runDownload turns into a rejection.
            if (code < 200 || code >= 300) {
                conn.disconnect();
                throw new Exception("HTTP " + code);
            }
            return conn;
        }
        throw new Exception("重定向次数过多");
    }

    private boolean isTrustedUpdateUrl(String urlString) {
        try {
            URL u = new URL(urlString);
            if (!"https".equals(u.getProtocol())) return false;
            String host = u.getHost();
            for (String trusted : TRUSTED_UPDATE_HOSTS) {
                if (trusted.equals(host)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Consumes the digest. Each byte becomes two lowercase hex digits, high nibble first: 0xAB
     * masks to 171, 171 >> 4 is 10 giving a, 171 & 0x0f is 11 giving b.
     */
    private String sha256Hex(MessageDigest digest) {
        byte[] bytes = digest.digest();
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            int unsigned = value & 0xff;
            out.append(HEX_CHARS.charAt(unsigned >> 4));
            out.append(HEX_CHARS.charAt(unsigned & 0x0f));
        }
        return out.toString();
    }

    /**
     * Without permission, the settings screen opens and the call is rejected; install must be
     * called again afterwards. pendingApk is kept on success, so install can be repeated.
     */
    private void startInstaller(PluginCall call, File file) {
        if (!canInstall()) {
            openUnknownSourcesSettings();
            call.reject("未开启「安装未知应用」权限", "permission");
            return;
        }
        // The authority is the package name plus .fileprovider, so a FileProvider with that
        // authority must be declared for this lookup to succeed.
        Uri uri = FileProvider.getUriForFile(getContext(),
            getContext().getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        // The read grant lets the installer open the content URI; NEW_TASK allows starting the
        // activity from a non-activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            result.put("path", file.getAbsolutePath());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("调起安装器失败：" + e.getMessage(), "install");
        }
    }

    @PluginMethod
    public void isInstallAllowed(PluginCall call) {
        JSObject result = new JSObject();
        result.put("allowed", canInstall());
        call.resolve(result);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        openUnknownSourcesSettings();
        call.resolve();
    }

    private void openUnknownSourcesSettings() {
        // The per-app unknown-sources screen exists only from Android 8.0, so older releases do
        // nothing; a failure to open it is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }
}
