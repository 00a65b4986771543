/*
 * turns bytes into hex text and takes their md5 digest; used together they give a printable md5
 * fingerprint of some bytes
 */
package com.galnovio.tool.nolib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * string helpers
 */
public class StringUtil {
    
    /**
     * two hex digits a byte, empty for null
     */
    public static String toHexString(byte[] bytes, boolean upperCase) {
        if (bytes == null) {
            return "";
        }
        
        // two hex characters a byte, so the builder never has to grow
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        
        for (byte b : bytes) {
            // b & 0xff turns a byte such as -1 into 255, so it prints as the two digits ff (or FF
            // in upper case)
            sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
        }
        
        return sb.toString();
    }
    
    /**
     * the md5 digest of the bytes
     */
    public static byte[] getMd5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        }
        catch (NoSuchAlgorithmException e) {
            // every java platform must offer md5, so this is not expected; wrapping keeps the
            // method free of checked exceptions
            throw new IllegalStateException(e);
        }
    }
}
