/*
 * Gathers environment data for the server: risk factors from SystemChecker with details of
 * readable service driver files, touchscreen details from a text dump, and a full SystemInfo.
 * getPcInfo picks the Windows or Linux builder, then setCommonInfo adds memory, disk serial,
 * version, CPU, motherboard, video, memory speed and display data. Most of these come from text
 * dumps under resources/dmi in the application home, matched with regular expressions. A missing
 * dump just leaves its fields unset, and CPU name and count fall back to SerialExtractorApi and
 * the JVM.
 */
package ru.torteza.application.system;

import com.sun.management.OperatingSystemMXBean;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import ru.torteza.app.DaemonVersion;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.security.RiskFactors;
import ru.torteza.security.Service;
import ru.torteza.security.SystemChecker;
import ru.torteza.srv.api.oth.FileInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.security.SystemService;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.HashUtils;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.hwd.SerialExtractorApi;

/**
 * Класс для сбора информации об окружении
 */
public class PcInfoCollector {

    /**
     * Возвращает список файлов, которые указывают на то что окружение может быть модифицированно, то есть там таится опасность
     */
    public static EnvRiskFactors getEvnRiskFactors() {
        RiskFactors rf = SystemChecker.check();
        List<FileInfo> infos = new LinkedList<FileInfo>();
        List<SystemService> ssrvs = new LinkedList<SystemService>();
        for (Service s : rf.getServices()) {
            File f = s.getDriver();
            // Services whose driver file cannot be read are left out of both arrays, so the file
            // and service arrays keep the same length and order.
            if (f.canRead()) {
                infos.add(new FileInfo(s.getDriver().getAbsolutePath(),
                        s.getDriver().length(),
                        s.getDriver().lastModified(),
                        HashUtils.calculateCRC32Checksum(s.getDriver())));
                ssrvs.add(new SystemService(s.getName(), s.getDescription(), f));
            }
        }
        return new EnvRiskFactors(rf.getFactors(),
                infos.toArray(new FileInfo[infos.size()]),
                ssrvs.toArray(new SystemService[ssrvs.size()]),
                rf.getPorts());
    }

    public static DeviceInfo getSensorInfo() {
        DeviceInfo info = new DeviceInfo(DeviceType.TouchScreen);
        // читаем dmi
        String src = readTextFile(PathUtils.getAppHome() + "/resources/dmi/touchscreen");
        // Each field is the first KEY=value match, e.g. a line ID_VENDOR=abc gives vendor abc; an
        // absent key leaves null, and an absent revision gives the text rev=null.
        if (src != null) {
            info.setVendor(readParam(src, "ID_VENDOR=(.+)"));
            info.setModel(readParam(src, "ID_MODEL=(.+)"));
            info.setPort(readParam(src, "DEVNAME=(.+)"));
            info.setSerial(readParam(src, "ID_SERIAL=(.+)"));
            info.setInfo("rev=" + readParam(src, "ID_REVISION=(.+)"));
        }

        return info;
    }

    /**
     * Возвращает информацию о системе
     */
    public static SystemInfo getPcInfo() {
        SystemInfo si = null;

        // 2 - Windows
        if (OsDetector.current() == OsDetector.WINDOWS) {
            si = WindowsSystem.getPcInfo();
        } else {
            si = LinuxSystem.getPcInfo();
        }
        setCommonInfo(si);
        return si;
    }

    private static void setCommonInfo(SystemInfo info) {
        OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

        info.setOsType(OsDetector.current());
        info.setJavaVersion(SystemProp.getJavaVersion());
        // Byte counts become whole megabytes by two divisions by 1024, e.g. 8,589,934,592 bytes
        // gives 8192.
        info.setMemSize((int) (bean.getTotalPhysicalMemorySize() / 1024 / 1024));
        info.setSwapSize((int) (bean.getTotalSwapSpaceSize() / 1024 / 1024));

        info.setHddSerial(SerialExtractorApi.getInstance().getHddSerial());
        // версия приложения
        info.setAppVersion(DaemonVersion.version + "/" + DaemonUtil.getUpdateBuild());
        // максимальный объем памяти приложения
        info.setAppMem((int) (Runtime.getRuntime().maxMemory() / 1024 / 1024));

        // читаем dmi
        String cpu = readTextFile(PathUtils.getAppHome() + "/resources/dmi/cpu");
        if (cpu != null) {
            info.setCpuName(readParam(cpu, "Version: (.+)"));
            // Only an all-digit capture is parsed, e.g. Max Speed: 3600 MHz gives 3600.
            String speed = readParam(cpu, "Max Speed: (\\d+) MHz");
            if (speed != null && speed.matches("^\\d+$")) {
                info.setCpuFreq(Short.parseShort(speed));
            }
            String cores = readParam(cpu, "Core Count: (\\d+)");
            if (cores != null && cores.matches("^\\d+$")) {
                info.setCpuCount(Short.parseShort(cores));
            }
        }

        // информация о процессоре
        if (info.getCpuName() == null || info.getCpuName().trim().isEmpty()) {
            // Used only when the dump gave no usable name; a blank result is trimmed to the empty
            // string.
            String procName = SerialExtractorApi.getInstance().getProcessorName();
            info.setCpuName(procName == null ? null : procName.trim());
        }

        // количество процесоров
        if (info.getCpuCount() == 0) {
            // A count still zero after the dump means it was not found there, so the JVM's
            // available processor count is used instead.
            info.setCpuCount(bean.getAvailableProcessors());
        }

        String mb = readTextFile(PathUtils.getAppHome() + "/resources/dmi/motherboard");
        if (mb != null) {
            info.setMbVendor(readParam(mb, "Manufacturer: (.+)"));
            info.setMbModel(readParam(mb, "Product Name: (.+)"));
            info.setMbSerial(readParam(mb, "Serial Number: (.+)"));
        }

        String name = readTextFile(PathUtils.getAppHome() + "/resources/dmi/video");
        if (name != null) {
            name = name.trim();
            // Only when the whole trimmed text is a single line containing that marker is it cut
            // down to the device name after the colon; otherwise the whole text is kept. Control
            // characters are then replaced with ?.
            if (name.matches("^.*VGA compatible controller:.*$")) {
                name = readParam(name, ".*VGA compatible controller: (.+)");
            }
            info.setVideoCard(name != null ? name.replaceAll("\\p{C}", "?") : null);
        }

        mb = readTextFile(PathUtils.getAppHome() + "/resources/dmi/mem");
        if (mb != null) {
            try {
                // A missing Speed line or a non-numeric value throws inside this try and leaves
                // the memory frequency unset.
                info.setMemFreq(Short.parseShort(readParam(mb, "Speed: (.+) MHz")));
            } catch (Exception ex) {
            }
        }

        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            info.setDisplaysCount(gs.length);
            // Only the first two screens are described, as width x height plus bit depth and
            // refresh rate when a display mode exists, e.g. 1920x1080,32,60; the count still
            // covers all screens, and any failure leaves the remaining values unset.
            for (int j = 0; j < gs.length && j < 2; j++) {
                GraphicsDevice gd = gs[j];
                Rectangle r = gd.getDefaultConfiguration().getBounds();
                String display = "" + r.width + "x" + r.height;
                DisplayMode dm = gd.getDisplayMode();
                if (dm != null) {
                    display += "," + dm.getBitDepth() + "," + dm.getRefreshRate();
                }
                if (j == 0) {
                    info.setDisplay1(display);
                } else {
                    info.setDisplay2(display);
                }
            }
        } catch (Exception ex) {
        }

        File cnf = PathUtils.getFilePath("configuration.xml");
        info.setCnfCrc(HashUtils.calculateCRC32Checksum(cnf));
        info.setCnfModificationDate(new Date(cnf.lastModified()));
    }

    /**
     * Returns null on any read failure, including a missing file, and callers treat that as no
     * dump available.
     */
    private static String readTextFile(String filePath) {
        try {
            return FileUtils.readFileToString(new File(filePath), "utf-8");
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns the first capture group of the first match, trimmed, or null when nothing matches;
     * each pattern must define group 1.
     */
    private static String readParam(String data, String ptn) {
        Pattern pattern = Pattern.compile(ptn);
        Matcher matcher = pattern.matcher(data);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }
}
