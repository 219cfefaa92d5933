/*
 * Walks a directory tree with Commons IO and collects every entry whose permissions are too narrow
 * for the current process.
 */
package ru.torteza.application.disk;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.io.DirectoryWalker;

public class BadPermissionWalker extends DirectoryWalker<File> {
  public LinkedList<File> getFiles(File startDirectory) throws IOException {
    LinkedList<File> files = new LinkedList<File>();
    this.walk(startDirectory, files);
    return files;
  }

  /**
   * Flags a directory that lacks any of read, write or execute, and returns true so the walk still
   * descends into it.
   */
  protected boolean handleDirectory(File directory, int depth,
                                    Collection<File> results) throws IOException {
    if (directory.isDirectory()) {
      if (!directory.canRead() || !directory.canWrite() || !directory.canExecute()) {
        results.add(directory);
      }
    }

    return true;  // traverse sub directories.
  }

  /**
   * Files need only read and write; a missing execute bit is not reported.
   */
  protected void handleFile(File file, int depth, Collection<File> results) throws IOException {
    if (file.isFile()) {
      if (!file.canRead() || !file.canWrite()) {
        results.add(file);
      }
    }
  }
}
