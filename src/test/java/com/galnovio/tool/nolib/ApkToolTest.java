/*
 * runs ApkTool on the built test apks: the fast digest from aapt badging, the slow digest from the
 * manifest tree and resource table, and digestApk, which must fill what the badging leaves out.
 * Further tests cover the signer fields, the icon dump, refusal of files that are not apks, and
 * the manifest tree's order and parents. Expected values of the demo app are kept in one place,
 * assertDemoFields with PERMISSIONS and META_DATA.
 */
package com.galnovio.tool.nolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galnovio.tool.nolib.model.ApkInfo;
import com.galnovio.tool.nolib.model.XmlElementLite;
import com.galnovio.tool.nolib.util.ApkTool;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ApkToolTest {
    
    private final ApkTool tool = new ApkTool("aapt");
    
    @Test
    public void quickDigestReadsBadging() throws Exception {
        ApkInfo info = tool.digestApkFast(TestApks.SIGNED, false, null);
        assertDemoFields(info);
    }
    
    @Test
    public void fullDigestResolvesReferencesAndHexNumbers() throws Exception {
        ApkInfo info = tool.digestApkSlow(TestApks.SIGNED, false, null);
        assertDemoFields(info);
        // only the slow digest is checked for meta data here
        assertEquals(META_DATA, info.metaData);
    }
    
    @Test
    public void fullDigestRefusesAFileThatIsNotAnApk() {
        ZipException e = assertThrows(ZipException.class, () -> tool.digestApkSlow(TestApks.NOT_APK, false, null));
        // the failure is a ZipException, but its message points at the blank package name rather
        // than at a broken zip
        assertEquals("package name is blank", e.getMessage());
    }
    
    @Test
    public void digestFillsWhatBadgingLacks() throws Exception {
        // the badging of INTEGER_CODE leaves versionCode empty because its value is a resource
        // reference; digestApk is expected to resolve it to 42
        assertEquals("", tool.digestApkFast(TestApks.INTEGER_CODE, false, null).versionCode);
        ApkInfo info = tool.digestApk(TestApks.INTEGER_CODE, false, null);
        assertEquals("42", info.versionCode);
        assertEquals("com.example.demo", info.packageName);
        assertEquals("Demo App", info.appName);
        assertEquals("res/drawable/icon.png", info.iconPath);
    }
    
    @Test
    public void digestDumpsTheIcon() throws Exception {
        for (String apkPath : new String[] {TestApks.SIGNED, TestApks.NO_VERSION_NAME}) {
            // a fresh nanoTime directory keeps runs from reusing an earlier icon; the base has no
            // extension and the result is expected to end in .png
            String iconBase = new File(TestApks.DIR, "icons/" + System.nanoTime() + "/demo").getPath();
            ApkInfo info = tool.digestApk(apkPath, true, iconBase);
            // the apk path is the message, so a failure names which apk broke; NO_VERSION_NAME
            // also goes through the full digest, so both routes must dump the icon
            assertEquals(apkPath, iconBase + ".png", info.iconPath);
            
            try (ZipFile apk = new ZipFile(apkPath)) {
                byte[] entry = apk.getInputStream(apk.getEntry("res/drawable/icon.png")).readAllBytes();
                // byte for byte equal to the apk entry, so the icon is copied out unchanged
                assertArrayEquals(entry, Files.readAllBytes(new File(info.iconPath).toPath()));
            }
        }
    }
    
    @Test
    public void signerComesFromTheJarSignatureOrTheRsaBlock() throws Exception {
        Certificate certificate = TestApks.certificate();
        HexFormat hex = HexFormat.of().withUpperCase();
        // the expected key is the upper case hex of the whole encoded certificate, and the md5 is
        // taken over those same bytes
        String md5 = hex.formatHex(MessageDigest.getInstance("MD5").digest(certificate.getEncoded()));
        
        // the jdk treats SHA1withRSA as unsigned, per TestApks, so the two apks cover the two
        // routes in the test name, the jar signature and the rsa block
        for (String apk : new String[] {TestApks.SIGNED, TestApks.SHA1_SIGNED}) {
            ApkInfo info = tool.digestApkFast(apk, false, null);
            assertEquals(apk, hex.formatHex(certificate.getEncoded()), info.rsaPublicKey);
            assertEquals(apk, md5, info.rsaMd5);
            // the apk must not stay open after the digest; isOpen looks for it among this
            // process's open descriptors
            assertFalse(apk, isOpen(apk));
        }
    }
    
    @Test
    public void signerIsEmptyForAnUnsignedApkAndAZipWithoutManifestIsRefused() throws Exception {
        ApkInfo info = tool.digestApkFast(TestApks.UNSIGNED, false, null);
        assertEquals("", info.rsaPublicKey);
        assertEquals("", info.rsaMd5);
        
        // a zip without AndroidManifest.xml is refused, and the message is matched exactly
        ZipException e = assertThrows(ZipException.class, () -> tool.digestApkFast(TestApks.NO_MANIFEST, false, null));
        assertEquals("not a apk file", e.getMessage());
    }
    
    @Test
    public void manifestTreeKeepsElementsInOrderWithTheirParents() throws Exception {
        XmlElementLite manifest = tool.digestManifest(TestApks.SIGNED, tool.digestResources(TestApks.SIGNED));
        assertEquals("com.example.demo", manifest.getAttribute("package"));
        
        List<XmlElementLite> permissions = manifest.getChildren("uses-permission");
        // two uses-permission elements in manifest order, INTERNET then CAMERA, as in PERMISSIONS
        assertEquals(2, permissions.size());
        assertEquals("android.permission.CAMERA", permissions.get(1).getAttribute("android:name"));
        
        XmlElementLite application = manifest.getChild("application", 0);
        // index 1 is the second meta-data element under application, which here is level
        XmlElementLite level = application.getChild("meta-data", 1);
        assertEquals("level", level.getAttribute("android:name"));
        assertSame(application, level.getParent());
        assertSame(manifest, application.getParent());
        // there is only one application element, so index 1 gives null rather than throwing
        assertNull(manifest.getChild("application", 1));
    }
    
    @Test
    public void resourceTableNamesTheAppsResources() throws Exception {
        String resources = tool.digestResources(TestApks.SIGNED);
        assertTrue(resources, resources.contains("com.example.demo:string/app_name"));
    }
    
    @Test
    public void metaDataMapsNamesToValues() throws Exception {
        // the expected map holds only final text, channel to store and level to 12, whatever form
        // the manifest gives them in
        assertEquals(META_DATA, tool.digestMeta(TestApks.SIGNED, tool.digestResources(TestApks.SIGNED)));
    }
    
    /**
     * whether this process still holds the file open, from /proc/self/fd
     */
    private static boolean isOpen(String path) throws Exception {
        // canonical paths on both sides let a relative test path match the absolute targets of the
        // fd links
        String file = new File(path).getCanonicalPath();
        
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                // each entry under /proc/self/fd is a link, and getCanonicalPath follows it to the
                // file it has open
                if (file.equals(fd.toFile().getCanonicalPath())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static void assertDemoFields(ApkInfo info) {
        assertEquals("com.example.demo", info.packageName);
        assertEquals("17", info.versionCode);
        assertEquals("1.2", info.versionName);
        assertEquals("Demo App", info.appName);
        assertEquals("res/drawable/icon.png", info.iconPath);
        assertEquals("9", info.minSdkVersion);
        assertEquals("28", info.maxSdkVersion);
        assertEquals("21", info.targetSdkVersion);
        assertEquals(PERMISSIONS, info.usesPermission);
    }
    
    private static final String PERMISSIONS = "android.permission.INTERNET,android.permission.CAMERA";
    
    /**
     * map equality ignores order, so any iteration order of the digest's map passes
     */
    private static final Map<String, String> META_DATA = Map.of("channel", "store", "level", "12");
}
