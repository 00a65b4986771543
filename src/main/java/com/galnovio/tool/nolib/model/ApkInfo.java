/*
 * Holds the values read from one APK as public string fields plus a map of application meta-data.
 * ApkTool creates and fills instances, and toString prints each field on its own "Label : value"
 * line.
 */
package com.galnovio.tool.nolib.model;

import java.util.Map;

/**
 * the info class of apk file
 */
public class ApkInfo {
    
    public String appName;
    
    public String packageName;
    
    public String versionCode;
    
    public String versionName;
    
    /**
     * split by ','
     */
    public String usesPermission;
    
    /**
     * Path of the icon entry inside the APK. After an icon dump, ApkTool replaces it with the path
     * of the file written to disk, and it clears it when the entry is missing from the archive.
     */
    public String iconPath;
    
    public String minSdkVersion;

    public String maxSdkVersion;

    public String targetSdkVersion;
    
    /**
     * ApkTool sets this through StringUtil.toHexString from the encoded first signing certificate,
     * or to an empty string when no certificate is found.
     */
    public String rsaPublicKey;
    
    /**
     * Built by the same conversion from StringUtil.getMd5 of those certificate bytes.
     */
    public String rsaMd5;

    /**
     * it stores the application->meta-data children
     */
    public Map<String, String> metaData;
    
    
    @Override
    public String toString() {
        // A null field prints as "null", and metaData uses the map's own toString.
        return new StringBuilder()
            .append("App name").append(" : ").append(this.appName).append("\n")
            .append("Package name").append(" : ").append(this.packageName).append("\n")
            .append("Version code").append(" : ").append(this.versionCode).append("\n")
            .append("Version name").append(" : ").append(this.versionName).append("\n")
            .append("Min sdk version").append(" : ").append(this.minSdkVersion).append("\n")
            .append("Max sdk version").append(" : ").append(this.maxSdkVersion).append("\n")
            .append("Target sdk version").append(" : ").append(this.targetSdkVersion).append("\n")
            .append("Icon path").append(" : ").append(this.iconPath).append("\n")
            .append("Uses permission").append(" : ").append(this.usesPermission).append("\n")
            .append("Rsa public key").append(" : ").append(this.rsaPublicKey).append("\n")
            .append("Rsa md5").append(" : ").append(this.rsaMd5).append("\n")
            .append("Meta data").append(" : ").append(this.metaData).append("\n")
            .toString();
    }
}
