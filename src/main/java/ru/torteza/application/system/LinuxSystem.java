/*
 * Builds a SystemInfo for Linux: kernel version from the OS management bean, distribution name and
 * version from release files, checksum and modification time of configuration.xml, and size,
 * modification time and CRC32 of each file from PathUtils.getFiles with paths made relative to the
 * application home.
 */
package ru.torteza.application.system;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.srv.api.oth.FileInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.system.util.HashUtils;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;

class LinuxSystem {

    /**
     * Возвращает информацию о системе
     */
    public static SystemInfo getPcInfo() {
        OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        SystemInfo info = new SystemInfo();
        info.setOsType(OsDetector.current());
        info.setKernelVersion(bean.getVersion());
        Properties prop = new Properties();
        try {
            // /etc/lsb-release is read as key=value properties; any failure, including a missing
            // file, falls through to the other release files.
            prop.load(new FileReader("/etc/lsb-release"));
            info.setOsName(prop.getProperty("DISTRIB_ID"));
            info.setOsVersion(prop.getProperty("DISTRIB_RELEASE"));
        } catch (Exception ex) {
            // попытка определить тип Linux для Red Hat
            try {
                String release = FileUtils.readFileToString(new File("/etc/redhat-release"));
                // The text is split on single spaces and the first and third words are taken, so
                // "Name release 7.9 (x)" gives name "Name" and version "7.9"; fewer than three
                // words leaves both unset.
                String[] paths = release.split(" ");
                if (paths.length >= 3) {
                    info.setOsName(paths[0].trim());
                    info.setOsVersion(paths[2].trim());
                }
            } catch (IOException ioEx) {
                // попытка определить тип Linux для Ubuntu или Debian
                try {
                    // Reached only when /etc/redhat-release cannot be read; the same
                    // first-and-third-word rule applies after trimming the whole text.
                    String release = FileUtils.readFileToString(new File("/etc/issue")).trim();
                    String[] paths = release.split(" ");
                    if (paths.length >= 3) {
                        info.setOsName(paths[0].trim());
                        info.setOsVersion(paths[2].trim());
                    }
                } catch (IOException ioEx1) {
                }
            }
        }

        File cnf = PathUtils.getFilePath("configuration.xml");
        info.setCnfCrc(HashUtils.calculateCRC32Checksum(cnf));
        info.setCnfModificationDate(new Date(cnf.lastModified()));

        try {
            List<FileInfo> files = new LinkedList<FileInfo>();
            for (File f : PathUtils.getFiles()) {
                // Removing the application home plus separator yields a relative path; a failure
                // anywhere in the loop is logged and leaves files unset.
                files.add(new FileInfo(f.getAbsolutePath().replace(PathUtils.getAppHome() + File.separator, ""), f.length(), f.lastModified(), HashUtils.calculateCRC32Checksum(f)));
            }
            info.setFiles(files.toArray(new FileInfo[files.size()]));
        } catch (Exception ex) {
            Logger.getLogger("app").error(ex.getMessage() + " AppHome='" + PathUtils.getAppHome() + "' " + PathUtils.getFiles());
        }
        return info;
    }
}
