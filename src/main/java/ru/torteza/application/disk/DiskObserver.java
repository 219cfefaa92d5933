/*
 * Runs as a background maintenance task for the application home. After a ten-minute delay it
 * lists paths with bad permissions through BadPermissionWalker and reports them through
 * ProblemNotifier, then runs processDirs once. It then loops until interrupted: it sleeps until
 * midnight, writes a new-day line with the software version to every current log4j logger, and
 * runs processDirs again. processDirs reports free space through the ClientInterface, deletes old
 * files and zips older rotated logs.
 */
package ru.torteza.application.disk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.DaemonVersion;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.TimeUtil;

public class DiskObserver implements Runnable {
  private static final long DAY = 1000L * 60L * 60L * 24L;
  private ClientInterface clientInterface;
  private Logger log;

  /**
   * A null ClientInterface is rejected because processDirs reports free space through it.
   */
  public DiskObserver(ClientInterface clientInterface) {
    if (clientInterface == null) {
      throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
    }

    this.clientInterface = clientInterface;

    log = Logger.getLogger("maintenance");
    // With additivity off, maintenance messages go only to this logger's own appenders and not to
    // the root logger's.
    log.setAdditivity(false);
  }

  public void run() {
    try {
      log.info("Sleep 10 minutes");
      Thread.sleep(1000L * 60L * 10L);

      try {
        log.info("Check permissions");
        BadPermissionWalker bpw = new BadPermissionWalker();
        List<File> files = bpw.getFiles(new File(PathUtils.getAppHome()));
        log.info("Check complete");
        if (files.size() <= 0) {
          log.info("System has no problem");
        } else {
          log.info("Wrong permission: ");
          for (File f : files) {
            log.info("    " + f.getAbsolutePath());
          }
          log.info("-");
          ProblemNotifier.notifyProblem("Wrong permission: " + files);
        }
      } catch (IOException ioe) {
        // A failed walk is logged and does not stop the directory processing that follows.
        log.info("Error on process files", ioe);
      }

      processDirs();

      while (!Thread.currentThread().isInterrupted()) {
        long interval = TimeUtil.untilMidnight();

        // The sleep length is fetched afresh on each pass rather than fixed at 24 hours.
        Thread.sleep(interval);

        Date dt = new Date();
        Enumeration en = Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();
        while (en.hasMoreElements()) {
          Logger l = (Logger) en.nextElement();
          l.info("New day has come: " + dt +
              ". Software version: " + DaemonVersion.version);
        }

        processDirs();
      }
    } catch (InterruptedException ie) {
      // Restoring the interrupt flag and returning ends the task; an interrupt during either sleep
      // lands here.
      Thread.currentThread().interrupt();
    }
  }

  private void processDirs() {
    log.info("Process dirs");

    log.info("Send free space");
    File file = new File(PathUtils.getAppHome());
    // Usable space is sent in MiB: 5368709120 bytes divided by 1048576 gives 5120.
    clientInterface.sendSpace((int) (file.getUsableSpace() / (1024L * 1024L)));

    log.info("Clean");
    // Listing is not recursive, so each nested log directory is cleaned on its own. Cleaning runs
    // before compressing, so archives made on earlier days are also removed once they are 90 days
    // old.
    cleanDirectory(PathUtils.getAppHome() + "/log/card/");
    cleanDirectory(PathUtils.getAppHome() + "/log/add/leoframes/");
    cleanDirectory(PathUtils.getAppHome() + "/log/add/");
    cleanDirectory(PathUtils.getAppHome() + "/log/");
    cleanDirectory(Configuration.getInstance().getMppkPath() + File.separator + "PathToUploadData" + File.separator);

    log.info("Compress");
    compressFiles(PathUtils.getAppHome() + "/log/card/");
    compressFiles(PathUtils.getAppHome() + "/log/add/leoframes/");
    compressFiles(PathUtils.getAppHome() + "/log/add/");
    compressFiles(PathUtils.getAppHome() + "/log/");

    log.info("Job well done!");
  }

  // Removes files older than 90 days
  private void cleanDirectory(String path) {
    long now = System.currentTimeMillis();
    int count = 0;
    File dir = new File(path);
    if (dir.isDirectory()) {
      File[] fs = dir.listFiles();
      if (fs != null) {
        // Only regular files are deleted; subdirectories are left in place.
        for (File f : fs) {
          // 90 days in milliseconds; DAY is a long, so the product does not overflow int.
          if (f != null && f.isFile() && (now - f.lastModified()) > 90 * DAY) {
            f.delete();
            count++;
          }
        }
      }
    }
  }

  /**
   * Zips each rotated log in dir into a sibling archive and deletes the original. A file qualifies
   * when it is a regular file, its path contains .log., it does not end with .zip and it was
   * modified more than two days ago; app.log.3 becomes app.log.3.zip holding one entry named
   * app.log.3.txt. The .zip test keeps the archives themselves from being zipped again on later
   * runs.
   */
  private void compressFiles(String dir) {
    byte[] buf = new byte[1000];

    File[] files = new File(dir).listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.isFile() && pathname.getAbsolutePath().contains(".log.") && !pathname.getAbsolutePath().endsWith(".zip") && (System.currentTimeMillis() - pathname.lastModified() > 2L * DAY);
      }
    });

    if (files != null && files.length > 0) {
      for (File f : files) {
        ZipOutputStream zos = null;
        try {
          zos = new ZipOutputStream(new FileOutputStream(f.getAbsolutePath() + ".zip"));
          zos.setLevel(Deflater.BEST_COMPRESSION);
          ZipEntry ze = new ZipEntry(f.getName() + ".txt");
          InputStream is = null;
          try {
            zos.putNextEntry(ze);

            is = new BufferedInputStream(new FileInputStream(f));
            int read;
            // read returns -1 at end of stream; a zero-length read writes nothing and the loop
            // continues.
            while ((read = is.read(buf)) >= 0) {
              zos.write(buf, 0, read);
            }
          } catch (IOException ioe) {
            log.info("Ошибка при создании архива", ioe);
          } finally {
            IOUtils.closeQuietly(is);
            try {
              // The entry is closed here even after a copy error, and any failure while closing it
              // is ignored.
              zos.closeEntry();
            } catch (Exception e) {
            }
          }

          f.delete();
        } catch (Exception ex) {
          log.info("Ошибка при создании архива2", ex);
        } finally {
          // Closing zos finishes the archive; each file gets its own stream, so a failure on one
          // does not affect the rest.
          IOUtils.closeQuietly(zos);
        }
      }
    }
  }
}
