/*
 * builds the apks the tests use, once, in the static initializer, by running the real aapt,
 * keytool and jarsigner. The app under src/test/resources is packaged unsigned, two manifest
 * variants are packaged beside it, a new PKCS12 key signs two copies with different algorithms,
 * and a zip without a manifest and a plain text file are written. The path fields are declared
 * above the static block, so they are already set when build runs. A failing tool stops class
 * loading, so every test that touches this class fails.
 */
package com.galnovio.tool.nolib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * the apks of the tests, built once with aapt, keytool and jarsigner under target/test-apks
 */
final class TestApks {
    
    static final File DIR = new File("target/test-apks");
    
    static final String UNSIGNED = path("unsigned.apk");
    
    static final String SIGNED = path("signed.apk");
    
    /**
     * signed with SHA1withRSA, which the jdk treats as unsigned
     */
    static final String SHA1_SIGNED = path("sha1.apk");
    
    /**
     * android:versionCode is @integer/code, on which aapt d badging stops
     */
    static final String INTEGER_CODE = path("integer-code.apk");
    
    /**
     * has no android:versionName, so badging gives no package line and digestApk takes the full digest too
     */
    static final String NO_VERSION_NAME = path("no-version-name.apk");
    
    static final String NO_MANIFEST = path("no-manifest.zip");
    
    static final String NOT_APK = path("not-apk.txt");
    
    static {
        try {
            build();
        }
        catch (Exception e) {
            // a static block cannot throw checked exceptions; once this error escapes, the class
            // cannot load and later uses throw NoClassDefFoundError
            throw new ExceptionInInitializerError(e);
        }
    }
    
    private TestApks() {
    }
    
    /**
     * the certificate that signs SIGNED and SHA1_SIGNED
     */
    static Certificate certificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        
        try (InputStream in = new FileInputStream(path("keys.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        
        // the keystore and alias that build wrote, so this is the signer of SIGNED and SHA1_SIGNED
        return keyStore.getCertificate(ALIAS);
    }
    
    private static void build() throws Exception {
        Files.createDirectories(DIR.toPath());
        File app = new File("src/test/resources/app");
        aaptPackage(new File(app, "AndroidManifest.xml"), app, UNSIGNED);
        
        // each variant changes one attribute: versionCode becomes a resource reference, and
        // versionName is removed by replacing it with nothing
        variant(app, "android:versionCode=\"17\"", "android:versionCode=\"@integer/code\"", INTEGER_CODE);
        variant(app, "android:versionName=\"1.2\"", "", NO_VERSION_NAME);
        
        // the old keystore is removed first, since keytool -genkeypair refuses an alias that
        // already exists
        new File(path("keys.p12")).delete();
        run("keytool", "-genkeypair", "-keystore", path("keys.p12"), "-storetype", "PKCS12", "-storepass", PASSWORD,
            "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=nolib", "-validity", "3650");
        // both signed apks start as copies of UNSIGNED and differ only in their algorithms
        sign(SIGNED, "SHA256withRSA", "SHA-256");
        sign(SHA1_SIGNED, "SHA1withRSA", "SHA1");
        
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(NO_MANIFEST))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("no manifest".getBytes(StandardCharsets.UTF_8));
        }
        Files.writeString(new File(NOT_APK).toPath(), "not an apk", StandardCharsets.UTF_8);
    }
    
    private static void aaptPackage(File manifest, File app, String apk) throws Exception {
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-S", new File(app, "res").getPath(), "-I",
            FRAMEWORK_RES, "-F", apk);
    }
    
    /**
     * the app with one change to its manifest
     */
    private static void variant(File app, String from, String to, String apk) throws Exception {
        // each variant gets its own apk.d directory, so the edited manifests do not overwrite each
        // other, while resources still come from the shared app
        File manifest = new File(apk + ".d/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        String text = Files.readString(new File(app, "AndroidManifest.xml").toPath(), StandardCharsets.UTF_8);
        // String.replace changes every match, and when from is not found the manifest is written
        // back unchanged
        Files.writeString(manifest.toPath(), text.replace(from, to), StandardCharsets.UTF_8);
        aaptPackage(manifest, app, apk);
    }
    
    private static void sign(String apk, String signatureAlgorithm, String digestAlgorithm) throws Exception {
        // REPLACE_EXISTING lets a rebuild overwrite the copy from an earlier run; jarsigner then
        // signs that copy in place
        Files.copy(new File(UNSIGNED).toPath(), new File(apk).toPath(), StandardCopyOption.REPLACE_EXISTING);
        run("jarsigner", "-sigalg", signatureAlgorithm, "-digestalg", digestAlgorithm, "-keystore", path("keys.p12"),
            "-storepass", PASSWORD, apk, ALIAS);
    }
    
    private static void run(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout and read in full before waitFor, so the tool cannot stall
        // on a full pipe and all of its output goes into the error message
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        
        // any non-zero exit stops the build
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + out);
        }
    }
    
    private static String path(String name) {
        return new File(DIR, name).getPath();
    }
    
    /**
     * passed to aapt package through -I as the framework package to link the app against
     */
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    
    private static final String ALIAS = "nolib";
    
    private static final String PASSWORD = "test-password";
}
