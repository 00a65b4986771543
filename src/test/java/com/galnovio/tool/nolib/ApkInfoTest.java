/*
 * checks the text report of a full digest of the signed apk: toString gives one line a field, in a
 * fixed order, each as the name, a spaced colon and the value. The values are read back from the
 * same info object, so the loop checks only the layout, and the package name line pins one real
 * value.
 */
package com.galnovio.tool.nolib;

import static org.junit.Assert.assertEquals;

import com.galnovio.tool.nolib.model.ApkInfo;
import com.galnovio.tool.nolib.util.ApkTool;

import org.junit.Test;

public class ApkInfoTest {
    
    @Test
    public void reportPrintsOneLineAField() throws Exception {
        ApkInfo info = new ApkTool("aapt").digestApk(TestApks.SIGNED, false, null);
        String[] lines = info.toString().split("\n");
        String[] names = {"App name", "Package name", "Version code", "Version name", "Min sdk version",
            "Max sdk version", "Target sdk version", "Icon path", "Uses permission", "Rsa public key", "Rsa md5",
            "Meta data"};
        String[] values = {info.appName, info.packageName, info.versionCode, info.versionName, info.minSdkVersion,
            info.maxSdkVersion, info.targetSdkVersion, info.iconPath, info.usesPermission, info.rsaPublicKey,
            info.rsaMd5, String.valueOf(info.metaData)};
        
        // twelve names need exactly twelve lines, so an extra or missing field fails here
        assertEquals(names.length, lines.length);
        
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i] + " : " + values[i], lines[i]);
        }
        // the only literal value, so a report that printed the wrong fields in the right layout
        // still fails
        assertEquals("Package name : com.example.demo", lines[1]);
    }
}
