/*
 * Builds a SystemInfo for Windows from the OS management bean's name and version, the total size
 * of the drive holding the application home, the checksum and modification time of
 * configuration.xml, and a list of application files with relative paths, sizes, times and CRC32
 * values.
 */
package ru.torteza.application.system;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.oth.FileInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.system.util.HashUtils;
import ru.torteza.system.util.PathUtils;

class WindowsSystem {

    /**
     * Возвращает информацию о системе
     */
    public static SystemInfo getPcInfo() {
        OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        SystemInfo info = new SystemInfo();
        info.setOsName(bean.getName());
        info.setOsVersion(bean.getVersion());

        File file = new File(PathUtils.getAppHome());
        // Bytes become whole gigabytes by three divisions by 1024, e.g. 500,107,862,016 bytes
        // gives 465.
        info.setHddSize((int) (file.getTotalSpace() / 1024 / 1024 / 1024));
        File cnf = PathUtils.getFilePath("configuration.xml");
        info.setCnfCrc(HashUtils.calculateCRC32Checksum(cnf));
        info.setCnfModificationDate(new Date(cnf.lastModified()));

        try {
            List<FileInfo> files = new LinkedList<FileInfo>();
            for (File f : PathUtils.getFiles()) {
                // A failure while listing or hashing is only logged and leaves files unset.
                files.add(new FileInfo(f.getAbsolutePath().replace(PathUtils.getAppHome() + File.separator, ""), f.length(), f.lastModified(), HashUtils.calculateCRC32Checksum(f)));
            }
            info.setFiles(files.toArray(new FileInfo[files.size()]));
        } catch (Exception ex) {
            Logger.getLogger("app").error(ex.getMessage() + " AppHome='" + PathUtils.getAppHome() + "' " + PathUtils.getFiles());
        }

        return info;
    }
}
