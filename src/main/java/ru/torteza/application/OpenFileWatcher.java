/*
 * Every 30 minutes, counts the entries in /proc/self/fd, the descriptors open in this process,
 * logs the count and sends an error notification when it exceeds 300. The loop ends when the
 * thread is interrupted.
 */
package ru.torteza.application;

import java.io.File;

import org.apache.log4j.Logger;

import ru.torteza.system.util.EventNotifier;

/**
 * Класс для сигнализации чрезмерного количества открытых файлов
 */
public class OpenFileWatcher implements Runnable{

    //порог количества открытых файлов для сигнализации
    private static final int LIMIT = 300;
    //каталог открытых дескрипторов текущего процесса
    private final File dir = new File("/proc/self/fd/");
    private final Logger log = Logger.getLogger("app");    
    
    @Override
    public void run() {
        try {
            // Sleeping comes first, so the first check happens 30 minutes after the start.
            while(!Thread.currentThread().isInterrupted()){
                //проверяем открытые файлы каждые 30 минут
                Thread.sleep(30*60*1000);
                // Where /proc is absent, this check fails and nothing is logged.
                if(dir.isDirectory()){
                    File[] files = dir.listFiles();
                    if(files != null){
                        log.info("Count of open files: " + files.length);
                        if(files.length > LIMIT){
                            EventNotifier.notifyErrorOnce("Too many open files, count=" + files.length);
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is set again for the code that owns the thread.
            Thread.currentThread().interrupt();
        }
    }
    
}
