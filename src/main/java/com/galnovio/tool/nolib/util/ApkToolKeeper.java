/*
 * Acts as a watchdog thread that polls every 100 ms and destroys its process once the wait time
 * has passed, unless close was called first. ApkTool starts one per aapt run and calls close after
 * reading the output.
 */
package com.galnovio.tool.nolib.util;

/**
 * the keeper of apk tool
 * it will abandon the work of tool and clean the process
 * if timeout
 */
public class ApkToolKeeper extends Thread {
    
    /**
     * Volatile, so a close from the reading thread is seen by the polling loop.
     */
    private volatile boolean watching = true;
    
    private Process process;
    
    private long wait;
    
    public ApkToolKeeper(Process process, long millisTime) {
        this.process = process;
        this.wait = millisTime;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        
        while ((this.watching) && (System.currentTimeMillis() - start < wait)) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                // An interrupt destroys the process at once, but the loop keeps polling until the
                // deadline or close.
                if (this.watching && process != null) {
                    this.process.destroy();
                }
            }
        }
        
        if (this.watching && process != null) {
            this.process.destroy();
        }
    }
    
    public void close(){
        this.watching = false;
    }
}
