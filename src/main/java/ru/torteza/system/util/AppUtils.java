/*
 * Finds HotSpot JVM crash logs, the hs_err_pid files, in the application home, the user home and
 * the working directory. It returns them as one list ordered from oldest to newest by modification
 * time.
 */
package ru.torteza.system.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;

public class AppUtils {

    public static List<File> getDumps() {
        // A set, so a directory named by more than one of the three properties is scanned once and
        // its files are not listed twice.
        Set<File> paths = new HashSet<File>();
        paths.add(new File(PathUtils.getAppHome()));
        paths.add(new File(SystemProp.getUserHome()));
        paths.add(new File(SystemProp.getUserDir()));
        List<File> res = new LinkedList<File>();
        for (File path : paths) {
            res.addAll(getFiles(path));
        }
        Collections.sort(res, new Sorter());
        return res;
    }

    private static List<File> getFiles(File path) {
        Logger.getLogger("app").debug("AppUtils.getFiles: " + path);
        File[] files = path.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // The pattern must match the whole absolute path, so the name has to end in
                // hs_err_pid, one to five digits and .log; a six-digit pid does not match.
                return pathname.isFile() && pathname.getAbsolutePath().matches(".*hs_err_pid\\d{1,5}\\.log");
            }
        });
        // listFiles gives null when the path is not a directory or cannot be read, and that
        // becomes an empty list so getDumps still gets a list.
        return files == null ? new ArrayList<File>() : Arrays.asList(files);
    }

    private static class Sorter implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            return Long.valueOf(o1.lastModified()).compareTo(Long.valueOf(o2.lastModified()));
        }
    }
}
