package com.galnovio.tool.nolib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * stream helpers
 */
public class StreamUtil {
    
    /**
     * copy the input to its end, neither stream is closed
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read = 0;
        
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    
    private static final int BUFFER_SIZE = 8192;
}
