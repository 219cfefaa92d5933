package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.Date;

/**
 * Сведения о компьютере автомата для сервера.
 */
public class SystemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a plain mutable bean. Every field starts as null or zero and is sent that way unless
	 * its setter was called.
	 */
	private int osType;
	private String osName;
	private String osVersion;
	private String kernelVersion;
	/**
	 * Version fields are free text, and nothing here parses or compares them.
	 */
	private String javaVersion;
	private String appVersion;
	private String cpuName;
	private int cpuCount;
	private int cpuFreq;
	/**
	 * Sizes and frequencies are plain ints. No unit or range is enforced, and nothing above
	 * Integer.MAX_VALUE fits.
	 */
	private int memSize;
	private int memFreq;
	private int swapSize;
	private int hddSize;
	/**
	 * Serial strings are stored as given, including null or empty values.
	 */
	private String hddSerial;
	private int appMem;
	private String mbVendor;
	private String mbModel;
	private String mbSerial;
	private String videoCard;
	/**
	 * displaysCount is not checked against display1 and display2. The display slots are filled
	 * independently of the count.
	 */
	private int displaysCount;
	private String display1;
	private String display1Serial;
	private String display2;
	private String display2Serial;
	private String invNumber;
	private String skinVersion;
	private String homePath;
	private Date cnfModificationDate;
	private long cnfCrc;
	/**
	 * The array is held by reference, so later changes by the caller appear in this object.
	 */
	private FileInfo[] files;

	public SystemInfo() {
	}

	public int getOsType() {
		return osType;
	}

	public void setOsType(int osType) {
		this.osType = osType;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getKernelVersion() {
		return kernelVersion;
	}

	public void setKernelVersion(String kernelVersion) {
		this.kernelVersion = kernelVersion;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getCpuName() {
		return cpuName;
	}

	public void setCpuName(String cpuName) {
		this.cpuName = cpuName;
	}

	public int getCpuCount() {
		return cpuCount;
	}

	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}

	public int getCpuFreq() {
		return cpuFreq;
	}

	public void setCpuFreq(int cpuFreq) {
		this.cpuFreq = cpuFreq;
	}

	public int getMemSize() {
		return memSize;
	}

	public void setMemSize(int memSize) {
		this.memSize = memSize;
	}

	public int getMemFreq() {
		return memFreq;
	}

	public void setMemFreq(int memFreq) {
		this.memFreq = memFreq;
	}

	public int getSwapSize() {
		return swapSize;
	}

	public void setSwapSize(int swapSize) {
		this.swapSize = swapSize;
	}

	public int getHddSize() {
		return hddSize;
	}

	public void setHddSize(int hddSize) {
		this.hddSize = hddSize;
	}

	public String getHddSerial() {
		return hddSerial;
	}

	public void setHddSerial(String hddSerial) {
		this.hddSerial = hddSerial;
	}

	public int getAppMem() {
		return appMem;
	}

	public void setAppMem(int appMem) {
		this.appMem = appMem;
	}

	public String getMbVendor() {
		return mbVendor;
	}

	public void setMbVendor(String mbVendor) {
		this.mbVendor = mbVendor;
	}

	public String getMbModel() {
		return mbModel;
	}

	public void setMbModel(String mbModel) {
		this.mbModel = mbModel;
	}

	public String getMbSerial() {
		return mbSerial;
	}

	public void setMbSerial(String mbSerial) {
		this.mbSerial = mbSerial;
	}

	public String getVideoCard() {
		return videoCard;
	}

	public void setVideoCard(String videoCard) {
		this.videoCard = videoCard;
	}

	public int getDisplaysCount() {
		return displaysCount;
	}

	public void setDisplaysCount(int displaysCount) {
		this.displaysCount = displaysCount;
	}

	public String getDisplay1() {
		return display1;
	}

	public void setDisplay1(String display1) {
		this.display1 = display1;
	}

	public String getDisplay1Serial() {
		return display1Serial;
	}

	public void setDisplay1Serial(String display1Serial) {
		this.display1Serial = display1Serial;
	}

	public String getDisplay2() {
		return display2;
	}

	public void setDisplay2(String display2) {
		this.display2 = display2;
	}

	public String getDisplay2Serial() {
		return display2Serial;
	}

	public void setDisplay2Serial(String display2Serial) {
		this.display2Serial = display2Serial;
	}

	public String getInvNumber() {
		return invNumber;
	}

	public void setInvNumber(String invNumber) {
		this.invNumber = invNumber;
	}

	public String getSkinVersion() {
		return skinVersion;
	}

	public void setSkinVersion(String skinVersion) {
		this.skinVersion = skinVersion;
	}

	public String getHomePath() {
		return homePath;
	}

	public void setHomePath(String homePath) {
		this.homePath = homePath;
	}

	public Date getCnfModificationDate() {
		return cnfModificationDate;
	}

	public void setCnfModificationDate(Date cnfModificationDate) {
		this.cnfModificationDate = cnfModificationDate;
	}

	public long getCnfCrc() {
		return cnfCrc;
	}

	public void setCnfCrc(long cnfCrc) {
		this.cnfCrc = cnfCrc;
	}

	public FileInfo[] getFiles() {
		return files;
	}

	/**
	 * Stores the caller's array itself without copying. A null argument is kept as null.
	 */
	public void setFiles(FileInfo[] files) {
		this.files = files;
	}

	@Override
	public String toString() {
		return "SystemInfo[osType=" + osType + ", osName=" + osName + ", osVersion=" + osVersion + ", kernelVersion=" + kernelVersion + ", javaVersion=" + javaVersion + ", appVersion=" + appVersion + ", cpuName=" + cpuName + ", cpuCount=" + cpuCount + ", cpuFreq=" + cpuFreq + ", memSize=" + memSize + ", memFreq=" + memFreq + ", swapSize=" + swapSize + ", hddSize=" + hddSize + ", hddSerial=" + hddSerial + ", appMem=" + appMem + ", mbVendor=" + mbVendor + ", mbModel=" + mbModel + ", mbSerial=" + mbSerial + ", videoCard=" + videoCard + ", displaysCount=" + displaysCount + ", display1=" + display1 + ", display1Serial=" + display1Serial + ", display2=" + display2 + ", display2Serial=" + display2Serial + ", invNumber=" + invNumber + ", skinVersion=" + skinVersion + ", homePath=" + homePath + ", cnfModificationDate=" + cnfModificationDate + ", cnfCrc=" + cnfCrc + ", files=" + files + "]";
	}
}
