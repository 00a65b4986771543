/*
 * Extracts package name, version, SDK levels, permissions, label, icon, signing certificate and
 * application meta-data from an APK by running the aapt tool and by reading the archive as a jar.
 * The fast path searches "aapt d --values badging" output with regular expressions. The slow path
 * dumps the resource table and the manifest xmltree, rebuilds the manifest as an XmlElementLite
 * tree, and resolves "@" references against the resource dump. Either path then opens the archive
 * to take the first signing certificate and, when asked, copy the icon entry to iconBasePath plus
 * its extension; it falls back to a streaming scan when JarFile fails or yields no certificates.
 * Each aapt run is watched by an ApkToolKeeper that destroys it after WAIT_TIME milliseconds.
 */
package com.galnovio.tool.nolib.util;

import com.galnovio.tool.nolib.model.ApkInfo;
import com.galnovio.tool.nolib.model.XmlElementLite;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

/**
 * Tool class of apk file
 * 
 * <br/>
 * {@link #digestApkFast(String, boolean, String)} : quick method to parse the
 * apk file with "aapt d badging" <br/>
 * {@link #digestApkSlow(String, boolean, String)} : parses the manifest xml tree
 * and the resources of the apk file <br/>
 * {@link #digestApk(String, boolean, String)} : fast way first, missing fields
 * are filled by the slow way <br/>
 * 
 * All digest methods have three parameters : 1. apk file path 2. whether dump the
 * icon 3. the base path of the dumped icon, the suffix of the icon in the apk is
 * appended to it
 */
public class ApkTool {
    
    /**
     * Constructor use default waitTime = 2000
     */
    public ApkTool(String aaptToolPath) {
       // Every aapt run started by this instance gets 2000 ms before its ApkToolKeeper destroys
       // the process.
       this(aaptToolPath, 2000);
    }
    
    /**
     * Constructor
     */
    public ApkTool(String aaptToolPath, long waitTime) {
        // Used as the first element of every aapt command line, so it must name a runnable aapt
        // executable or a command on the path.
        AAPT_TOOL_PATH = aaptToolPath;
        // Milliseconds handed to each ApkToolKeeper; the same limit applies to the badging,
        // resources and xmltree runs alike.
        WAIT_TIME = waitTime;
    }
    
    /**
     * parse the info of apk
     * 
     * @return ApkInfo object
     * @throws IOException
     */
    public ApkInfo digestApk(String apkFilePath, boolean whetherDumpIcon, String iconBasePath) throws IOException {
        // The slow pass runs only when app name, package name, version code, version name or icon
        // path is empty. It then overwrites a field only with a nonempty value, so fast results
        // survive where the slow pass finds nothing. A blank package name in the slow pass throws
        // ZipException out of this method even when the fast pass succeeded.
        ApkInfo info = this.digestApkFast(apkFilePath, whetherDumpIcon, iconBasePath);
        if ((getLength(info.appName) == 0) || (getLength(info.packageName) == 0) || (getLength(info.versionCode) == 0)
            || (getLength(info.versionName) == 0) || (getLength(info.iconPath) == 0)) {
            // The slow pass dumps the icon only when the fast pass found no icon path; otherwise
            // the fast pass already wrote the file and info.iconPath holds its disk path.
            ApkInfo retry = this.digestApkSlow(apkFilePath, whetherDumpIcon && (getLength(info.iconPath) == 0), iconBasePath);
            if (getLength(retry.appName) > 0) {
                info.appName = retry.appName;
            }
            if (getLength(retry.packageName) > 0) {
                info.packageName = retry.packageName;
            }
            if (getLength(retry.versionCode) > 0) {
                info.versionCode = retry.versionCode;
            }
            if (getLength(retry.versionName) > 0) {
                info.versionName = retry.versionName;
            }
            if (getLength(retry.usesPermission) > 0) {
                info.usesPermission = retry.usesPermission;
            }
            if (getLength(retry.minSdkVersion) > 0) {
                info.minSdkVersion = retry.minSdkVersion;
            }
            if (getLength(retry.maxSdkVersion) > 0) {
                info.maxSdkVersion = retry.maxSdkVersion;
            }
            if (getLength(retry.targetSdkVersion) > 0) {
                info.targetSdkVersion = retry.targetSdkVersion;
            }
            // With whetherDumpIcon true and a fast icon path already set, for example a dumped
            // "/tmp/app1.png", the slow pass's raw manifest value is ignored so the disk path is
            // kept.
            if ((getLength(retry.iconPath) > 0) && (!whetherDumpIcon || (getLength(info.iconPath) == 0))) {
                info.iconPath = retry.iconPath;
            }
            if (getLength(retry.rsaPublicKey) > 0) {
                info.rsaPublicKey = retry.rsaPublicKey;
            }
            if (getLength(retry.rsaMd5) > 0) {
                info.rsaMd5 = retry.rsaMd5;
            }
            // The fast pass always leaves an empty meta-data map, so this is the only way
            // meta-data reaches the result of digestApk.
            if ((retry.metaData != null) && (retry.metaData.size() > 0)) {
                info.metaData = retry.metaData;
            }
        }
        return info;
    }
    /**
     * Reads badging output only; metaData comes back as an empty map, and the certificate fields
     * are filled by digestApkInner.
     */
    public ApkInfo digestApkFast(String apkFilePath, boolean whetherDumpIcon, String iconBasePath) throws IOException {
        return digestApkInner(apkFilePath, whetherDumpIcon, iconBasePath, true);
    }
    
    /**
     * Starts three aapt runs: resources once, and the manifest xmltree twice, once for the fields
     * and once inside digestMeta.
     */
    public ApkInfo digestApkSlow(String apkFilePath, boolean whetherDumpIcon, String iconBasePath) throws IOException {
        return digestApkInner(apkFilePath, whetherDumpIcon, iconBasePath, false);
    }
    
    private ApkInfo parseApkInfoFast(String apkFilePath) throws IOException{
        ApkInfo info = new ApkInfo();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Standard output is read in full and then searched as one string by the patterns below.
        Process process = new ProcessBuilder(AAPT_TOOL_PATH, "d", "--values", "badging", apkFilePath).start();
        
        // Started before reading so that an aapt run that outlasts WAIT_TIME is destroyed while
        // copyStream is still waiting on its output.
        ApkToolKeeper t = new ApkToolKeeper(process, WAIT_TIME);
        t.start();
        
        InputStream in = process.getInputStream();
        StreamUtil.copyStream(in, baos);
        
        in.close();
        // close only tells the keeper not to destroy the process; the keeper thread itself ends on
        // a later 100 ms poll.
        t.close();
        
        String out = new String(baos.toByteArray(), "UTF-8");
        
        // Each getField joins every match with commas and returns an empty string when nothing
        // matches. PACKAGE_NAME_REG needs name, versionCode and versionName on one line, so if any
        // of the three is absent all three fields come back empty. The label and icon pair behaves
        // the same way, and either case sends digestApk to the slow pass.
        info.packageName = getField(PACKAGE_NAME_REG, out, PACKAGE_NAME_GROUP);
        // The lines uses-permission: name='a.B' and uses-permission:'c.D' give "a.B,c.D".
        info.usesPermission = getField(USE_PERMISSION_REG, out, USE_PERMISSION_GROUP);
        info.iconPath = getField(ICON_PATH_REG, out, ICON_PATH_GROUP);
        info.versionCode = getField(VERSION_CODE_REG, out, VERSION_CODE_GROUP);
        info.versionName = getField(VERSION_NAME_REG, out, VERSION_NAME_GROUP);
        info.appName = getField(APP_NAME_REG, out, APP_NAME_GROUP);
        info.minSdkVersion = getField(SDK_VER_REG, out, SDK_VER_GROUP);
        info.maxSdkVersion = getField(MAX_SDK_VER_REG, out, MAX_SDK_VER_GROUP);
        info.targetSdkVersion = getField(TARGET_SDK_VER_REG, out, TARGET_SDK_VER_GROUP);
        // Capacity is 2 only; nothing is added on this path.
        info.metaData = new HashMap<String, String>(2);
        
        return info;
    }
    
    private ApkInfo parseApkInfoSlow(String apkFilePath) throws IOException{
        ApkInfo info = new ApkInfo();
        // The resource dump is fetched first because parseAttribute needs it to turn "@"
        // references in the manifest into integers, strings or file paths.
        String resourceInfo = digestResources(apkFilePath);
        // Null when the xmltree output has no line indented by exactly two spaces, which is where
        // the root element is expected.
        XmlElementLite manifest = digestManifest(apkFilePath, resourceInfo);

        if (manifest != null) {
            info.packageName = manifest.getAttribute("package");
            info.versionCode = manifest.getAttribute("android:versionCode");
            info.versionName = manifest.getAttribute("android:versionName");

            // Only the first application and uses-sdk elements are read; later ones are ignored.
            XmlElementLite application = manifest.getChild("application", 0);

            if (application != null) {
                info.iconPath = application.getAttribute("android:icon");
                info.appName = application.getAttribute("android:label");
            }

            XmlElementLite sdk = manifest.getChild("uses-sdk", 0);

            if (sdk != null) {
                info.minSdkVersion = sdk.getAttribute("android:minSdkVersion");
                info.maxSdkVersion = sdk.getAttribute("android:maxSdkVersion");
                info.targetSdkVersion = sdk.getAttribute("android:targetSdkVersion");
            }

            List<XmlElementLite> usePermissions = manifest.getChildren("uses-permission");

            if (usePermissions != null) {
                StringBuilder permissions = new StringBuilder();
                String usePermission = null;

                for (XmlElementLite permission : usePermissions) {
                    usePermission = permission.getAttribute("android:name");

                    if ((usePermission != null) && (usePermission.length() > 0)) {
                        permissions.append(usePermission).append(',');
                    }
                }

                // Names are joined with commas and the trailing comma is cut, so "a.B,c.D,"
                // becomes "a.B,c.D". Elements whose name is missing or empty are skipped.
                info.usesPermission =
                    (permissions.length() == 0) ? "" : permissions.substring(0, permissions.length() - 1);
            }
        }

        // From here every string field is non-null, so callers test for emptiness, not null, to
        // detect a missing value.
        info.packageName = info.packageName == null ? "" : info.packageName;
        info.usesPermission = info.usesPermission == null ? "" : info.usesPermission;
        info.iconPath = info.iconPath == null ? "" : info.iconPath;
        info.versionCode = info.versionCode == null ? "" : info.versionCode;
        info.versionName = info.versionName == null ? "" : info.versionName;
        info.appName = info.appName == null ? "" : info.appName;
        info.minSdkVersion = info.minSdkVersion == null ? "" : info.minSdkVersion;
        info.maxSdkVersion = info.maxSdkVersion == null ? "" : info.maxSdkVersion;
        info.targetSdkVersion = info.targetSdkVersion == null ? "" : info.targetSdkVersion;
        // digestMeta starts its own xmltree run instead of reusing the tree parsed above.
        info.metaData = digestMeta(apkFilePath, resourceInfo);
        
        return info;
    }
    
    private ApkInfo digestApkInner(String apkFilePath, boolean whetherDumpIcon, String iconBasePath, boolean isFast)
        throws IOException {
        ApkInfo info = new ApkInfo();

        if (isFast) {
            info = parseApkInfoFast(apkFilePath);
        }
        else {
            info = parseApkInfoSlow(apkFilePath);
            
            if (getLength(info.packageName) == 0) {
                // Only the slow path treats a blank package name as a reason to fail; the fast
                // path returns empty fields instead.
                throw new ZipException("package name is blank");
            }
        }

        // Neither parser sets rsaPublicKey, so this block runs on every call. getCertificates may
        // also dump the icon and rewrite info.iconPath.
        if (getLength(info.rsaPublicKey) == 0) {
            Certificate[] certs = getCertificates(apkFilePath, whetherDumpIcon, iconBasePath, info);
            
            if ((certs != null) && (certs.length > 0)) {
                byte[] rsaBytes = null;
                
                try {
                    // Only the first certificate is used, even when more than one is returned.
                    rsaBytes = certs[0].getEncoded();
                }
                catch (CertificateEncodingException e) {
                    // do nothing, just ignore it
                }
                
                // Both values go through StringUtil.toHexString; the second is built from
                // StringUtil.getMd5 of the same encoded bytes.
                info.rsaPublicKey = StringUtil.toHexString(rsaBytes, true);
                info.rsaMd5 = StringUtil.toHexString(StringUtil.getMd5(rsaBytes), true);
            }
            else {
                // An empty string, not null, marks an archive with no readable certificate, which
                // keeps digestApk's length checks uniform.
                info.rsaPublicKey = "";
                info.rsaMd5 = "";
            }
        }
        
        return info;
    }
    
    private Certificate[] getCertificates(String apkFilePath, boolean whetherDumpIcon, String iconBasePath, ApkInfo info)
        throws IOException {
        File apkFile = new File(apkFilePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        JarFile jarFile = null;
        
        try {
            // A ZipException here sends the work to the streaming reader, which reads entries one
            // by one from the file.
            jarFile = new JarFile(apkFile);
        }
        catch (ZipException e) {
            // try get certs by slow way
            return getCertificatesSlow(whetherDumpIcon, iconBasePath, info, apkFile, baos);
        }

        // info.iconPath is the path reported by the parser, looked up as an entry name inside the
        // archive.
        JarEntry je = jarFile.getJarEntry(info.iconPath);
        
        if ((je != null) && whetherDumpIcon) {
            InputStream in = jarFile.getInputStream(je);
            
            try {
                
                // try dump icon 
                dumpIconFile(iconBasePath, info, in);
                
                in.close();
            }
            catch (Exception e) {
                // dumping the icon may fail, read the manifest entry instead
                in.close();
                // JarEntry.getCertificates only returns signers after the entry has been read to
                // its end. The manifest is read fully into baos just to make its certificates
                // available; the bytes are not used otherwise.
                je = jarFile.getJarEntry(ANDROID_MANIFEST_XML);
                
                if (je != null) {
                    in = jarFile.getInputStream(je);
                    StreamUtil.copyStream(in, baos);
                    in.close();
                }
                
                // clean the icon path
                info.iconPath = "";
            }
        }
        else {

            // Without a dump request, an existing icon path is left untouched; only an icon path
            // missing from the archive is cleared.
            if (je == null) {
                // clean the icon path
                info.iconPath = "";
            }

            // The manifest is read to its end for the same reason, so that je.getCertificates can
            // return its signers. When the icon was dumped, je stays on the icon entry, which
            // dumpIconFile has read.
            je = jarFile.getJarEntry(ANDROID_MANIFEST_XML);

            if (je != null) {
                InputStream in = jarFile.getInputStream(je);
                StreamUtil.copyStream(in, baos);
                in.close();
            }
        }
        
        // if certificates is null, try slow way
        Certificate[] certs = (je == null) ? null : je.getCertificates();
        // The jar is closed before any fallback, because the streaming reader opens the file
        // again.
        jarFile.close();
        
        // An unsigned entry or a missing manifest both lead to the streaming scan.
        if ((certs == null) || (certs.length == 0)) {
            certs = getCertificatesSlow(whetherDumpIcon, iconBasePath, info, apkFile, baos);
        }

        return certs;
    }
    
    private Certificate[] getCertificatesSlow(boolean whetherDumpIcon, String iconBasePath, ApkInfo info, File apkFile,
        ByteArrayOutputStream baos) throws IOException, FileNotFoundException, ZipException {
        
        // Entries are visited in archive order, and the loop stops as soon as every wanted entry
        // has been seen, so the whole file is read only when one is missing.
        JarInputStream jin = new JarInputStream(new FileInputStream(apkFile));
        JarEntry je = jin.getNextJarEntry();
        Certificate[] certs = null;
        boolean notApk = true;
        
        // Counts the entries still wanted: a signature block and the manifest, plus the icon when
        // it is dumped. Without a dump, after META-INF/CERT.RSA and AndroidManifest.xml, step
        // falls from 2 to 0 and the scan ends.
        int step = whetherDumpIcon ? 3 : 2;
        
        // try to find three entry : META-INF/xxx.RSA 
        // and AndroidManifest.xml
        // and iconPath
        
        while ((je != null) && (step > 0)) {
            String entryName = je.getName();
            
            // Matches, ignoring case, a name under META-INF with no dot before ".RSA", such as
            // META-INF/cert.rsa.
            if (RSA_REGEX.matcher(entryName).matches()) {
                try {
                    // read the certificates of the signature block
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // The stream is positioned at the current entry's data, a PKCS#7 signature
                    // block, which the X.509 factory's generateCertificates accepts.
                    certs = cf.generateCertificates(jin).toArray(new Certificate[] {});
                }
                catch (CertificateException e) {
                    // An unreadable block still counts as found, so step is lowered and certs
                    // stays null.
                    certs = null;
                }
                
                step--;
            }
            
            // The presence of the manifest is what marks the archive as an APK; its name is
            // compared ignoring case.
            if (ANDROID_MANIFEST_XML.equalsIgnoreCase(entryName)) {
                notApk = false;
                step--;
            }
            
            // dumpIconFile reads the icon from jin and rewrites info.iconPath to the disk path, so
            // later entries are compared with that path.
            if (whetherDumpIcon && info.iconPath.equalsIgnoreCase(entryName)) {
                dumpIconFile(iconBasePath, info, jin);
                step--;
            }
            
            // Skips any unread data of the current entry before moving to the next one.
            jin.closeEntry();
            je = jin.getNextJarEntry();
        }
        
        jin.close();
        
        // Even when certificates were found, an archive without AndroidManifest.xml throws here.
        if (notApk) {
            throw new ZipException("not a apk file");
        }
        
        return certs;
    }
    
    private void dumpIconFile(String iconBasePath, ApkInfo info, InputStream in) throws FileNotFoundException,
        IOException {
        // The target is iconBasePath plus the icon's extension, taken from the last dot in its
        // path. Base "/tmp/app1" and "res/drawable/icon.png" give "/tmp/app1.png", and a path with
        // no dot gives "/tmp/app1". info.iconPath is changed before the copy, so it holds the disk
        // path even if writing fails.
        info.iconPath = iconBasePath + (info.iconPath.lastIndexOf(".") < 0 ? "" : info.iconPath.substring(info.iconPath.lastIndexOf(".")));
        File icon = new File(info.iconPath);
        File parent = icon.getParentFile();
        if (parent != null) {
            // Missing parent directories are created; a bare file name has no parent and is
            // written to the working directory.
            parent.mkdirs();
        }
        // Only the output file is closed here; the input stream stays with the caller.
        try (FileOutputStream fout = new FileOutputStream(icon)) {
            StreamUtil.copyStream(in, fout);
        }
    }
    
    public Map<String, String> digestMeta(String apkFilePath, String resourceInfo) throws IOException {
        Map<String, String> metaMap = new HashMap<String, String>();
        // Starts its own xmltree run; a missing manifest or application element gives an empty
        // map.
        XmlElementLite manifest = digestManifest(apkFilePath, resourceInfo);
        XmlElementLite application = manifest == null ? null : manifest.getChild("application", 0);
        
        if (application != null) {
            List<XmlElementLite> metaDatas = application.getChildren("meta-data");
            
            if (metaDatas != null) {
                for (XmlElementLite metaData : metaDatas) {
                    // Keys are android:name values; a repeated name keeps the value of the last
                    // element.
                    metaMap.put(metaData.getAttribute("android:name"), metaData.getAttribute("android:value"));
                }
            }
        }
        
        return metaMap;
    }
    
    public String digestResources(String apkFilePath) throws IOException{
        // The whole resource-table dump is kept as one string, which parseAttribute later searches
        // by regex for each "@" reference.
        Process process = new ProcessBuilder(AAPT_TOOL_PATH, "d", "--values", "resources", apkFilePath).start();
        ApkToolKeeper t = new ApkToolKeeper(process, WAIT_TIME);
        t.start();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        
        StreamUtil.copyStream(in, baos);
        
        in.close();
        t.close();
        
        return new String(baos.toByteArray(), "UTF-8");
    }
    
    public XmlElementLite digestManifest(String apkFilePath, String resourceInfo) throws IOException{
        // Dumps AndroidManifest.xml as an indented text tree and parses it, resolving "@" values
        // against resourceInfo.
        Process process = new ProcessBuilder(AAPT_TOOL_PATH, "d", "--values", "xmltree", apkFilePath, ANDROID_MANIFEST_XML).start();
        ApkToolKeeper t = new ApkToolKeeper(process, WAIT_TIME);
        t.start();
        
        InputStream in = process.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamUtil.copyStream(in, baos);
        in.close();
        
        XmlElementLite result = parseXmlTree(new StringReader(new String(baos.toByteArray(), "UTF-8")), resourceInfo);
        
        in.close();
        t.close();
        
        return result;
    }
    
    /**
     * find all the field in the specific info group
     */
    private static String getField(Pattern reg, String info, int groupIndex) {
        // Works on the whole text, not line by line, and joins the chosen group of every match
        // with commas. Matches "a" and "b" give "a,b", and no match gives an empty string.
        Matcher m = reg.matcher(info);
        StringBuilder sb = new StringBuilder();
        
        while (m.find()) {
            sb.append(m.group(groupIndex)).append(',');
        }
        
        return (sb.length() == 0) ? "" : sb.substring(0, sb.length() - 1);
    }
    
    /**
     * parse the xmltree format to XmlElementLite object
     */
    private static XmlElementLite parseXmlTree(Reader r, String resourcesInfo) throws IOException {
        XmlElementLite manifest = null;
        BufferedReader br = new BufferedReader(r);
        String work = null;
        // Indentation carries the nesting: the root element sits at two spaces and each level adds
        // two more. lastPrefix is the indent expected for the next line when it continues the
        // current parent.
        int currentPrefix = 0;
        int lastPrefix = 0;
        XmlElementLite parent = null;
        
        while ((work = br.readLine()) != null) {
            if (work.length() > 0) {
                currentPrefix = firstLetterIndex(work);
                
                // A line of only spaces has no type letter and is skipped.
                if (currentPrefix >= work.length()) {
                    continue;
                }
                
                // The first non-space character gives the line kind: E for an element, A for an
                // attribute, N for a namespace.
                char currentType = work.charAt(currentPrefix);
                String[] currentLine = parseLine(work, currentPrefix, currentType, resourcesInfo);
                
                // Only an indent of two makes a root. Lines at indent zero or one, such as a
                // leading namespace line, change nothing but lastPrefix.
                if (currentPrefix == 2) {
                    // only one E root
                    manifest = new XmlElementLite(currentLine[0]);
                    parent = manifest;
                }
                else if (currentPrefix > 2) {
                    // Each two spaces the line sits left of the expected indent closes one
                    // element. After "      A: minSdkVersion" at indent 6 under uses-sdk, a line "
                    // E: application" at indent 4 moves parent from uses-sdk up to manifest.
                    while (currentPrefix < lastPrefix) {
                        lastPrefix -= 2;
                        parent = parent.getParent();
                    }
                    
                    if ('E' == currentType) {
                        XmlElementLite current = new XmlElementLite(currentLine[0]);
                        parent.addChild(current);
                        parent = current;
                    }
                    else {
                        // Attribute lines, and namespace lines nested deeper than the root, are
                        // stored on the current parent as name and value.
                        parent.setAttribute(currentLine[0], currentLine[1]);
                    }
                }
                
                // An element's children and attributes are expected two spaces deeper; after any
                // other line the same indent continues.
                lastPrefix = ('E' == currentType) ? currentPrefix + 2 : currentPrefix;
            }
        }
        
        br.close();
        r.close();
        
        return manifest;
    }

    /**
     * find the first index of the letter in line
     */
    private static int firstLetterIndex(String work) {
        // Counts leading spaces only, so a tab ends the count. An all-space line returns its
        // length.
        int currentPrefix = 0;
        for (currentPrefix = 0; currentPrefix < work.length(); currentPrefix++) {
            if (work.charAt(currentPrefix) != ' ') {
                break;
            }
        }
        return currentPrefix;
    }

    /**
     * get the attribute info of a line
     */
    private static String[] parseLine(String work, int start, char currentType, String resourcesInfo) {
        // Returns the name and value of one line. For E lines the name lies between "E: " and the
        // space before '(', so "  E: application (line=27)" gives "application" and "(line=27)".
        final String[] result = new String[2];
        int index = 0;
        
        if ('E' == currentType) {
            // format : E: application (line=27)
            index = work.indexOf('(', start + 3);
            result[0] = work.substring(start + 3, index - 1);
            result[1] = work.substring(index);
        }
        if ('A' == currentType) {
            // format : A: android:allowClearUserData(0x01010005)=false
            // format : A: android:theme(0x01010000)=@0x01030009
            // format : A: android:alwaysRetainTaskState(0x01010067)=(type 0x12)0x0
            // format : A: android:name(0x01010003)="com.android.InstalledAppListActivity" (Raw: "com.android.InstalledAppListActivity")
            index = work.indexOf('=', start + 3);

            // For A lines the text up to the first '=' is the name;
            // "android:versionCode(0x0101021b)" is cut at '(' to "android:versionCode" below.
            result[0] = work.substring(start + 3, index);
            result[1] = parseAttribute(work.substring(index + 1), resourcesInfo);
            
            index = result[0].indexOf('(');
            
            // fix the format : A: android:versionCode(0x0101021b)="60"
            if (index > 0) {
                result[0] = result[0].substring(0, index);
            }
        }
        if ('N' == currentType) {
            // N lines keep the raw text after '=' as the value, with no resolution.
            index = work.indexOf('=', start + 3);

            result[0] = work.substring(start + 3, index);
            result[1] = work.substring(index + 1);
        }
        
        return result;
    }
    
    /**
     * resolve the attribute value
     */
    private static String parseAttribute(String attr, String resourcesInfo) {
        String value = null;
        
        // if first character is '(' --> Numberic
        if (attr.charAt(0) == '(') {
            // A typed value looks like "(type 0x10)0x3c". Skipping ")0x" leaves "3c", whose first
            // space-free token is read as hex, giving "60"; "(type 0x12)0xffffffff" gives
            // "4294967295".
            value = getField(NUMBER_FORMAT_REG, attr.substring(attr.indexOf(')') + 3), NUMBER_FORMAT_GROUP);
            return String.valueOf(Long.parseLong(value, 16));
        }
        
        // if first character is '"' --> String
        if (attr.charAt(0) == '"') {
            // Returns the text between the leading quote and the next quote not preceded by a
            // backslash, so "com.x" (Raw: "com.x") gives com.x. An empty quoted value gives an
            // empty string.
            return getField(STRING_FORMAT_REG, attr, STRING_FORMAT_GROUP);
        }
        
        // if first character is '@' --> Reference ( Resources )
        if ((attr.charAt(0) == '@') && (resourcesInfo != null) && (resourcesInfo.length() > 0)) {
            // The key is the resource id after '@', for example "0x7f020000". It is placed between
            // the two halves of each pattern to find its entry in the resource dump.
            String key = attr.substring(1);
            // An integer resource yields its hex d= value converted to decimal, so d=0x3c gives
            // "60".
            value = getField(Pattern.compile(PARSE_INTEGER_REG[0] + key + PARSE_INTEGER_REG[1]), resourcesInfo, PARSE_INTEGER_GROUP);
            
            if (value.length() > 0) {
                return String.valueOf(Long.parseLong(value, 16));
            }
            
            // Otherwise a drawable or string entry yields the quoted string8 or string16 text on
            // the line after the resource header, such as a file path inside the APK.
            value =
                getField(Pattern.compile(PARSE_DRAWABLE_AND_STRING_REG[0] + key + PARSE_DRAWABLE_AND_STRING_REG[1]), 
                    resourcesInfo, PARSE_DRAWABLE_AND_STRING_GROUP);
            
            if (value.length() > 0) {
                return value;
            }
        }
        
        // Unresolved references, values of any other shape, and every "@" value when resourcesInfo
        // is empty are returned unchanged.
        return attr;
    }
    
    private static int getLength(String value) {
        // Treats null as empty, so the same check covers fields never set and fields set to an
        // empty string.
        return value == null ? 0 : value.length();
    }

    private final String AAPT_TOOL_PATH;
    
    private long WAIT_TIME;
    
    /**
     * Prefix and suffix placed around a resource id. The prefix requires the header to start a new
     * indented line in the dump, and group 1 captures the hex data of an integer entry.
     */
    private static final String[] PARSE_INTEGER_REG = new String[] {"[\\r\\n]+[ ]+resource ", " [^:]+:integer/[^:]+: t=0x[0-9a-z]+ d=0x([0-9a-z]+)"};
    private static final int PARSE_INTEGER_GROUP = 1;
    
    /**
     * Uses the same prefix; the suffix skips the rest of a drawable or string header line and
     * captures the quoted text of the following string8 or string16 line.
     */
    private static final String[] PARSE_DRAWABLE_AND_STRING_REG = new String[] {"[\\r\\n]+[ ]+resource ", " [^:]+:(?:drawable|string)/[^:]+:[^\\r\\n]+[\\r\\n]+[ ]+\\(string(?:8|16)\\) \\\"([^\"]+)\\\""};
    private static final int PARSE_DRAWABLE_AND_STRING_GROUP = 1;

    private static final String ANDROID_MANIFEST_XML = "AndroidManifest.xml";
    
    /**
     * uses-permission:'pname' or uses-permission: name='pname'
     */
    private static final Pattern USE_PERMISSION_REG =
        Pattern.compile("uses\\-permission\\:(?: name=)?\\'([^']+)\\'");
    
    /**
     * the group in uses-permission reg will be 1
     */
    private static final int USE_PERMISSION_GROUP = 1;
    
    /**
     * package: name='pname' versionCode='code' versionName='version'
     */
    private static final Pattern PACKAGE_NAME_REG =
        Pattern.compile("package\\: name\\=\\'([^']+)\\' versionCode\\=\\'([^']+)\\' versionName\\=\\'([^']+)\\'");

    /**
     * Groups 1 to 3 of this pattern hold name, versionCode and versionName; the aliases below
     * reuse it with other group numbers.
     */
    private static final int PACKAGE_NAME_GROUP = 1;

    /**
     * application: label='appName' icon='icon/ldpi/XXXX'
     */
    private static final Pattern ICON_PATH_REG =
        Pattern.compile("application\\: label\\=\\'([^']+)\\' icon\\=\\'([^']+)\\'");
    
    /**
     * Group 1 is the label and group 2 the icon path.
     */
    private static final int ICON_PATH_GROUP = 2;

    private static final Pattern VERSION_CODE_REG = PACKAGE_NAME_REG;

    private static final int VERSION_CODE_GROUP = 2;

    private static final Pattern VERSION_NAME_REG = PACKAGE_NAME_REG;

    private static final int VERSION_NAME_GROUP = 3;

    private static final Pattern APP_NAME_REG = ICON_PATH_REG;

    private static final int APP_NAME_GROUP = 1;

    /**
     * The match is case-sensitive, so "sdkVersion:" does not match inside targetSdkVersion: or
     * maxSdkVersion:, whose S is uppercase.
     */
    private static final Pattern SDK_VER_REG =
        Pattern.compile("sdkVersion\\:\\'([^']+)\\'");
    
    private static final int SDK_VER_GROUP = 1;

    private static final Pattern MAX_SDK_VER_REG =
        Pattern.compile("maxSdkVersion\\:\\'([^']+)\\'");
    
    private static final int MAX_SDK_VER_GROUP = 1;

    private static final Pattern TARGET_SDK_VER_REG =
        Pattern.compile("targetSdkVersion\\:\\'([^']+)\\'");
    
    private static final int TARGET_SDK_VER_GROUP = 1;

    // whatever the Name is, they are all start with META-INF/ and end with .RSA
    private static final Pattern RSA_REGEX =
        Pattern.compile("(?i)META-INF/[^.]*\\.RSA");

    /**
     * Takes the leading run of non-space characters, which is the hex digits of a typed value.
     */
    private static final Pattern NUMBER_FORMAT_REG = Pattern.compile("^([^ ]+)");
    private static final int NUMBER_FORMAT_GROUP = 1;

    /**
     * Anchored at the start, so only one quoted value is taken from an attribute's text.
     */
    private static final Pattern STRING_FORMAT_REG = Pattern.compile("^\"((?:[^\"]|\\\\\")+(?<!\\\\))\"");
    private static final int STRING_FORMAT_GROUP = 1;
}
