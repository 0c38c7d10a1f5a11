/*
 * Tests the plugin's download and install calls against local HTTPS and HTTP servers, started once
 * per JVM and shared by every test. startServer makes two RSA keypairs with keytool, installs a
 * TLS context built from the app key as the default socket factory, and sends every path to one
 * handler whose answer depends on the path and on the static served bytes, which tests replace.
 * Download URLs name updates.example on the HTTPS server's port. For install tests, downloadApk
 * builds, signs and downloads a real APK, and installed sets the installed package's signature and
 * version; a shadow lets the signature verifier read the file.
 */
package com.belmevo.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.android.apksig.ApkSigner;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Jobs 2 and 3: download from an HTTPS server for updates.example on this machine, then install. */
@Config(shadows = UpdateTest.ShadowMemoryMappedFileDataSource.class)
public class UpdateTest extends BridgeTest {
    /**
     * Store password for both keystores keytool writes, and also the key password.
     */
    private static final char[] PASSWORD = "password".toCharArray();
    /**
     * Framework resources that aapt links the test APKs against; the file must exist on the host.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Counts every request either server handles, so a test can show that a call reached no
     * server.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    /**
     * Static so the keys and servers outlive each test instance; startServer fills them once.
     */
    private static Path keys;
    private static HttpsServer server;
    private static HttpServer plainServer;
    /**
     * Body for paths that neither redirect nor 404; volatile because server threads read what test
     * threads write. A value a test sets stays for later tests, so a test that needs particular
     * bytes sets them first.
     */
    private static volatile byte[] served = "update".getBytes();

    @Before
    public void startServer() throws Exception {
        // Only the first test in the JVM starts the servers; later tests reuse them and their
        // ports.
        if (server != null) return;
        keys = Files.createTempDirectory("keys");
        // Both certificates name updates.example and also list evil.example, and are valid for two
        // days; the "other" key only ever signs APKs.
        for (String name : new String[] {"app", "other"}) {
            run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys + "/" + name,
                "-storepass", "password", "-alias", "key", "-keyalg", "RSA", "-dname", "CN=updates.example",
                "-ext", "san=dns:updates.example,dns:evil.example", "-validity", "2");
        }
        // The app key both serves TLS and is the only trusted certificate, so clients accept the
        // self-signed server certificate for either name.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore("app"), PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(keyStore("app"));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // A JVM-wide default, so HttpsURLConnections opened afterwards trust the test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // "/rN" redirects N times, relative each time; "/away" redirects to evil.example; "/missing" is a 404;
        // anything else serves the update.
        HttpHandler handler = exchange -> {
            requests.incrementAndGet();
            String name = exchange.getRequestURI().getPath().substring(1);
            // Only the one digit after "r" is read: "/r3" gives 3 hops, answered with the relative
            // location "r2", then "r1", then "r0", which serves the update, so three redirects in
            // all.
            int hops = name.startsWith("r") ? name.charAt(1) - '0' : 0;
            String location = hops > 0 ? "r" + (hops - 1)
                : name.equals("away") ? "https://evil.example:" + exchange.getLocalAddress().getPort() + "/app.apk" : null;
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (name.equals("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The declared length is the exact array size.
                exchange.sendResponseHeaders(200, served.length);
                exchange.getResponseBody().write(served);
            }
            exchange.close();
        };
        // Port 0 lets the system pick a free port; both servers listen on loopback only.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        plainServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plainServer.createContext("/", handler);
        plainServer.start();
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows the tool's output; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static KeyStore keyStore(String name) throws Exception {
        // keytool writes PKCS12 stores by default, so they load with this type.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys + "/" + name)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static X509Certificate certificate(String keyName) throws Exception {
        return (X509Certificate) keyStore(keyName).getCertificate("key");
    }

    private JSONObject download(String path, String options) throws Exception {
        // options are appended after the url member, so they must be empty or begin with a comma.
        return call("download", "{\"url\":\"https://updates.example:" + server.getAddress().getPort() + path + "\"" + options + "}");
    }

    private static String code(JSONObject reply) throws Exception {
        // The error code the plugin rejected the call with.
        return reply.getJSONObject("error").getString("code");
    }

    private File apkFile() {
        // Where the tests expect a download to land, under the cache directory.
        return new File(activity.getCacheDir(), "update/app.apk");
    }

    @Test
    public void downloadsTheUpdateWithProgressAndChecks() throws Exception {
        // 100000 zero bytes; its size is also passed as sizeBytes.
        served = new byte[100000];
        // The listener call stays open, so it is only sent; its events are collected into replies
        // while the download reply is awaited.
        String listener = send("addListener", "{\"eventName\":\"downloadProgress\"}");
        // Lowercase hex SHA-256 of exactly the bytes the server will send.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(served));
        JSONObject reply = download("/app.apk", ",\"sizeBytes\":100000,\"sha256\":\"" + sha256 + "\"");
        assertEquals(apkFile().getAbsolutePath(), reply.getJSONObject("data").getString("path"));
        assertArrayEquals(served, Files.readAllBytes(apkFile().toPath()));
        JSONObject last = null;
        // Keeps the last event sent to the listener; a finished download ends at percent 100 of
        // total 100000.
        for (JSONObject message : replies) {
            if (message.getString("callbackId").equals(listener)) last = message.getJSONObject("data");
        }
        assertEquals(100000, last.getLong("total"));
        assertEquals(100, last.getInt("percent"));
    }

    @Test
    public void rejectsAMissingUrlPlainHttpAndUntrustedHostsBeforeAnyRequest() throws Exception {
        // Each rejected call must leave the request counter unchanged, so the checks run before
        // any connection; "{}" has no url at all.
        int before = requests.get();
        assertEquals("download", code(call("download", "{}")));
        int plainPort = plainServer.getAddress().getPort();
        assertEquals("download", code(call("download", "{\"url\":\"http://updates.example:" + plainPort + "/app.apk\"}")));
        // The test server answers for evil.example too, with a valid certificate, but the host is not trusted.
        int port = server.getAddress().getPort();
        assertEquals("download", code(call("download", "{\"url\":\"https://evil.example:" + port + "/app.apk\"}")));
        assertEquals(before, requests.get());
    }

    @Test
    public void followsThreeRelativeRedirectsButNotFourAnUntrustedHopOrAnHttpError() throws Exception {
        // "/r3" makes three redirects and succeeds, while "/r4" makes four and fails, so three is
        // the most followed.
        assertTrue(download("/r3", "").getBoolean("success"));
        assertEquals("download", code(download("/r4", "")));
        assertEquals("download", code(download("/away", "")));
        assertEquals("download", code(download("/missing", "")));
        // The "/r3" download wrote the file, yet none remains, so a failed download also removes
        // an earlier one.
        assertFalse(apkFile().exists());
    }

    @Test
    public void rejectsAWrongSizeOrHashAndRemovesTheFile() throws Exception {
        // Six bytes, so sizeBytes 7 mismatches; the second call has the right size but a hash that
        // cannot match.
        served = "update".getBytes();
        assertEquals("checksum", code(download("/app.apk", ",\"sizeBytes\":7")));
        assertFalse(apkFile().exists());
        assertEquals("checksum", code(download("/app.apk", ",\"sizeBytes\":6,\"sha256\":\"00\"")));
        assertFalse(apkFile().exists());
    }

    /** Packs an APK of only a manifest with Debian's aapt, signs it (v2 alone) with the named key, and downloads it. */
    private void downloadApk(String packageName, int versionCode, String keyName) throws Exception {
        Path dir = Files.createTempDirectory("apk");
        // The manifest holds only the package name and versionCode the install checks compare.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\"/>");
        // -I links against the framework resources so the android: attributes resolve.
        run("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-I", FRAMEWORK, "-F", dir + "/unsigned.apk");
        KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keyStore(keyName)
            .getEntry("key", new KeyStore.PasswordProtection(PASSWORD));
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("key", key.getPrivateKey(),
            List.of((X509Certificate) key.getCertificate())).build();
        // Only a v2 signature is written, so the APK carries no JAR signature files.
        new ApkSigner.Builder(List.of(signer)).setInputApk(new File(dir + "/unsigned.apk"))
            .setOutputApk(new File(dir + "/signed.apk")).setMinSdkVersion(24)
            .setV1SigningEnabled(false).setV2SigningEnabled(true).setV4SigningEnabled(false).build().sign();
        // Later downloads of any path that reaches the update serve this APK.
        served = Files.readAllBytes(dir.resolve("signed.apk"));
        // The reply is not checked; each test checks the install call that follows.
        download("/app.apk", "");
    }

    /** The installed app: signed with the "app" key, at the given version. */
    private void installed(long versionCode) throws Exception {
        // Edits the package manager's own record, so lookups of this package see the new signature
        // and version.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.belmevo.viewer");
        info.signatures = new Signature[] {new Signature(certificate("app").getEncoded())};
        info.setLongVersionCode(versionCode);
    }

    @Test
    public void installsAVerifiedDownloadThroughTheSystemInstaller() throws Exception {
        installed(2);
        downloadApk("com.belmevo.viewer", 3, "app");
        // Granted, so install gets past the permission check and starts the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject reply = call("install", "{}");
        assertEquals(apkFile().getAbsolutePath(), reply.getJSONObject("data").getString("path"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file is shared through the app's FileProvider, with update/app.apk in the content
        // URI.
        assertEquals("content://com.belmevo.viewer.fileprovider/update/app.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masked so that only these two flags are compared.
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void rejectsInstallWithNothingDownloaded() throws Exception {
        // Nothing was downloaded in this test, so install fails with code "install".
        assertEquals("install", code(call("install", "{}")));
    }

    @Test
    public void rejectsAnotherSignerAndForgetsTheFile() throws Exception {
        installed(2);
        downloadApk("com.belmevo.viewer", 3, "other");
        // The wrong signer fails with "signature" and the file is deleted, so the second install
        // finds nothing.
        assertEquals("signature", code(call("install", "{}")));
        assertFalse(apkFile().exists());
        assertEquals("install", code(call("install", "{}")));
    }

    @Test
    public void rejectsAnotherPackage() throws Exception {
        installed(2);
        downloadApk("com.belmevo.other", 3, "app");
        // The right key on a different package name is refused under the same code.
        assertEquals("signature", code(call("install", "{}")));
    }

    @Test
    public void equalVersionReachesThePermissionCheckAndALowerOneIsRefused() throws Exception {
        installed(2);
        // An equal version passes the version check; launch cleared the permission, so install
        // fails with "permission" and opens the unknown-sources screen while keeping the file.
        downloadApk("com.belmevo.viewer", 2, "app");
        assertEquals("permission", code(call("install", "{}")));
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // With version 3 installed the same file is a downgrade; it fails with "version" and, as
        // no screen opens, before the permission step.
        installed(3);
        assertEquals("version", code(call("install", "{}")));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    /** Robolectric's host can't map the APK into memory; this hands the verifier the same bytes through a read. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ShadowMemoryMappedFileDataSource {
        /**
         * The shadowed instance, read for its file descriptor and start position.
         */
        @RealObject private Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            // mFilePosition is where this data source begins in the file; offset counts from
            // there.
            long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer bytes = ByteBuffer.allocate(size);
            // Positional reads leave the channel's position alone; the loop stops when the buffer
            // is full or a read returns 0 or -1.
            while (bytes.hasRemaining() && channel.read(bytes, position + bytes.position()) > 0) { }
            // Flipped so the digester reads from the first byte.
            bytes.flip();
            // consume is called by reflection because the digester type is only known here by
            // name.
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
        }
    }
}
