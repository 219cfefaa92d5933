/*
 * Plain mutable holder for four long values: crc, version, minVersion and maxVersion. It has
 * setters and getters but no checks between the values, and each value is 0 until it is set.
 */
package ru.torteza.module.input.mobile;

public class DefectorsVersion {
    private long crc;
    private long version;
    private long minVersion;
    private long maxVersion;

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(long minVersion) {
        this.minVersion = minVersion;
    }

    public long getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(long maxVersion) {
        this.maxVersion = maxVersion;
    }

    @Override
    public String toString() {
        // A fresh instance prints DefectorsVersion{crc=0, version=0, minVersion=0, maxVersion=0}.
        return "DefectorsVersion{" +
                "crc=" + crc +
                ", version=" + version +
                ", minVersion=" + minVersion +
                ", maxVersion=" + maxVersion +
                '}';
    }
}
