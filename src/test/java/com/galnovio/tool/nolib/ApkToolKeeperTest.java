/*
 * checks that an aapt run which outlives its wait is ended: a fake aapt sleeps a minute, the tool
 * gets a wait of 300, and digestResources must come back empty well inside 20 seconds
 */
package com.galnovio.tool.nolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnovio.tool.nolib.util.ApkTool;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ApkToolKeeperTest {
    
    @Test
    public void anAaptThatOutlivesItsWaitIsDestroyed() throws Exception {
        File sleeper = new File(TestApks.DIR, "sleeping-aapt");
        // exec makes sleep replace the shell, so ending the process ends the sleep too
        Files.writeString(sleeper.toPath(), "#!/bin/sh\nexec sleep 60\n");
        assertTrue(sleeper.setExecutable(true));
        
        long start = System.currentTimeMillis();
        String resources = new ApkTool(sleeper.getPath(), 300).digestResources(TestApks.SIGNED);
        
        assertEquals("", resources);
        // 20 seconds is far below the 60 the script sleeps, so passing means the process was not
        // waited out
        assertTrue(System.currentTimeMillis() - start < 20000);
    }
}
