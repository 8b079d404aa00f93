/*
 * Guards against a second running copy by taking an exclusive lock on a file. The constructor
 * opens and locks it, getLock returns null when the lock was not obtained, and release closes the
 * file and the lock, which must stay open for the program's whole life.
 */
package com.teltalio.rmi;

import com.teltalio.common.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * 注意就是加了文件锁失败就是程序已经运行了，返回lock==null
 *
 */
public class InstanceLock {

    private RandomAccessFile rf;
    private FileLock lock;
    String TAG = InstanceLock.class.getSimpleName();

    public InstanceLock(File file) {
        try {
            if (null == file) return;
            if (!file.exists()) {
                file.createNewFile();
            }
            if(!file.isFile()){
                Log.d(TAG,"file.is not a File, return ");
                return;
            }
            rf = new RandomAccessFile(file, "rws");
            FileChannel channel = rf.getChannel();
            // Covers the whole file from 0 to Long.MAX_VALUE and, with false, is exclusive;
            // tryLock returns null instead of waiting when another process holds it.
            lock = channel.tryLock(0, Long.MAX_VALUE, false);
            Log.d(TAG,"channel.tryLock, lock is  :" + lock);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void release() {
        if (null != rf) {
            try {
                rf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != lock) {
            try {
                lock.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public FileLock getLock() {
        return lock;
    }


}
