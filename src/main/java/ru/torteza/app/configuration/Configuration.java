/*
 * Keeps the application's device, GUI, proxy and server-connector settings in one lazily created
 * instance, loaded from configuration.xml in the application home and saved back there. The first
 * getInstance call runs the constructor, which calls readConfiguration; that method parses the
 * file with dom4j section by section, most sections in their own try, so a bad section is logged
 * and skipped while later ones still load. Callers change fields through plain setters, and
 * updateConfiguration rebuilds the whole XML tree from the current fields and overwrites the file.
 * Serial line settings are kept apart from the devices: saving gathers them into a serial-ports
 * section keyed by port name, and loading looks each device's port up there by name.
 */
package ru.torteza.app.configuration;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.Rendering;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.present.DispenserNetworkOptions;
import ru.torteza.hardware.device.present.DispenserOptions;
import ru.torteza.hardware.device.print.ipp.IppPrinterOptions;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDogDescriptor;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.hardware.device.watchdog.WatchDogSettings;
import ru.torteza.io.Port;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorType;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;

/**
 * Класс конфигурации приложения.
 * <p>
 * Класс Configuration является основным классом конфигурации
 * приложения. В нем производится чтение и
 * сохранение настроек приложения.</p>
 *
 * @see ConfigurationException
 */
public class Configuration {
    /**
     * The single shared instance, assigned once by getInstance and not reset anywhere here, so
     * readConfiguration and every setter act on this one object.
     */
    private static Configuration instance;
    /**
     * Logger named "start"; the constructor turns additivity off, so its messages go only to
     * appenders attached to this logger and not to parent or root appenders.
     */
    private Logger log;
    /**
     * The application home as checked by FileUtil.checkDir in readConfiguration; getApplicationDir
     * and both the read path and the write path of configuration.xml depend on it, so it must be
     * set before updateConfiguration runs.
     */
    private File baseDir;

    // конфигурация приёмника купюр
    private DeviceConfiguration<SerialPort> cashAcceptorConfiguration;

    // конфигурация приёмника монет
    private DeviceConfiguration<SerialPort> coinAcceptorConfiguration;

    // конфигурация монетной выдачи
    private DeviceConfiguration<SerialPort> coinHopperConfiguration;

    // конфигурация кард-ридера
    private CardReaderConfiguration<Port> cardReaderConfiguration;

    // конфигурация пинпада
    private DeviceConfiguration<SerialPort> pinpadConfiguration;

    // конфигурация безконтактного считывателя
    private DeviceConfiguration<SerialPort> readerConfiguration;

    // конфигурация дисменсера карт
    private DeviceConfiguration<SerialPort> cvdConfiguration;

    // конфигурация pos-терминала
    private PosConfiguration<SerialPort> posConfiguration;

    // конфигурация дисменсера наличности
    private CdmConfiguration cdmConfiguration;

    // конфигурация принтера
    private DeviceClass printerClass;
    /**
     * Taken from the pos-printer handler attribute with valueOf, so a missing attribute reads as
     * an empty string rather than null, and the next save then writes handler="" because only null
     * suppresses the attribute.
     */
    private String printHandler;
    /**
     * Starts true; readConfiguration overwrites it only when use-pne-sensor is present and
     * non-empty, so files without the attribute keep the sensor in use.
     */
    private boolean usePaperNearEndSensor = true;
    /**
     * The POS printer may sit on a serial, parallel or USB port, hence the general Port type; the
     * fiscal printer below is built only on a SerialPort.
     */
    private DeviceConfiguration<Port> posPrinterConfiguration;
    private DeviceConfiguration<SerialPort> fiscalPrinterConfiguration;
    /**
     * Read from the fiscal-printer printer-mode attribute with parseBoolean, so any text other
     * than "true" in any case gives false; it is saved only inside the fiscal-printer element.
     */
    private boolean fiscalPrinterMode;
    /**
     * posPrinterOptions, kkmOptions and ippPrinterOptions are each rebuilt by readConfiguration
     * only when the printer class read from the file matches; the other two keep whatever they
     * held before.
     */
    private PosPrinterOptions posPrinterOptions;
    private KkmOptions kkmOptions;
    private String ippPrinterName;
    private IppPrinterOptions ippPrinterOptions;

    // конфигурация сторожевого таймера
    private DeviceConfiguration<SerialPort> watchDogConfiguration;

    // конфигурация модема
    private DeviceConfiguration<SerialPort> modemConfiguration;
    /**
     * The USSD and software-watchdog flags are loaded from children of the modem element, so they
     * keep their previous values when the file has no modem.
     */
    private boolean ussdCheck;
    private boolean softwareWatchDogUse;
    private boolean ussdAutoRequest;
    private String ussdRequest;
    /**
     * The constructor sets this to true before reading; readConfiguration replaces it only when a
     * modem-system element exists, so a file without that element leaves PPP switched on.
     */
    private boolean pppUse;
    private String pppName;

    /**
     * Decides whether barcodeScannerConfiguration is built on load and whether its driver and port
     * are written on save; only Serial and KeyboardEvent use them.
     */
    private BarcodeScannerType barcodeScannerType;
    private DeviceConfiguration<SerialPort> barcodeScannerConfiguration;

    /**
     * Boxed so that null can mean "not configured": the gui element gets on-top and show-cursor
     * attributes only when these are non-null, and readConfiguration sets them only from non-empty
     * attributes.
     */
    private Boolean onTop;
    private Boolean showCursor;
    /**
     * Copied straight from the screen-size attribute; a gui element without it leaves an empty
     * string here, which the next save writes back as screen-size="".
     */
    private String screenSize;
    /**
     * A null value is saved as Rendering.Quality; a rendering name in the file that
     * Rendering.valueOf rejects is swallowed on load and leaves this unchanged.
     */
    private Rendering rendering;
    /**
     * Proxy settings are plain strings, the port included; readConfiguration fills them with
     * attributeValue, so missing attributes become null and are then left out on save.
     */
    private boolean useProxy;
    private String proxyHost;
    private String proxyPort;
    private boolean authProxy;
    private String proxyUser;
    private String proxyPassword;

    // параметры сторожевого таймера
    private WatchDogSettings watchDogSettings;

    // параметры соединения с сервером
    private ConnectorConfiguration defaultConnectorConfiguration;
    /**
     * Every connector written under the server element; setDefaultConnectorConfiguration keeps the
     * default connector a member of this set by replacing any entry with the same name.
     */
    private Set<ConnectorConfiguration> connectorConfigurations;

    // тип авторизационного модуля
    private String cardModuleType;

    // тип модуля выдачи подарков
    private PresentConfiguration presentConfiguration;

    // фискальный контроллер
    private FiscalControllerConfiguration fiscalControllerConfiguration;

    // прокси считыватель
    private DeviceType proximityType;
    /**
     * Used only when proximityType is RosanProximityReader; in that case it replaces the serial
     * port that the other reader types need.
     */
    private String mppkPath;

    /**
     * The logger must exist before readConfiguration runs because reading logs throughout; pppUse
     * is set first so that it acts as the default the file can override.
     */
    private Configuration() {
        log = Logger.getLogger("start");
        log.setAdditivity(false);
        pppUse = true;
        try {
            readConfiguration();
        } catch (Throwable ex) {
            // ошибки чтения конфигурации здесь игнорируются
        }
    }

    /**
     * Функция получения сигелетона конфигурации приложения.
     *
     * @return объект синглетон конфигурации
     */
    public static synchronized Configuration getInstance() {
        // Synchronized, so two threads making the first call cannot both build an instance and
        // read the file twice; later calls just return the stored object.
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    public String getApplicationDir() {
        // Depends on baseDir, which only readConfiguration sets.
        return baseDir.getAbsolutePath();
    }

    /**
     * Возвращает текущую локаль
     *
     * @return текущая локаль
     */
    public Locale getLocale() {
        // Returns the JVM default locale at call time; nothing in this class stores or changes a
        // locale.
        return Locale.getDefault();
    }

    public boolean isUsePaperNearEndSensor() {
        return usePaperNearEndSensor;
    }

    public void setUsePaperNearEndSensor(boolean usePaperNearEndSensor) {
        this.usePaperNearEndSensor = usePaperNearEndSensor;
    }

    public void setCashAcceptorConfiguration(DeviceConfiguration<SerialPort> cashAcceptorConfiguration) {
        this.cashAcceptorConfiguration = cashAcceptorConfiguration;
    }

    public DeviceConfiguration<SerialPort> getCashAcceptorConfiguration() {
        return cashAcceptorConfiguration;
    }

    public CardReaderConfiguration<Port> getCardReaderConfiguration() {
        return cardReaderConfiguration;
    }

    public void setCardReaderConfiguration(CardReaderConfiguration<Port> cardReaderConfiguration) {
        this.cardReaderConfiguration = cardReaderConfiguration;
    }

    public DeviceConfiguration<SerialPort> getCoinAcceptorConfiguration() {
        return coinAcceptorConfiguration;
    }

    public DeviceConfiguration<SerialPort> getCvdConfiguration() {
        return cvdConfiguration;
    }

    public void setCvdConfiguration(DeviceConfiguration<SerialPort> cvdConfiguration) {
        this.cvdConfiguration = cvdConfiguration;
    }

    public PosConfiguration<SerialPort> getPosConfiguration() {
        return posConfiguration;
    }

    public void setPosConfiguration(PosConfiguration<SerialPort> posConfiguration) {
        this.posConfiguration = posConfiguration;
    }

    public void setCoinAcceptorConfiguration(DeviceConfiguration<SerialPort> coinAcceptorConfiguration) {
        this.coinAcceptorConfiguration = coinAcceptorConfiguration;
    }

    public void setPosPrinterConfiguration(DeviceConfiguration<Port> posPrinterConfiguration) {
        this.posPrinterConfiguration = posPrinterConfiguration;
    }

    public void setFiscalPrinterConfiguration(DeviceConfiguration<SerialPort> fiscalPrinterConfiguration) {
        this.fiscalPrinterConfiguration = fiscalPrinterConfiguration;
    }

    public DeviceConfiguration<SerialPort> getFiscalPrinterConfiguration() {
        return fiscalPrinterConfiguration;
    }

    public DeviceConfiguration<Port> getPosPrinterConfiguration() {
        return posPrinterConfiguration;
    }

    public void setPosPrinterOptions(PosPrinterOptions posPrinterOptions) {
        this.posPrinterOptions = posPrinterOptions;
    }

    public PosPrinterOptions getPosPrinterOptions() {
        return posPrinterOptions;
    }

    public IppPrinterOptions getIppPrinterOptions() {
        // When no IPP options were read, a fresh default object is returned without being stored,
        // so changes made to it are lost unless handed back through setIppPrinterOptions.
        if (ippPrinterOptions == null) {
            return new IppPrinterOptions();
        }
        return ippPrinterOptions;
    }

    public void setIppPrinterOptions(IppPrinterOptions ippPrinterOptions) {
        this.ippPrinterOptions = ippPrinterOptions;
    }

    public void setWatchDogConfiguration(DeviceConfiguration<SerialPort> watchDogConfiguration) {
        this.watchDogConfiguration = watchDogConfiguration;
    }

    public DeviceConfiguration<SerialPort> getWatchDogConfiguration() {
        return watchDogConfiguration;
    }

    public DeviceConfiguration<SerialPort> getPinpadConfiguration() {
        return pinpadConfiguration;
    }

    public void setPinpadConfiguration(DeviceConfiguration<SerialPort> pinpadConfiguration) {
        this.pinpadConfiguration = pinpadConfiguration;
    }

    public DeviceClass getPrinterClass() {
        return printerClass;
    }

    public void setPrinterClass(DeviceClass printerClass) {
        this.printerClass = printerClass;
    }

    public ConnectorConfiguration getDefaultConnectorConfiguration() {
        return defaultConnectorConfiguration;
    }

    public DeviceConfiguration<SerialPort> getModemConfiguration() {
        return modemConfiguration;
    }

    public void setModemConfiguration(DeviceConfiguration<SerialPort> modemConfiguration) {
        this.modemConfiguration = modemConfiguration;
    }

    public FiscalControllerConfiguration getFiscalControllerConfiguration() {
        return fiscalControllerConfiguration;
    }

    public void setFiscalControllerConfiguration(FiscalControllerConfiguration fiscalControllerConfiguration) {
        this.fiscalControllerConfiguration = fiscalControllerConfiguration;
    }

    public boolean isPppUse() {
        return pppUse;
    }

    public void setPppUse(boolean pppUse) {
        this.pppUse = pppUse;
    }

    public boolean isUssdCheck() {
        return ussdCheck;
    }

    public void setUssdCheck(boolean ussdCheck) {
        this.ussdCheck = ussdCheck;
    }

    public boolean isSoftwareWatchDogUse() {
        return softwareWatchDogUse;
    }

    public void setSoftwareWatchDogUse(boolean softwareWatchDogUse) {
        this.softwareWatchDogUse = softwareWatchDogUse;
    }

    public String getUssdRequest() {
        return ussdRequest;
    }

    public void setUssdRequest(String ussdRequest) {
        this.ussdRequest = ussdRequest;
    }

    public boolean isUssdAutoRequest() {
        return ussdAutoRequest;
    }

    public void setUssdAutoRequest(boolean ussdAutoRequest) {
        this.ussdAutoRequest = ussdAutoRequest;
    }

    public boolean isFiscalPrinterMode() {
        return fiscalPrinterMode;
    }

    public void setFiscalPrinterMode(boolean fiscalPrinterMode) {
        this.fiscalPrinterMode = fiscalPrinterMode;
    }

    public String getPppName() {
        return pppName;
    }

    public void setPppName(String pppName) {
        this.pppName = pppName;
    }

    public KkmOptions getKkmOptions() {
        return kkmOptions;
    }

    public void setKkmOptions(KkmOptions kkmOptions) {
        this.kkmOptions = kkmOptions;
    }

    public Boolean getOnTop() {
        return onTop;
    }

    public void setOnTop(Boolean onTop) {
        this.onTop = onTop;
    }

    public Rendering getRendering() {
        return rendering;
    }

    public void setRendering(Rendering rendering) {
        this.rendering = rendering;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public Boolean getShowCursor() {
        return showCursor;
    }

    public void setShowCursor(Boolean showCursor) {
        this.showCursor = showCursor;
    }

    public WatchDogSettings getWatchDogSettings() {
        return watchDogSettings;
    }

    public void setWatchDogSettings(WatchDogSettings watchDogSettings) {
        this.watchDogSettings = watchDogSettings;
    }

    public DeviceConfiguration<SerialPort> getBarcodeScannerConfiguration() {
        return barcodeScannerConfiguration;
    }

    public void setBarcodeScannerConfiguration(DeviceConfiguration<SerialPort> barcodeScannerConfiguration) {
        this.barcodeScannerConfiguration = barcodeScannerConfiguration;
    }

    public BarcodeScannerType getBarcodeScannerType() {
        return barcodeScannerType;
    }

    public void setBarcodeScannerType(BarcodeScannerType barcodeScannerType) {
        this.barcodeScannerType = barcodeScannerType;
    }

    public DeviceConfiguration<SerialPort> getReaderConfiguration() {
        return readerConfiguration;
    }

    public void setReaderConfiguration(DeviceConfiguration<SerialPort> readerConfiguration) {
        this.readerConfiguration = readerConfiguration;
    }

    public void setDefaultConnectorConfiguration(ConnectorConfiguration defaultConnectorConfiguration) {
        // A null argument is ignored, leaving both the default and the set untouched. Otherwise
        // the argument becomes the default and replaces any set entry with the same name: with a
        // set holding connectors named A and B, passing a new B removes the old B and adds the new
        // one, leaving A and the new B.
        if (defaultConnectorConfiguration != null) {
            this.defaultConnectorConfiguration = defaultConnectorConfiguration;
            // заменяем существующую в коллекции
            if (connectorConfigurations != null) {
                for (ConnectorConfiguration cc : connectorConfigurations) {
                    if (cc.getName().equals(defaultConnectorConfiguration.getName())) {
                        // Breaking right after remove leaves the for-each loop before its iterator
                        // is used again, which would otherwise throw
                        // ConcurrentModificationException; only the first entry with a matching
                        // name is removed.
                        connectorConfigurations.remove(cc);
                        break;
                    }
                }
            } else {
                // With no set yet, a new one is created so that the default connector is also part
                // of the set written under server.
                connectorConfigurations = new HashSet<ConnectorConfiguration>();
            }

            connectorConfigurations.add(defaultConnectorConfiguration);
        }
    }

    public String getIppPrinterName() {
        return ippPrinterName;
    }

    public void setIppPrinterName(String ippPrinterName) {
        this.ippPrinterName = ippPrinterName;
    }

    /**
     * Returns the stored set itself, so additions or removals made by the caller change what
     * updateConfiguration writes.
     */
    public Set<ConnectorConfiguration> getConnectorConfigurations() {
        return connectorConfigurations;
    }

    public void setConnectorConfigurations(Set<ConnectorConfiguration> coonnectorConfigurations) {
        // Replaces the set without touching defaultConnectorConfiguration, so the default's name
        // is still written as the server connector attribute even when the new set lacks that
        // connector.
        this.connectorConfigurations = coonnectorConfigurations;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public boolean isAuthProxy() {
        return authProxy;
    }

    public void setAuthProxy(boolean authProxy) {
        this.authProxy = authProxy;
    }

    public String getPrintHandler() {
        return printHandler;
    }

    public void setPrintHandler(String printHandler) {
        this.printHandler = printHandler;
    }

    /**
     * @return the coinHopperConfiguration
     */
    public DeviceConfiguration<SerialPort> getCoinHopperConfiguration() {
        return coinHopperConfiguration;
    }

    /**
     * @param coinHopperConfiguration the coinHopperConfiguration to set
     */
    public void setCoinHopperConfiguration(DeviceConfiguration<SerialPort> coinHopperConfiguration) {
        this.coinHopperConfiguration = coinHopperConfiguration;
    }

    /**
     * @return the presentConfiguration
     */
    public PresentConfiguration getPresentConfiguration() {
        return presentConfiguration;
    }

    /**
     * @param presentConfiguration the presentConfiguration to set
     */
    public void setPresentConfiguration(PresentConfiguration presentConfiguration) {
        this.presentConfiguration = presentConfiguration;
    }

    public CdmConfiguration getCdmConfiguration() {
        return cdmConfiguration;
    }

    public void setCdmConfiguration(CdmConfiguration cdmConfiguration) {
        this.cdmConfiguration = cdmConfiguration;
    }

    public DeviceType getProximityType() {
        return proximityType;
    }

    public void setProximityType(DeviceType proximityType) {
        this.proximityType = proximityType;
    }

    public String getMppkPath() {
        return mppkPath;
    }

    public void setMppkPath(String mppkPath) {
        this.mppkPath = mppkPath;
    }

    /**
     * Записывает конфигурацию в файл.
     * <p>
     * Функция записывает конфигурацию в файл.</p>
     *
     * @throws ConfigurationException в случае неудачи, возникает
     * ConfigurationException
     */
    public void updateConfiguration() throws ConfigurationException {
        // Builds the complete XML tree in memory from the current fields and only then opens
        // configuration.xml, so a failure while building, for example a device configuration whose
        // port is null, leaves the existing file as it was. Any exception is logged and rethrown
        // as ConfigurationException.
        try {
            log.info("Начинаю обновлять конфигурацию");
            Document document = DocumentHelper.createDocument();
            Element root = document.addElement("configuration");

            log.info("Записываю настройку графики");
            Element gui = root.addElement("gui");
            // A null rendering is saved as Quality, so every saved gui element carries a rendering
            // attribute.
            gui.addAttribute("rendering", rendering == null ? Rendering.Quality.toString() : rendering.toString());
            // The optional gui attributes are written only when set; readConfiguration likewise
            // assigns onTop and showCursor only from non-empty attributes.
            if (onTop != null) {
                gui.addAttribute("on-top", onTop.toString());
            }
            if (showCursor != null) {
                gui.addAttribute("show-cursor", showCursor.toString());
            }
            if (screenSize != null) {
                gui.addAttribute("screen-size", screenSize);
            }

            log.info("Собираю информацию о последовательных портах");
            // Maps port name to line settings for each device port in use; because put replaces,
            // two devices on the same port name keep the settings of whichever is added later in
            // this order. With the cash acceptor and the POS terminal both on COM3, the POS
            // terminal's params are the ones written.
            Map<String, SerialParams> serialParams = new HashMap<String, SerialParams>();
            if (cashAcceptorConfiguration != null) {
                SerialPort port = cashAcceptorConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            if (coinAcceptorConfiguration != null) {
                SerialPort port = coinAcceptorConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            if (coinHopperConfiguration != null) {
                SerialPort port = coinHopperConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            if (cardReaderConfiguration != null) {
                Port port = cardReaderConfiguration.getPort();
                // Card reader and POS printer ports may be other port types; only a SerialPort has
                // params, so the cast follows the type check and other port types stay out of
                // serial-ports.
                if (port != null && port.getType() == PortType.SerialPort) {
                    serialParams.put(port.getName(), ((SerialPort) port).getParams());
                }
            }
            if (posPrinterConfiguration != null) {
                Port port = posPrinterConfiguration.getPort();
                if (port != null && port.getType() == PortType.SerialPort) {
                    serialParams.put(port.getName(), ((SerialPort) port).getParams());
                }
            }
            if (fiscalPrinterConfiguration != null) {
                SerialPort port = fiscalPrinterConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            if (watchDogConfiguration != null) {
                SerialPort port = watchDogConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            if (modemConfiguration != null) {
                SerialPort port = modemConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            if (pinpadConfiguration != null) {
                SerialPort port = pinpadConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            if (barcodeScannerConfiguration != null) {
                SerialPort port = barcodeScannerConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            if (readerConfiguration != null) {
                SerialPort port = readerConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            if (cvdConfiguration != null) {
                SerialPort port = cvdConfiguration.getPort();
                if (port != null) {
                    serialParams.put(port.getName(), port.getParams());
                }
            }
            // The CDM and POS ports are added last, so they take precedence over earlier devices
            // that use the same port name.
            if (cdmConfiguration != null && cdmConfiguration.getPort() != null) {
                serialParams.put(cdmConfiguration.getPort().getName(), cdmConfiguration.getPort().getParams());
            }
            if (posConfiguration != null && posConfiguration.getPort() != null) {
                serialParams.put(posConfiguration.getPort().getName(), posConfiguration.getPort().getParams());
            }

            Element serial = root.addElement("serial-ports");
            log.info("Добавляю секцию с параметрами последовательных портов");
            // Each entry becomes one port element in the formats readConfiguration parses back:
            // baud-rate through Integer.parseInt, data-bits and stop-bits through their value
            // methods from getName, parity through Parity.valueOf from toString.
            for (String name : serialParams.keySet()) {
                SerialParams params = serialParams.get(name);
                Element node = serial.addElement("port");
                node.addAttribute("name", name);
                node.addAttribute("baud-rate", Integer.toString(params.getSpeed()));
                node.addAttribute("data-bits", params.getDataBits().getName());
                node.addAttribute("stop-bits", params.getStopBits().getName());
                node.addAttribute("parity", params.getParity().toString());
            }

            // cashin-system is added even when both acceptors are null, giving an empty element;
            // readConfiguration looks the acceptors up beneath it by path.
            Element cashin = root.addElement("cashin-system");
            if (cashAcceptorConfiguration != null) {
                log.info("Добавляю приемник купюр");
                Element node = cashin.addElement("cash-acceptor");
                node.addAttribute("driver", cashAcceptorConfiguration.getDeviceType().toString());
                // Here and in the other device elements below the port must be non-null: a null
                // port throws, and the outer catch turns it into ConfigurationException before the
                // file is opened.
                node.addAttribute("port", cashAcceptorConfiguration.getPort().getName());
            }
            if (coinAcceptorConfiguration != null) {
                log.info("Добавляю приемник монет");
                Element node = cashin.addElement("coin-acceptor");
                node.addAttribute("driver", coinAcceptorConfiguration.getDeviceType().toString());
                node.addAttribute("port", coinAcceptorConfiguration.getPort().getName());
            }
            if (cardReaderConfiguration != null) {
                log.info("Добавляю кард-ридер");
                // The card reader is written at the root, not inside cashin-system;
                // readConfiguration finds it with //card-reader.
                Element node = root.addElement("card-reader");
                node.addAttribute("driver", cardReaderConfiguration.getName());
                node.addAttribute("port", cardReaderConfiguration.getPort().getName());
                // Vendor, product and serial number are written only for USB ports; on load,
                // vendor and product are accepted only as 1 to 10 digits, so any other text
                // written here is ignored.
                if (cardReaderConfiguration.getPort().getType() == PortType.UsbPort) {
                    node.addAttribute("vendor", "" + cardReaderConfiguration.getVendor());
                    node.addAttribute("product", "" + cardReaderConfiguration.getProduct());
                    node.addAttribute("serial-no", cardReaderConfiguration.getSerialNo());
                }
            }
            if (fiscalControllerConfiguration != null) {
                log.info("Добавляю фискальный контроллер");
                Element node = root.addElement("fiscal-controller");
                node.addAttribute("driver", fiscalControllerConfiguration.getDeviceType().toString());
                node.addAttribute("serial-no", fiscalControllerConfiguration.getSerialNo());
            }

            log.info("Сохраняю параметры системы печати");
            // Without a printer class no print-system element is written at all, and the next load
            // then logs the missing section and configures no printer.
            if (printerClass != null) {
                log.info("Тип печатающего устойства: " + printerClass);
                Element print = root.addElement("print-system");
                print.addAttribute("type", printerClass.toString());
                // Written inside print-system only, so this flag is not saved whenever
                // printerClass is null.
                print.addAttribute("use-pne-sensor", Boolean.toString(usePaperNearEndSensor));
                // Only the device matching printerClass is saved; settings held for the other
                // printer kinds are left out of the file.
                switch (printerClass) {
                    case PosPrinter:
                        if (posPrinterConfiguration != null) {
                            log.info("Добавляю pos-принтер");
                            Element posPrinterNode = print.addElement("pos-printer");
                            posPrinterNode.addAttribute("driver", posPrinterConfiguration.getDeviceType().toString());
                            posPrinterNode.addAttribute("port", posPrinterConfiguration.getPort().getName());
                            // handler is written for any non-null value, including the empty
                            // string that a load without the attribute produces.
                            if (printHandler != null) {
                                posPrinterNode.addAttribute("handler", printHandler);
                            }
                            // These param names are the ones readConfiguration queries with
                            // param[@name='...']; renaming one on only one side breaks the round
                            // trip, and on load the value falls back to its default.
                            if (posPrinterOptions != null) {
                                log.info("Добавляю параметры печати");
                                // params
                                Element opt = posPrinterNode.addElement("param");
                                opt.addAttribute("name", "left-margin");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getLeftMargin()));

                                opt = posPrinterNode.addElement("param");
                                opt.addAttribute("name", "width");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getWidth()));

                                opt = posPrinterNode.addElement("param");
                                opt.addAttribute("name", "scroll");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getScroll()));

                                opt = posPrinterNode.addElement("param");
                                opt.addAttribute("name", "span");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getSpan()));

                                opt = posPrinterNode.addElement("param");
                                opt.addAttribute("name", "font-size");
                                opt.addAttribute("value", Integer.toString(posPrinterOptions.getFontSize()));

                                // Encoding is written only when non-empty; on load a missing
                                // encoding param becomes the empty string, so both states mean the
                                // same.
                                if (posPrinterOptions.getEncoding() != null && !posPrinterOptions.getEncoding().isEmpty()) {
                                    opt = posPrinterNode.addElement("param");
                                    opt.addAttribute("name", "encoding");
                                    opt.addAttribute("value", posPrinterOptions.getEncoding());
                                }

                                // Dispense is nullable and omitted when null; on load it goes
                                // through the Element overload of readInt, which yields null for
                                // anything but plain digits.
                                if (posPrinterOptions.getDispense() != null) {
                                    opt = posPrinterNode.addElement("param");
                                    opt.addAttribute("name", "dispense");
                                    opt.addAttribute("value", Integer.toString(posPrinterOptions.getDispense()));
                                }
                            }
                        } else {
                            log.error("Не заданы парамеры pos-принтера");
                        }
                        break;
                    case IppPrinter: {
                        Element node = print.addElement("ipp-printer");
                        // A null printer name is saved as an empty name attribute, and the load
                        // reads it back as the empty string, not null.
                        node.addAttribute("name", ippPrinterName == null ? "" : ippPrinterName);
                        if (ippPrinterOptions != null) {
                            log.info("Добавляю параметры печати");
                            // params
                            Element opt = node.addElement("param");
                            opt.addAttribute("name", "font-size");
                            opt.addAttribute("value", Integer.toString(ippPrinterOptions.getFontSize()));

                            opt = node.addElement("param");
                            opt.addAttribute("name", "font-family");
                            // A null font family is written as an empty value, which readString
                            // loads back as the empty string because the param element then
                            // exists.
                            opt.addAttribute("value", ippPrinterOptions.getFontFamily() != null ? ippPrinterOptions.getFontFamily() : "");

                            opt = node.addElement("param");
                            opt.addAttribute("name", "scroll");
                            opt.addAttribute("value", Integer.toString(ippPrinterOptions.getScroll()));
                        }
                    }
                    break;
                    case FiscalPrinter:
                        if (fiscalPrinterConfiguration != null) {
                            log.info("Добавляю фискальный принтер");
                            Element node = print.addElement("fiscal-printer");
                            node.addAttribute("driver", fiscalPrinterConfiguration.getDeviceType().toString());
                            node.addAttribute("port", fiscalPrinterConfiguration.getPort().getName());
                            // printer-mode is written from the boolean every time a fiscal printer
                            // is saved, so the flag round-trips exactly.
                            node.addAttribute("printer-mode", Boolean.toString(fiscalPrinterMode));
                            // Each KKM param is nullable and written only when set; on load the
                            // numeric ones must be plain digits or their setters are not called.
                            if (kkmOptions != null) {
                                log.info("Добавляю параметры печати");
                                //params
                                if (kkmOptions.getPresenterMode() != null) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "presenter-mode");
                                    opt.addAttribute("value", Integer.toString(kkmOptions.getPresenterMode()));
                                }
                                if (kkmOptions.getScroll() != null) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "scroll");
                                    opt.addAttribute("value", Integer.toString(kkmOptions.getScroll()));
                                }
                                if (kkmOptions.getWidth() != null) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "width");
                                    opt.addAttribute("value", Integer.toString(kkmOptions.getWidth()));
                                }
                                // Passwords are written as attribute text and only when non-empty,
                                // matching the load side, which ignores empty values.
                                if (kkmOptions.getAdminPassword() != null && !kkmOptions.getAdminPassword().isEmpty()) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "administrator-password");
                                    opt.addAttribute("value", kkmOptions.getAdminPassword());
                                }
                                if (kkmOptions.getOperatorPassword() != null && !kkmOptions.getOperatorPassword().isEmpty()) {
                                    Element opt = node.addElement("param");
                                    opt.addAttribute("name", "operator-password");
                                    opt.addAttribute("value", kkmOptions.getOperatorPassword());
                                }

                            }
                        } else {
                            log.error("Не заданы парамеры фискального принтера");
                        }
                        break;
                    // Any DeviceClass value other than the three printer kinds reaches this
                    // branch; the exception aborts the whole save through the outer catch.
                    default:
                        throw new IllegalArgumentException("Неверно указан тип системы печати");
                }
            } else {
                log.error("Не указан тип печатающего устройства");
            }

            // watchdog-system is added even without a watchdog, leaving an empty element.
            Element watchdog = root.addElement("watchdog-system");
            if (watchDogConfiguration != null) {
                log.info("Добавляю сторожевой таймер");
                Element node = watchdog.addElement("watch-dog");
                node.addAttribute("driver", watchDogConfiguration.getDeviceType().toString());
                node.addAttribute("port", watchDogConfiguration.getPort().getName());
                // Modem channel and reset timeout are written only when non-null; on load each
                // must be plain digits.
                if (watchDogSettings != null) {
                    if (watchDogSettings.getModemChannel() != null) {
                        Element opt = node.addElement("param");
                        opt.addAttribute("name", "modem-channel");
                        opt.addAttribute("value", Integer.toString(watchDogSettings.getModemChannel()));
                    }
                    if (watchDogSettings.getPcResetTimeout() != null) {
                        Element opt = node.addElement("param");
                        opt.addAttribute("name", "reset-pc-timeout");
                        opt.addAttribute("value", Integer.toString(watchDogSettings.getPcResetTimeout()));
                    }
                    // An empty switch map writes no switches element, which on load makes a
                    // remappable watchdog fall back to its descriptor's default mapping.
                    if (!watchDogSettings.getSwitchMap().isEmpty()) {
                        Element sws = node.addElement("switches");
                        for (Integer switchid : watchDogSettings.getSwitchMap().keySet()) {
                            Element sw = sws.addElement("switch");
                            sw.addAttribute("id", switchid.toString());
                            EventListener.Event.Channel channel = watchDogSettings.getSwitchMap().get(switchid);
                            // A null channel is stored as the literal "none", which
                            // readConfiguration turns back into a null entry through addSwitch.
                            if (channel != null) {
                                sw.addAttribute("channel", channel.toString());
                            } else {
                                sw.addAttribute("channel", "none");
                            }
                        }
                    }
                }
            }

            // modem-system always carries ppp-use and ppp-name, even with no modem configured, so
            // the PPP settings are saved without a modem device.
            Element modem = root.addElement("modem-system");
            modem.addAttribute("ppp-use", Boolean.toString(pppUse));
            modem.addAttribute("ppp-name", pppName);
            if (modemConfiguration != null) {
                log.info("Добавляю модем");
                Element node = modem.addElement("modem");
                node.addAttribute("driver", modemConfiguration.getDeviceType().toString());
                node.addAttribute("port", modemConfiguration.getPort().getName());
                // check-balance and use-software-watchdog are nested in the modem element, so they
                // are saved only while modemConfiguration is set.
                Element checkBalance = node.addElement("check-balance");
                checkBalance.addAttribute("active", Boolean.toString(ussdCheck));
                checkBalance.addAttribute("auto-configure", Boolean.toString(ussdAutoRequest));
                checkBalance.addAttribute("request", ussdRequest);
                Element useSoftwareWatchDog = node.addElement("use-software-watchdog");
                useSoftwareWatchDog.addAttribute("active", Boolean.toString(softwareWatchDogUse));
            }

            if (barcodeScannerType != null) {
                Element barcode = root.addElement("barcode-scanner");
                barcode.addAttribute("type", barcodeScannerType.toString());
                // Driver and port are written for Serial and KeyboardEvent scanners, the two types
                // for which readConfiguration builds a configuration; other types store only the
                // type.
                if ((barcodeScannerType == BarcodeScannerType.Serial
                        || barcodeScannerType == BarcodeScannerType.KeyboardEvent)
                        && barcodeScannerConfiguration != null) {
                    barcode.addAttribute("driver", barcodeScannerConfiguration.getDeviceType().toString());
                    barcode.addAttribute("port", barcodeScannerConfiguration.getPort().getName());
                }
            }

            log.info("Добавляю считыватель бесконтакных карт");
            // The proximity section depends on proximityType, not on readerConfiguration: without
            // a type nothing is written, even when readerConfiguration is set.
            if (proximityType != null) {
                Element proximity = root.addElement("proximity-reader");
                proximity.addAttribute("driver", proximityType.toString());
                // A Rosan reader stores mppkPath instead of a port; an empty path writes no
                // attribute and only logs an error.
                if (proximityType == DeviceType.RosanProximityReader) {
                    if (mppkPath != null && !"".equals(mppkPath)) {
                        proximity.addAttribute("mppkPath", mppkPath);
                    } else {
                        log.error("Не заданы параметры Rosan считывателя");
                    }
                } else {
                    if (readerConfiguration != null) {
                        proximity.addAttribute("port", readerConfiguration.getPort().getName());
                    } else {
                        log.error("Не заданы параметры бесконтактного считывателя");
                    }
                }
            } else {
                log.error("Не указан тип считывающего устройства");
            }

            if (pinpadConfiguration != null) {
                log.info("Добавляю пинпад");
                Element node = root.addElement("pinpad");
                node.addAttribute("driver", pinpadConfiguration.getDeviceType().toString());
                node.addAttribute("port", pinpadConfiguration.getPort().getName());
            }
            if (coinHopperConfiguration != null) {
                log.info("Добавляю хоппер");
                Element node = root.addElement("hopper");
                node.addAttribute("driver", coinHopperConfiguration.getDeviceType().toString());
                node.addAttribute("port", coinHopperConfiguration.getPort().getName());
            }
            if (cvdConfiguration != null) {
                log.info("Добавляю диспенсер карт");
                Element node = root.addElement("cvd");
                node.addAttribute("driver", cvdConfiguration.getDeviceType().toString());
                node.addAttribute("port", cvdConfiguration.getPort().getName());
            }

            if (posConfiguration != null) {
                log.info("Добавляю POS терминал");
                Element node = root.addElement("pos-module");
                node.addAttribute("driver", posConfiguration.getDeviceType().toString());
                node.addAttribute("port", posConfiguration.getPort().getName());
            }

            if (cdmConfiguration != null) {
                log.info("Добавляю диспенсер наличности");
                Element node = root.addElement("cdm");
                // The CDM driver comes from getType, the value passed to the CdmConfiguration
                // constructor on load.
                node.addAttribute("driver", cdmConfiguration.getType().toString());
                node.addAttribute("port", cdmConfiguration.getPort().getName());
            }

            if (cardModuleType != null) {
                log.info("Добавляю карточный модуль");
                Element node = root.addElement("card-module");
                node.addAttribute("type", cardModuleType);
            }

            // cost is written only when options exist; on load a missing cost makes parseInt fail
            // and the whole present module is skipped.
            if (presentConfiguration != null) {
                Element node = root.addElement("present-module");
                node.addAttribute("type", presentConfiguration.getType());
                if (presentConfiguration.getOptions() != null) {
                    node.addAttribute("cost", Integer.toString(presentConfiguration.getOptions().getCost()));
                }
                // The network-module child is written only for the type "NetworkModule" with
                // network options set, which mirrors the load side, where that type requires this
                // child.
                if (presentConfiguration.getNetworkOptions() != null && "NetworkModule".equals(presentConfiguration.getType())) {
                    Element nm = node.addElement("network-module");
                    if (presentConfiguration.getDriver() != null && !presentConfiguration.getDriver().isEmpty()) {
                        nm.addAttribute("type", presentConfiguration.getDriver());
                    }
                    DispenserNetworkOptions dno = presentConfiguration.getNetworkOptions();
                    if (dno.getHost() != null && !dno.getHost().isEmpty()) {
                        nm.addAttribute("host", dno.getHost());
                    }
                    if (dno.getPort() != null) {
                        nm.addAttribute("port", Integer.toString(dno.getPort()));
                    }
                }
            }

            // proxy-server is always written with the use and auth flags; host, port and
            // credentials appear only when non-null.
            Element proxy = root.addElement("proxy-server");
            proxy.addAttribute("use", Boolean.toString(useProxy));
            if (proxyHost != null) {
                proxy.addAttribute("host", proxyHost);
            }
            if (proxyPort != null) {
                proxy.addAttribute("port", proxyPort);
            }
            proxy.addAttribute("auth", Boolean.toString(authProxy));
            if (proxyUser != null) {
                proxy.addAttribute("username", proxyUser);
            }
            if (proxyPassword != null) {
                proxy.addAttribute("password", proxyPassword);
            }

            // server is added even with no connectors; its connector attribute names the default,
            // which on load is matched against connector names to pick
            // defaultConnectorConfiguration.
            Element server = root.addElement("server");
            if (connectorConfigurations != null) {
                log.info("Добавляю настройки коннекторов");
                for (ConnectorConfiguration config : connectorConfigurations) {
                    Element connectorConfig = server.addElement("connector");
                    connectorConfig.addAttribute("name", config.getName());
                    connectorConfig.addAttribute("type", config.getType().toString());

                    // Each connector param becomes a param element with name and value; on load
                    // every child element of a connector is read back the same way.
                    Map<String, String> params = config.getParams();
                    for (String key : params.keySet()) {
                        Element param = connectorConfig.addElement("param");
                        param.addAttribute("name", key);
                        param.addAttribute("value", params.get(key));
                    }
                }
            }

            if (this.defaultConnectorConfiguration != null) {
                log.info("Сохраняю название коннектора");
                server.addAttribute("connector", this.defaultConnectorConfiguration.getName());
            }

            // The file length is logged before and after writing, so the log shows whether the
            // write changed the file.
            log.info("Length of configuration.xml перед записью: " + new File(getApplicationDir() + "/configuration.xml").length());
            log.info("Начинаю запись в файл");

            PrintWriter out = null;
            try {
                // The PrintWriter opens the file with UTF-8 encoding and truncates any previous
                // content.
                out = new PrintWriter(getApplicationDir() + "/configuration.xml", "utf-8");
                OutputFormat format = OutputFormat.createPrettyPrint();
                XMLWriter writer = new XMLWriter(out, format);
                log.info("Name of document.RootElement: " + document.getRootElement().getName());
                writer.write(document);
                // Closing the XMLWriter flushes the pretty-printed output; closeQuietly in finally
                // also releases the writer when write throws, ignoring any error from closing.
                writer.close();
            } finally {
                IOUtils.closeQuietly(out);
            }

            log.info("Конфигурация успешно сохранена");
            log.info("Length of configuration.xml после записи: " + new File(getApplicationDir() + "/configuration.xml").length());
        } catch (Exception ex) {
            // Every failure while building or writing is logged with its stack trace and rethrown
            // as ConfigurationException, so callers see one exception type.
            log.error(ex, ex);
            throw new ConfigurationException("Не смогли сохранить новые параметры", ex);
        }
    }

    public String getCardModuleType() {
        return cardModuleType;
    }

    public void setCardModuleType(String cardModuleType) {
        this.cardModuleType = cardModuleType;
    }

    /**
     * True only when a cash acceptor is configured with one of the two validator stub types; a
     * null configuration gives false.
     */
    public boolean isCashEmulator() {
        return (this.getCashAcceptorConfiguration() != null)
                && (this.getCashAcceptorConfiguration().getDeviceType() == DeviceType.ValidatorStub
                || this.getCashAcceptorConfiguration().getDeviceType() == DeviceType.ValidatorStub2);
    }

    /**
     * Loads configuration.xml into the fields. Sections are handled in a fixed order, most in
     * their own try, so one malformed section is logged and skipped while later ones still load.
     * Apart from a few flags reset when their own parse fails, fields are only assigned: when a
     * section is missing or fails, the field keeps its earlier value, which matters when this
     * public method is called again on an existing instance.
     */
    public void readConfiguration() throws ConfigurationException {
        // проверяем корневой каталог приложения
        try {
            // A home directory that FileUtil.checkDir rejects ends the load with
            // ConfigurationException before the file is opened.
            baseDir = FileUtil.checkDir(PathUtils.getAppHome());
        } catch (FileUtilException ex) {
            throw new ConfigurationException(ex);

        }

        Document document = null;
        Element root = null;
        try {
            log.info("*********************************************************************");
            log.info("Начинаю чтение конфигурации");
            SAXReader reader = new SAXReader();
            // внешние сущности в файле конфигурации не разрешаются
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The path is built from baseDir, so the directory check above has to come first.
            document = reader.read(new File(getApplicationDir() + "/configuration.xml"));
            root = document.getRootElement();
        } catch (Exception ex) {
            log.error("Ошибка при чтении конфигурации", ex);
            // A missing or unparsable file ends the load here with only a log entry and leaves
            // every other field as it was; on first construction that means pppUse and
            // usePaperNearEndSensor true and the rest null or false.
            return;
        }
        log.info("Конфигурация прочитана, создаю объекты");

        // gui is found anywhere in the document through //gui, while proxy-server below must be a
        // direct child of the root; neither block sits inside a try, so an exception there would
        // end the whole load.
        Node gui = document.selectSingleNode("//gui");
        if (gui != null) {
            String rnd = gui.valueOf("@rendering");
            // If Rendering.valueOf rejects the name, the empty catch keeps the previous rendering.
            if (rnd != null && !rnd.isEmpty()) {
                try {
                    rendering = Rendering.valueOf(rnd);
                    log.info("Установлен вариант отрисовки графики: " + GuiOptions.getRendering());
                } catch (Exception ex) {
                }
            }
            // Boolean attributes are assigned only when non-empty; parseBoolean then gives true
            // only for "true" in any case, so "yes" becomes false.
            if (gui.valueOf("@show-cursor") != null && !gui.valueOf("@show-cursor").isEmpty()) {
                showCursor = Boolean.parseBoolean(gui.valueOf("@show-cursor"));
            }
            if (gui.valueOf("@on-top") != null && !gui.valueOf("@on-top").isEmpty()) {
                onTop = Boolean.parseBoolean(gui.valueOf("@on-top"));
            }
            screenSize = gui.valueOf("@screen-size");
        }

        Element proxy = root.element("proxy-server");
        if (proxy != null) {
            String param = proxy.attributeValue("use");
            // attributeValue returns null for a missing attribute, so a missing use or auth counts
            // as false.
            useProxy = param == null ? false : Boolean.parseBoolean(param);
            proxyHost = proxy.attributeValue("host");
            proxyPort = proxy.attributeValue("port");
            param = proxy.attributeValue("auth");
            authProxy = param == null ? false : Boolean.parseBoolean(param);
            proxyUser = proxy.attributeValue("username");
            proxyPassword = proxy.attributeValue("password");
        }

        try {

            Node node = document.selectSingleNode("//server");
            if (node != null) {
                log.info("************ Начинаю создание параметров сервера ************");
                // valueOf yields an empty string when server has no connector attribute, so then
                // no connector matches unless one has an empty name.
                String defaultConnectorName = node.valueOf("@connector");
                log.info("Имя коннектора определено: " + defaultConnectorName);
                Set<ConnectorConfiguration> connConfigs = new HashSet<ConnectorConfiguration>();

                // Each connector element under server becomes a ConnectorConfiguration; all of
                // them go into a new set, which replaces the old one only after the loop
                // completes.
                List configs = document.selectNodes("//server/connector");
                if (configs != null) {
                    log.info("Найдено " + configs.size() + " настроек коннекторов");
                    for (Object objectConfig : configs) {
                        Element config = (Element) objectConfig;

                        String name = config.valueOf("@name");
                        // If valueOf rejects a connector type, the exception leaves this block
                        // before setConnectorConfigurations, so none of the file's connectors are
                        // stored, though defaultConnectorConfiguration may already point at an
                        // earlier connector in the list.
                        ConnectorType type = ConnectorType.valueOf(config.valueOf("@type"));
                        log.info("Следующий коннектор " + name + " тип: " + type);
                        Map<String, String> paramsMap = new HashMap<String, String>();

                        // elements() returns every child element, not only param, so any child
                        // contributes its name and value attributes; absent attributes become
                        // empty strings, and a repeated name keeps the last value.
                        List params = config.elements();
                        if (params != null) {
                            for (Object objectParam : params) {
                                Node param = (Node) objectParam;
                                paramsMap.put(param.valueOf("@name"), param.valueOf("@value"));
                            }
                        }
                        log.info("Параметры установлены, добавляю в список конфигураций");

                        ConnectorConfiguration connConfig = new ConnectorConfiguration(name, type, paramsMap);
                        connConfigs.add(connConfig);
                        // If several connectors share the default's name, the last one read
                        // becomes the default.
                        if (defaultConnectorName.equals(connConfig.getName())) {
                            this.defaultConnectorConfiguration = connConfig;
                            log.info("Этот коннектор используется как текущий");
                        }
                    }
                    log.info("Установлен список конфигураций");
                    this.setConnectorConfigurations(connConfigs);
                } else {
                    log.error("Ни одной конфигурации коннектора не было найдено");
                }
            } else {
                log.error("Отсутствует настройка сервера");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании настроек сервера", ex);
        }

        try {
            // The device sections below follow one pattern: read driver and port, turn the driver
            // into a DeviceType, build a SerialPort, apply line settings from the matching
            // serial-ports entry when there is one, then store the configuration; any exception
            // skips only that device.
            Node node = document.selectSingleNode("//cashin-system/cash-acceptor");
            if (node != null) {
                log.info("************ Начинаю создание параметров купюроприемника ************");

                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                log.info("Тип купюроприемника определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                log.info("Порт присутствует в системе. Класс соединения создан.");

                // The predicate compares each port name with the device's port attribute, so
                // cash-acceptor port="COM3" picks the serial-ports/port element with name="COM3";
                // without such an entry putParams is not called.
                node = document.selectSingleNode("//serial-ports/port[@name=//cashin-system/cash-acceptor/@port]");
                if (node != null) {
                    log.info("Определены специальные параметры последовательного порта");
                    // A matching entry must be complete: a missing baud-rate makes parseInt fail,
                    // and the whole device is skipped, not just its line settings.
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));

                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    log.info("Параметры установлены");
                }

                // The configuration is stored only after every step above succeeded, so a failure
                // leaves the previous value in place.
                this.setCashAcceptorConfiguration(new DeviceConfiguration<SerialPort>(type, conn));
                log.info("Cоздание параметров купюроприемника закончено");
            } else {
                log.error("Отсутствует настройка купюроприемника");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании купюроприемника", ex);
        }

        try {
            // The card dispenser, cash dispenser, POS terminal, coin acceptor and the later serial
            // devices repeat these steps, each with its own XPath to its serial-ports entry.
            Node node = document.selectSingleNode("//cvd");
            if (node != null) {
                log.info("************ Начинаю создание параметров диспенсера карт ************");

                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                log.info("Тип диспенсера определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                log.info("Порт присутствует в системе. Класс соединения создан.");

                node = document.selectSingleNode("//serial-ports/port[@name=//cvd/@port]");
                if (node != null) {
                    log.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));

                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    log.info("Параметры установлены");
                }

                this.setCvdConfiguration(new DeviceConfiguration<SerialPort>(type, conn));
                log.info("Cоздание параметров диспенсера карт закончено");
            } else {
                log.error("Отсутствует настройка диспенсера карт");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании диспенсера карт", ex);
        }

        try {
            Node node = document.selectSingleNode("//cdm");
            if (node != null) {
                log.info("************ Начинаю создание параметров диспенсера наличности ************");

                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                log.info("Тип диспенсера определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                log.info("Порт присутствует в системе. Класс соединения создан.");

                node = document.selectSingleNode("//serial-ports/port[@name=//cdm/@port]");
                if (node != null) {
                    log.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));

                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    log.info("Параметры установлены");
                }

                // CdmConfiguration takes the port first and the type second, the reverse order of
                // DeviceConfiguration.
                this.setCdmConfiguration(new CdmConfiguration(conn, type));
                log.info("Cоздание параметров диспенсера наличности закончено");
            } else {
                log.error("Отсутствует настройка диспенсера наличности");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании диспенсера наличности", ex);
        }

        try {
            Node pos = document.selectSingleNode("//pos-module");
            if (pos != null) {
                log.info("************ Начинаю создание параметров POS терминала ************");

                // Like the other device sections, this one takes the device type from the driver
                // attribute, falling back to the type attribute when driver is missing.
                String proto = pos.valueOf("@driver");
                if (proto == null || proto.isEmpty()) {
                    proto = pos.valueOf("@type");
                }
                String port = pos.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                log.info("Тип POS терминала определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                log.info("Порт присутствует в системе. Класс соединения создан.");

                Node node = document.selectSingleNode("//serial-ports/port[@name=//pos-module/@port]");
                if (node != null) {
                    log.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));

                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    log.info("Параметры установлены");
                }

                String model = null;
                // model stays null unless the attribute has non-blank text; contact and
                // contactless likewise stay null when blank, and Boolean.valueOf turns any text
                // other than "true" in any case into false, so each has three states: null, true
                // and false.
                if (pos.valueOf("@model") != null && !pos.valueOf("@model").trim().isEmpty()) {
                    model = pos.valueOf("@model");
                }

                Boolean contact = null;
                if (pos.valueOf("@contact") != null && !pos.valueOf("@contact").trim().isEmpty()) {
                    contact = Boolean.valueOf(pos.valueOf("@contact"));
                }

                Boolean contactless = null;
                if (pos.valueOf("@contactless") != null && !pos.valueOf("@contactless").trim().isEmpty()) {
                    contactless = Boolean.valueOf(pos.valueOf("@contactless"));
                }

                this.setPosConfiguration(new PosConfiguration<SerialPort>(type, conn, model, contact, contactless));
                log.info("Создание параметров POS терминала закончено");
            } else {
                log.error("Отсутствует настройка POS терминала");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании POS терминала", ex);
        }

        try {
            Node node = document.selectSingleNode("//cashin-system/coin-acceptor");
            if (node != null) {
                log.info("************ Начинаю создание параметров монетоприемника ************");
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                log.info("Тип монетоприемника определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                log.info("Порт присутствует в системе. Класс соединения создан.");

                node = document.selectSingleNode("//serial-ports/port[@name=//cashin-system/coin-acceptor/@port]");
                if (node != null) {
                    log.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));

                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    log.info("Параметры установлены");
                }

                this.setCoinAcceptorConfiguration(new DeviceConfiguration<SerialPort>(type, conn));
                log.info("Cоздание параметров монетоприемника закончено");
            } else {
                log.error("Отсутствует настройка монетоприемника");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании монетоприемника", ex);
        }

        try {
            Node node = document.selectSingleNode("//card-reader");
            if (node != null) {
                log.info("************ Начинаю создание параметров кард-ридера ************");
                Node readerNode = node;
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                log.info("Тип кард-ридера определен: " + proto + " Используемый порт: " + port);
                // A SerialPort is built first. It is replaced by a UsbPort below when the port
                // turns out to be USB.
                SerialPort conn = new SerialPort(port);
                log.info("Порт присутствует в системе. Класс соединения создан.");

                // Line settings are applied to the SerialPort even when the port then turns out to
                // be USB, in which case this SerialPort and its settings are dropped.
                node = document.selectSingleNode("//serial-ports/port[@name=//card-reader/@port]");
                if (node != null) {
                    log.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));

                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    log.info("Параметры установлены");
                }

                // When getType yields null, suggestType is asked for a type from the port name
                // alone; only UsbPort moves the reader off the SerialPort.
                PortType pType = PortScanner.getType(port);
                if (pType == null) {
                    pType = PortScanner.suggestType(port);
                }
                Port readerPort = pType == PortType.UsbPort ? new UsbPort(port) : conn;
                CardReaderConfiguration<Port> crc = new CardReaderConfiguration<Port>(proto, readerPort);
                // Vendor and product are accepted only as 1 to 10 digits; ten-digit values above
                // 2147483647 pass the pattern but make parseInt throw, and the empty catch then
                // leaves the field unset instead of failing the reader.
                if (readerNode.valueOf("@vendor").matches("^\\d{1,10}$")) {
                    try {
                        crc.setVendor(Integer.parseInt(readerNode.valueOf("@vendor")));
                    } catch (Exception ex) {
                    }
                }
                if (readerNode.valueOf("@product").matches("^\\d{1,10}$")) {
                    try {
                        crc.setProduct(Integer.parseInt(readerNode.valueOf("@product")));
                    } catch (Exception ex) {
                    }
                }
                // An empty serial-no means setSerialNo is not called.
                if (!readerNode.valueOf("@serial-no").isEmpty()) {
                    crc.setSerialNo(readerNode.valueOf("@serial-no"));
                }
                this.setCardReaderConfiguration(crc);
                log.info("Cоздание параметров кард-ридера закончено");
            } else {
                log.error("Отсутствует настройка кард-ридера");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании кард-ридера", ex);
        }

        try {
            Node node = document.selectSingleNode("//fiscal-controller");
            if (node != null) {
                log.info("************ Начинаю создание параметров фискального контроллера ************");
                String proto = node.valueOf("@driver");
                DeviceType type = DeviceType.valueOf(proto);
                FiscalControllerConfiguration fcc = new FiscalControllerConfiguration(type);
                // The fiscal controller has no port: only its driver and an optional non-empty
                // serial number are read.
                if (!node.valueOf("@serial-no").isEmpty()) {
                    fcc.setSerialNo(node.valueOf("@serial-no"));
                }
                this.setFiscalControllerConfiguration(fcc);
                log.info("Cоздание параметров фискального контроллера закончено");
            } else {
                log.error("Отсутствует настройка фискального контроллера");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании фискального контроллера", ex);
        }

        try {
            log.info("************ Начинаю создание параметров бесконтактного считывателя ************");

            // Only a direct child of the root counts here, unlike the // lookups used for most
            // devices.
            Element proximity = root.element("proximity-reader");
            if (proximity != null) {
                String t = proximity.valueOf("@driver");
                try {
                    proximityType = DeviceType.valueOf(t);
                } catch (Throwable ex) {
                    // An unknown driver is rethrown with a readable message and caught below, so
                    // proximityType keeps its previous value and no reader configuration is built.
                    throw new IllegalArgumentException("Не верно указан тип считывающего устройства", ex);
                }

                // A Rosan reader reads only mppkPath; any other reader type goes through the
                // serial-port steps and stores readerConfiguration.
                if (proximityType == DeviceType.RosanProximityReader) {
                    String path = proximity.valueOf("@mppkPath");
                    log.info("Тип определен: " + proximityType.toString() + " Путь до МППК: " + path);
                    this.setMppkPath(path);

                    log.info("Cоздание параметров бесконтактного считывателя закончено");
                } else {
                    String port = proximity.valueOf("@port");
                    log.info("Тип определен: " + proximityType + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    log.info("Порт присутствует в системе. Класс соединения создан.");

                    Node node = document.selectSingleNode("//serial-ports/port[@name=//proximity-reader/@port]");
                    if (node != null) {
                        log.info("Определены специальные параметры последовательного порта");
                        int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                        DataBits db = DataBits.value(node.valueOf("@data-bits"));
                        StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                        Parity pr = Parity.valueOf(node.valueOf("@parity"));

                        SerialParams params = new SerialParams(speed, db, sb, pr);
                        conn.putParams(params);
                        log.info("Параметры установлены");
                    }

                    this.setReaderConfiguration(new DeviceConfiguration<SerialPort>(proximityType, conn));
                    log.info("Cоздание параметров бесконтактного считывателя закончено");
                }
            } else {
                log.error("Не найдена секция считывающего устройства");
            }

        } catch (Exception ex) {
            log.error("Ошибка при создании бесконтактного считывателя", ex);
        }

        try {
            log.info("*************** Начинаю создание параметров принтера ***************");
            Element printSystem = root.element("print-system");
            if (printSystem != null) {
                // An empty type is reported with the list of accepted classes instead of failing
                // inside DeviceClass.valueOf.
                String t = printSystem.valueOf("@type");
                if (t == null || t.length() == 0) {
                    throw new IllegalArgumentException("Не указан класс печатающего устройства [IppPrinter,PosPrinter,FiscalPrinter]");
                }
                try {
                    // printerClass is assigned before use-pne-sensor is read, so a rejected type
                    // leaves both unchanged and the exception ends the print section.
                    printerClass = DeviceClass.valueOf(printSystem.valueOf("@type"));
                    String ups = printSystem.attributeValue("use-pne-sensor");
                    if (ups != null && !ups.isEmpty()) {
                        this.usePaperNearEndSensor = Boolean.parseBoolean(ups);
                    }
                } catch (Throwable ex) {
                    throw new IllegalArgumentException("Не верно указан класс печатающего устройства. Правильные значения - [IppPrinter,PosPrinter,FiscalPrinter]", ex);
                }

                // Any other DeviceClass value reaches default and abandons the print section.
                switch (printerClass) {
                    case IppPrinter: {
                        log.info("Используемый принтер - принтер по умолчанию ОС");
                        Node node = document.selectSingleNode("//print-system/ipp-printer");
                        if (node != null) {
                            // Only the name is read here; the IPP params are read after the
                            // switch.
                            this.ippPrinterName = node.valueOf("@name");
                        }
                    }
                    break;
                    case PosPrinter: {
                        log.info("Используемый принтер - pos-принтер");
                        Node node = document.selectSingleNode("//print-system/pos-printer");
                        if (node != null) {
                            String proto = node.valueOf("@driver");
                            String port = node.valueOf("@port");
                            printHandler = node.valueOf("@handler");

                            DeviceType type = DeviceType.valueOf(proto);
                            log.info("Тип pos-принтера определен: " + type + " Используемый порт: " + port);
                            Port printerPort;

                            // A port that getType cannot classify gets a type guessed from its
                            // name, and that type decides which Port class is built.
                            PortType pType = PortScanner.getType(port);
                            if (pType == null) {
                                log.info("Порт отсутсвует в системе, его тип неопределен. Пытаемся предположить тип порта");
                                pType = PortScanner.suggestType(port);
                                log.info("Предполагаемый тип порта: " + pType);
                            }

                            // Any type that is neither parallel nor serial, including a null
                            // guess, is treated as a USB-to-LPT port; only the serial branch reads
                            // line settings.
                            if (pType == PortType.ParallelPort) {
                                log.info("Принтер подключен к параллельному порту: " + port);
                                printerPort = new ParallelPort(port);
                                log.info("Класс соединения создан");
                            } else if (pType == PortType.SerialPort) {
                                log.info("Принтер подключен к последовательному порту: " + port);
                                SerialPort serialPort = new SerialPort(port);
                                log.info("Класс соединения создан");
                                node = document.selectSingleNode("//serial-ports/port[@name=//print-system/pos-printer/@port]");
                                if (node != null) {
                                    log.info("Определены специальные параметры последовательного порта");
                                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                                    Parity pr = Parity.valueOf(node.valueOf("@parity"));

                                    SerialParams params = new SerialParams(speed, db, sb, pr);
                                    serialPort.putParams(params);
                                    log.info("Параметры установлены");
                                }
                                printerPort = serialPort;
                            } else {
                                log.info("Принтер подключен к usb->lpt порту: " + port);
                                UsbPort usbPort = new UsbPort(port);
                                log.info("Класс соединения создан");
                                printerPort = usbPort;
                            }

                            setPosPrinterConfiguration(new DeviceConfiguration<Port>(type, printerPort));
                            log.info("Cоздание параметров pos-принтера закончено, создаю параметры чеков");

                        } else {
                            log.error("Отсутствует настройка pos-принтера");
                        }
                    }
                    break;
                    case FiscalPrinter: {
                        log.info("Используемый принтер - фискальный регистратор");
                        Node node = document.selectSingleNode("//print-system/fiscal-printer");
                        if (node != null) {
                            String proto = node.valueOf("@driver");
                            String port = node.valueOf("@port");

                            // printer-mode is read before the driver is checked, so it is set even
                            // when an unknown driver then aborts the section.
                            fiscalPrinterMode = Boolean.parseBoolean(node.valueOf("@printer-mode"));

                            DeviceType type = DeviceType.valueOf(proto);
                            log.info("Тип фискального принтера определен: " + type + " Используемый порт: " + port);
                            SerialPort conn = new SerialPort(port);
                            log.info("Класс соединения создан");
                            node = document.selectSingleNode("//serial-ports/port[@name=//print-system/fiscal-printer/@port]");
                            if (node != null) {
                                log.info("Определены специальные параметры последовательного порта");
                                int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                                DataBits db = DataBits.value(node.valueOf("@data-bits"));
                                StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                                Parity pr = Parity.valueOf(node.valueOf("@parity"));

                                SerialParams params = new SerialParams(speed, db, sb, pr);
                                conn.putParams(params);
                                log.info("Параметры установлены");
                            }

                            setFiscalPrinterConfiguration(new DeviceConfiguration<SerialPort>(type, conn));
                            log.info("Cоздание параметров pos-принтера закончено, создаю параметры чеков");
                        } else {
                            log.error("Отсутствует настройка pos-принтера");
                        }
                    }
                    break;
                    default:
                        throw new IllegalArgumentException("Неверно указан тип печатающего устройства");
                }

                // Options are built only for the class just read and only after its device; if the
                // device part above threw, the options are not read either.
                if (printerClass == DeviceClass.PosPrinter) {
                    posPrinterOptions = new PosPrinterOptions();

                    // Each missing param takes its default from AppDefaults; a present param with
                    // non-numeric text falls back to the same default through readInt(String,
                    // int).
                    posPrinterOptions.setLeftMargin(
                            readInt(document.selectSingleNode("//print-system/pos-printer/param[@name='left-margin']"),
                                    AppDefaults.getInstance().getPosPrinterLeftMargin()));

                    posPrinterOptions.setWidth(
                            readInt(document.selectSingleNode("//print-system/pos-printer/param[@name='width']"),
                                    AppDefaults.getInstance().getPosPrinterPrintWidth()));

                    posPrinterOptions.setScroll(
                            readInt(document.selectSingleNode("//print-system/pos-printer/param[@name='scroll']"),
                                    AppDefaults.getInstance().getPosPrinterScroll()));

                    posPrinterOptions.setSpan(
                            readInt(document.selectSingleNode("//print-system/pos-printer/param[@name='span']"),
                                    AppDefaults.getInstance().getPosPrinterSpan()));

                    posPrinterOptions.setFontSize(
                            readInt(document.selectSingleNode("//print-system/pos-printer/param[@name='font-size']"),
                                    AppDefaults.getInstance().getPosPrinterFontSize()));

                    // encoding defaults to the empty string, which the save side treats as unset.
                    posPrinterOptions.setEncoding(
                            readString(document.selectSingleNode("//print-system/pos-printer/param[@name='encoding']"), ""));

                    // Dispense uses the nullable overload: a missing or non-digit value, negative
                    // ones included, leaves it null instead of taking a default.
                    posPrinterOptions.setDispense(
                            readInt((Element) document.selectSingleNode("//print-system/pos-printer/param[@name='dispense']"))
                    );

                    log.info("params=" + posPrinterOptions);
                } else if (printerClass == DeviceClass.IppPrinter) {
                    ippPrinterOptions = new IppPrinterOptions();
                    // IPP defaults are fixed here: font size 9 and scroll 10 when the params are
                    // missing or not numbers, font family null when its param is missing.
                    ippPrinterOptions.setFontSize(
                            readInt(document.selectSingleNode("//print-system/ipp-printer/param[@name='font-size']"), 9));
                    ippPrinterOptions.setFontFamily(
                            readString(document.selectSingleNode("//print-system/ipp-printer/param[@name='font-family']"), null));
                    ippPrinterOptions.setScroll(
                            readInt(document.selectSingleNode("//print-system/ipp-printer/param[@name='scroll']"), 10));
                    log.info("params=" + ippPrinterOptions);
                } else if (printerClass == DeviceClass.FiscalPrinter) {
                    kkmOptions = new KkmOptions();
                    Node opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='presenter-mode']");
                    // KKM numbers are set only from plain digits, otherwise the setter is not
                    // called; digit strings too long for int make parseInt throw and end the whole
                    // print section.
                    if (opt != null && opt.valueOf("@value") != null && opt.valueOf("@value").matches("^\\d+$")) {
                        kkmOptions.setPresenterMode(Integer.parseInt(opt.valueOf("@value")));
                    }
                    opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='scroll']");
                    if (opt != null && opt.valueOf("@value") != null && opt.valueOf("@value").matches("^\\d+$")) {
                        kkmOptions.setScroll(Integer.parseInt(opt.valueOf("@value")));
                    }
                    opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='width']");
                    if (opt != null && opt.valueOf("@value") != null && opt.valueOf("@value").matches("^\\d+$")) {
                        kkmOptions.setWidth(Integer.parseInt(opt.valueOf("@value")));
                    }
                    opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='administrator-password']");
                    // Passwords are taken as any non-empty text.
                    if (opt != null && opt.valueOf("@value") != null && !opt.valueOf("@value").isEmpty()) {
                        kkmOptions.setAdminPassword(opt.valueOf("@value"));
                    }
                    opt = document.selectSingleNode("//print-system/fiscal-printer/param[@name='operator-password']");
                    if (opt != null && opt.valueOf("@value") != null && !opt.valueOf("@value").isEmpty()) {
                        kkmOptions.setOperatorPassword(opt.valueOf("@value"));
                    }

                    log.info("params=" + kkmOptions);

                }
            } else {
                log.error("Не найдена секция печатеющего устройства");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании pos-принтера", ex);
        }

        try {
            Node node = document.selectSingleNode("//watchdog-system/watch-dog");
            if (node != null) {
                log.info("*********** Начинаю создание параметров сторожевого таймера *********");

                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                log.info("Тип сторожевого таймера определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                log.info("Порт присутствует в системе. Класс соединения создан.");

                node = document.selectSingleNode("//serial-ports/port[@name=//watchdog-system/watch-dog/@port]");
                if (node != null) {
                    log.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));

                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    log.info("Параметры установлены");
                }

                // The watchdog configuration is stored before its settings are parsed, so an error
                // in the settings still leaves the device configured, with watchDogSettings
                // holding what was set before the error.
                this.setWatchDogConfiguration(new DeviceConfiguration<SerialPort>(type, conn));
                watchDogSettings = new WatchDogSettings();
                Node wdsNode = document.selectSingleNode("//watchdog-system/watch-dog/param[@name='modem-channel']");
                if (wdsNode != null && wdsNode.valueOf("@value") != null && wdsNode.valueOf("@value").matches("^\\d+$")) {
                    watchDogSettings.setModemChannel(Integer.parseInt(wdsNode.valueOf("@value")));
                }
                wdsNode = document.selectSingleNode("//watchdog-system/watch-dog/param[@name='reset-pc-timeout']");
                if (wdsNode != null && wdsNode.valueOf("@value") != null && wdsNode.valueOf("@value").matches("^\\d+$")) {
                    watchDogSettings.setPcResetTimeout(Integer.parseInt(wdsNode.valueOf("@value")));
                }

                // Switch elements are used only when the descriptor for this driver allows
                // remapping; otherwise the file's switches are ignored.
                List<Node> swNodes = document.selectNodes("//watchdog-system/watch-dog/switches/switch");

                WatchDogDescriptor wdtDescriptor = WatchDogFactory.createDescriptor(type);
                // With remapping allowed and no switch elements, the descriptor's default mapping
                // is used; with switches present, each valid one is added and the default mapping
                // is not applied.
                if (wdtDescriptor.isAllowRemap()) {
                    if (swNodes.isEmpty()) {
                        watchDogSettings.setSwitchMap(wdtDescriptor.getDefaultMapping());
                    } else {
                        for (Node swNode : swNodes) {
                            String id = swNode.valueOf("@id");
                            String channel = swNode.valueOf("@channel");
                            if (id != null
                                    && channel != null
                                    && id.matches("^\\d+$")) {
                                // Entries need a numeric id; "none" stores a null channel, and any
                                // other text must be accepted by Channel.valueOf or the exception
                                // ends the section, skipping the remaining switches.
                                if ("none".equals(channel)) {
                                    watchDogSettings.addSwitch(Integer.parseInt(id), null);
                                } else {
                                    watchDogSettings.addSwitch(Integer.parseInt(id),
                                            EventListener.Event.Channel.valueOf(channel));
                                }
                            }
                        }
                    }
                }
                log.info("Cоздание параметров сторожевого таймера закончено: " + watchDogSettings);

            } else {
                log.error("Не найдена секция с настройкой сторожевого таймера");
            }
        } catch (Exception ex) {
            // Only the message is logged here, without the stack trace.
            log.error("Ошибка при создании сторожевого таймера: " + ex.getMessage());
        }

        try {
            Node node = document.selectSingleNode("//barcode-scanner");
            if (node != null) {
                log.info("*********** Начинаю создание параметров сканера штрих-кодов *********");
                // The type decides the rest: Serial reads line settings, KeyboardEvent keeps a
                // SerialPort without them, and any other type stores no scanner configuration.
                this.setBarcodeScannerType(BarcodeScannerType.valueOf(node.valueOf("@type")));
                if (barcodeScannerType == BarcodeScannerType.Serial) {
                    String proto = node.valueOf("@driver");
                    String port = node.valueOf("@port");
                    DeviceType type = DeviceType.valueOf(proto);
                    log.info("Тип сканера штрих-кода определен: " + type + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    log.info("Порт присутствует в системе. Класс соединения создан.");

                    node = document.selectSingleNode("//serial-ports/port[@name=//barcode-scanner/@port]");
                    if (node != null) {
                        log.info("Определены специальные параметры последовательного порта");
                        int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                        DataBits db = DataBits.value(node.valueOf("@data-bits"));
                        StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                        Parity pr = Parity.valueOf(node.valueOf("@parity"));

                        SerialParams params = new SerialParams(speed, db, sb, pr);
                        conn.putParams(params);
                        log.info("Параметры установлены");
                    }

                    this.setBarcodeScannerConfiguration(new DeviceConfiguration<SerialPort>(type, conn));
                } else if (barcodeScannerType == BarcodeScannerType.KeyboardEvent) {
                    String proto = node.valueOf("@driver");
                    String port = node.valueOf("@port");
                    DeviceType type = DeviceType.valueOf(proto);
                    log.info("Тип сканера штрих-кода определен: " + type + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    log.info("Порт присутствует в системе. Класс соединения создан.");
                    this.setBarcodeScannerConfiguration(new DeviceConfiguration<SerialPort>(type, conn));
                }
                log.info("Cоздание параметров сканера штрих-кодов");
            } else {
                log.error("Не найдена секция с настройкой сканера штрих-кодов");
            }
        } catch (Exception ex) {
            log.error("Ошибка при создании сканера штрих-кода: " + ex.getMessage());
        }

        try {
            log.info("*********** Начинаю создание параметров модема *********");
            Node node = document.selectSingleNode("//modem-system");
            if (node != null) {
                try {
                    // parseBoolean gives false for a missing ppp-use, so a modem-system without it
                    // turns PPP off; ppp-name becomes an empty string when absent.
                    this.pppUse = Boolean.parseBoolean(node.valueOf("@ppp-use"));
                    log.info("Прочитана опция 'использовать ppp': " + pppUse);
                    this.pppName = node.valueOf("@ppp-name");
                    log.info("Прочитана опция 'имя ppp-соединения': " + pppName);
                } catch (Exception ex) {
                    this.pppUse = false;
                    log.error("Ошибка при чтении опции 'использовать ppp'");
                }
            } else {
                log.error("Не найден параметр modem-system");
            }

            // The modem device is looked up independently of modem-system's own attributes; its
            // check-balance and software-watchdog children are read only after the modem itself is
            // stored.
            node = document.selectSingleNode("//modem-system/modem");
            if (node != null) {
                String proto = node.valueOf("@driver");
                String port = node.valueOf("@port");
                DeviceType type = DeviceType.valueOf(proto);
                log.info("Тип модема определен: " + type + " Используемый порт: " + port);
                SerialPort conn = new SerialPort(port);
                log.info("Порт присутствует в системе. Класс соединения создан.");

                node = document.selectSingleNode("//serial-ports/port[@name=//modem-system/modem/@port]");
                if (node != null) {
                    log.info("Определены специальные параметры последовательного порта");
                    int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                    DataBits db = DataBits.value(node.valueOf("@data-bits"));
                    StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                    Parity pr = Parity.valueOf(node.valueOf("@parity"));

                    SerialParams params = new SerialParams(speed, db, sb, pr);
                    conn.putParams(params);
                    log.info("Параметры установлены");
                }

                this.setModemConfiguration(new DeviceConfiguration<SerialPort>(type, conn));

                node = document.selectSingleNode("//modem-system/modem/check-balance");
                if (node != null) {
                    try {
                        // A missing active or auto-configure reads as false, and a missing request
                        // as an empty string.
                        ussdCheck = Boolean.parseBoolean(node.valueOf("@active"));
                        log.info("Запрашивать баланс: " + ussdCheck);
                        ussdAutoRequest = Boolean.parseBoolean(node.valueOf("@auto-configure"));
                        log.info("Автоматическое получение строки USSD-запроса: " + ussdAutoRequest);
                        ussdRequest = node.valueOf("@request");
                        log.info("Запрос USSD: " + ussdRequest);
                    } catch (Exception ex) {
                        ussdCheck = false;
                        ussdRequest = null;
                    }
                }

                node = document.selectSingleNode("//modem-system/modem/use-software-watchdog");
                if (node != null) {
                    try {
                        softwareWatchDogUse = Boolean.parseBoolean(node.valueOf("@active"));
                        log.info("Установлен программный сторож: " + softwareWatchDogUse);
                    } catch (Exception ex) {
                        softwareWatchDogUse = false;
                    }
                }

                log.info("Cоздание параметров модема закончено");
            } else {
                log.error("Не найдена секция с настройкой модема");
            }

            // The pinpad, hopper, card-module and present-module blocks sit inside the modem
            // block's try, so an exception in the modem part, such as an unknown modem driver,
            // skips all four and lands in the catch at the end of the method.
            try {
                Node pinpad = document.selectSingleNode("//pinpad");
                if (pinpad != null) {
                    log.info("*********** Начинаю создание параметров пинпада *********");

                    String proto = pinpad.valueOf("@driver");
                    String port = pinpad.valueOf("@port");
                    DeviceType type = DeviceType.valueOf(proto);
                    log.info("Тип определен: " + type + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    log.info("Порт присутствует в системе. Класс соединения создан.");

                    node = document.selectSingleNode("//serial-ports/port[@name=//pinpad/@port]");
                    if (node != null) {
                        log.info("Определены специальные параметры последовательного порта");
                        int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                        DataBits db = DataBits.value(node.valueOf("@data-bits"));
                        StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                        Parity pr = Parity.valueOf(node.valueOf("@parity"));

                        SerialParams params = new SerialParams(speed, db, sb, pr);
                        conn.putParams(params);
                        log.info("Параметры установлены");
                    }

                    this.setPinpadConfiguration(new DeviceConfiguration<SerialPort>(type, conn));
                    log.info("Cоздание параметров пинпада закончено");
                } else {
                    log.error("Не найдена секция с настройкой пинпада");
                }
            } catch (Exception ex) {
                log.error("Ошибка при создании пинпада: ", ex);
            }

            try {
                Node hopper = document.selectSingleNode("//hopper");
                if (hopper != null) {
                    log.info("*********** Начинаю создание параметров хоппера *********");

                    String proto = hopper.valueOf("@driver");
                    String port = hopper.valueOf("@port");
                    DeviceType type = DeviceType.valueOf(proto);
                    log.info("Тип определен: " + type + " Используемый порт: " + port);
                    SerialPort conn = new SerialPort(port);
                    log.info("Порт присутствует в системе. Класс соединения создан.");

                    node = document.selectSingleNode("//serial-ports/port[@name=//hopper/@port]");
                    if (node != null) {
                        log.info("Определены специальные параметры последовательного порта");
                        int speed = Integer.parseInt(node.valueOf("@baud-rate"));
                        DataBits db = DataBits.value(node.valueOf("@data-bits"));
                        StopBits sb = StopBits.value(node.valueOf("@stop-bits"));
                        Parity pr = Parity.valueOf(node.valueOf("@parity"));

                        SerialParams params = new SerialParams(speed, db, sb, pr);
                        conn.putParams(params);
                        log.info("Параметры установлены");
                    }

                    this.setCoinHopperConfiguration(new DeviceConfiguration<SerialPort>(type, conn));
                    log.info("Cоздание параметров хоппера закончено");
                } else {
                    log.error("Не найдена секция с настройкой хоппера");
                }
            } catch (Exception ex) {
                log.error("Ошибка при создании хоппера: ", ex);
            }

            try {
                // The card module is only a type name; a missing type attribute sets
                // cardModuleType to null.
                Element cm = root.element("card-module");
                if (cm != null) {
                    log.info("*********** Создаю карточный модуль *********");

                    this.cardModuleType = cm.attributeValue("type");
                    log.info("Тип: " + this.cardModuleType);

                    log.info("Создание настроек закончено");
                } else {
                    log.info("Не найдена секция с настройкой карточного модуля");
                }
            } catch (Exception ex) {
                log.error("Ошибка при создании карточного модуля: ", ex);
            }

            try {
                Element cm = root.element("present-module");
                if (cm != null) {
                    log.info("*********** Создаю модуль подарков *********");
                    String type = cm.attributeValue("type");
                    // cost is required: a missing attribute makes parseInt fail, and no present
                    // module is configured.
                    Integer cost = Integer.parseInt(cm.attributeValue("cost"));
                    // Costs from 0 to 9900 are accepted; 9901 or -1 ends the section with an
                    // exception before anything is stored.
                    if (cost < 0 || cost > 9900) {
                        throw new Exception("Wrong present cost");
                    }
                    // The configuration is stored before the network-module check, so a
                    // "NetworkModule" type without that child still leaves a present configuration
                    // with type and cost but no network options.
                    this.setPresentConfiguration(new PresentConfiguration());
                    this.presentConfiguration.setType(type);
                    this.presentConfiguration.setOptions(new DispenserOptions(cost));
                    // Only the "NetworkModule" type reads the network child, whose type attribute
                    // becomes the driver.
                    if ("NetworkModule".equals(type)) {
                        Element nm = cm.element("network-module");
                        if (nm == null) {
                            throw new Exception("Module not found");
                        }
                        String tp = nm.attributeValue("type");
                        presentConfiguration.setDriver(tp);
                        String host = nm.attributeValue("host");
                        String port = nm.attributeValue("port");
                        DispenserNetworkOptions pnc = new DispenserNetworkOptions();
                        pnc.setHost(host);
                        // The port is kept only when it is plain digits; a missing or non-numeric
                        // port leaves it null, and the save then omits it.
                        pnc.setPort(port != null && port.matches("^\\d+$") ? Integer.parseInt(port) : null);
                        presentConfiguration.setNetworkOptions(pnc);
                    }

                    log.info("Создание настроек закончено");
                } else {
                    log.info("Не найдена секция с модуля выдачи призов");
                }
            } catch (Exception ex) {
                log.error("Ошибка при создании модуля выдачи призов: ", ex);
            }

        } catch (Exception ex) {
            log.error("Ошибка при чтении конфигурации: " + ex.getMessage());
        }
        // Reached even after sections failed, since their errors were caught above; only an
        // unusable home directory or a failed parse ends the method earlier.
        log.info("****************** Конфигурация успешно прочитана *******************");
    }

    /**
     * Returns the value attribute of a param node, or def when the node itself is missing; a node
     * without value gives the empty string, not def.
     */
    private String readString(Node node, String def) {
        if (node != null) {
            return node.valueOf("@value");
        }

        return def;
    }

    /**
     * Falls back to def both for a missing node and for a value that is not an int: value "abc"
     * gives def, while "-5" gives -5.
     */
    private int readInt(Node node, int def) {
        if (node != null) {
            return readInt(node.valueOf("@value"), def);
        }

        return def;
    }

    /**
     * Unlike the int overloads, returns null instead of a default and accepts only plain digits,
     * so "-5" gives null; digit strings beyond the int range make parseInt throw to the caller.
     */
    private Integer readInt(Element node) {
        if (node != null) {
            String val = node.attributeValue("value");
            if (val != null && val.matches("^\\d+$")) {
                return Integer.parseInt(val);
            }
        }
        return null;
    }

    /**
     * Any parse failure, including text beyond the int range such as "3000000000", returns def.
     */
    private int readInt(String value, int def) {
        if (value == null) {
            return def;
        }

        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
        }
        return def;
    }

}
