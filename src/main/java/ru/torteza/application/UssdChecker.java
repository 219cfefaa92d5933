/*
 * Runs a loop that periodically queries a modem for its balance and state and reports them to the
 * server. Each cycle first waits until the user has been idle for five minutes. Then, under the
 * connection manager's monitor, it stops ppp connections, opens the serial port, initialises the
 * modem and reports changed device info. If the modem is registered, it gathers operator, signal,
 * USSD balance, phone, IMEI, IMSI and ICCID into a ModemState. Each finished cycle's time is saved
 * in the DateStore, so after a restart the first check waits out the rest of the interval.
 */
package ru.torteza.application;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.torteza.app.DeviceSummaryInit;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.session.Session;
import ru.torteza.date.DateStore;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.modem.ModemApi;
import ru.torteza.hardware.device.modem.ModemException;
import ru.torteza.hardware.device.modem.Registration;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.hardware.device.modem.resources.ModemHelper;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.modem.Operator;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.ThreadUtil;

/**
 * Периодически проверят баланс
 */
public class UssdChecker implements Runnable {

    /**
     * Two days in milliseconds. A stored last check further in the future than this skips the
     * initial wait.
     */
    private static final int FUTURE_TIMEOUT = 1000 * 60 * 60 * 24 * 2;
    private static final long USER_INACTIVE_TIMEOUT = 1000L * 60 * 5;
    private ClientInterface clientInterface;
    /**
     * May be null or empty, in which case it is looked up per operator in each cycle; a non-empty
     * lookup result is kept for later cycles.
     */
    private String ussdRequest;
    private SerialPort port;
    private Logger log;
    private ConnectionManager manager;
    private DeviceInfo lastDeviceInfo;
    private DateStore dateStore;
    private boolean checkBalance;
    /**
     * Set to construction time, so no check can start within five minutes of construction.
     */
    private long lastUserActive;

    public UssdChecker(ClientInterface clientInterface, DateStore dateStore, String ussdRequest, SerialPort port, boolean checkBalance) {
        if (clientInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ModemInterface");
        }
        if (dateStore == null) {
            throw new IllegalArgumentException("Нуждаюсь в DateStore");
        }

        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }

        this.clientInterface = clientInterface;
        this.dateStore = dateStore;
        this.ussdRequest = ussdRequest;
        this.port = port;
        this.checkBalance = checkBalance;

        lastUserActive = System.currentTimeMillis();

        manager = ManagerFactory.getInstance().getManager();
        log = Logger.getLogger("modem");
        log.setAdditivity(false);
    }

    @Override
    public void run() {

        log.info("Start thread");
        // Local to this run, so the missing-USSD event is sent at most once per run even though
        // the lookup is retried each cycle.
        boolean ussdErrorSend = false;
        long requestTimeout = getRequestTimeout();
        Date last = dateStore.getDate();
        log.info("Last request time: " + last);
        log.info("Check balance each: " + (requestTimeout / 1000 / 60 / 60) + " hour(s)");

        Date now = new Date();
        // Waits out the remaining time only when the last check is still within the interval. For
        // example, a 6 hour interval with the last check 2 hours ago sleeps 4 hours, while a
        // missing date, or one more than two days ahead, starts at once.
        if (last != null && last.getTime() + requestTimeout > now.getTime() && last.getTime()
                < now.getTime() + FUTURE_TIMEOUT) {
            log.info("Next balance check in: " + (last.getTime() + requestTimeout - now.getTime()) / 1000 / 60 + " min");
            ThreadUtil.sleep(last.getTime() + requestTimeout - now.getTime());
        }

        while (!Thread.currentThread().isInterrupted()) {

            GenericModemApi modemApi = null;
            try {
                // Polls every 10 seconds until the user has been idle long enough.
                if (!canUSSDCheck()) {
                    Thread.sleep(10000);
                    continue;
                }

                // Holding the manager's monitor keeps other code that synchronizes on the same
                // manager out while the port is used here. Up to three attempts are made, and a
                // failed attempt is followed by a random pause below 5 seconds.
                synchronized (manager) {
                    for (int i = 0; i < 3; i++) {
                        log.info("Проверяю баланс модема, попытка № " + i);
                        try {
                            log.info("Пытаюсь остановить ppp соединения");
                            // Done on every attempt, before a fresh GenericModemApi opens the
                            // port.
                            OperationResult or = manager.disconnectAll();
                            log.info("Результат остановки: " + or);
                            modemApi = new GenericModemApi(port);
                            modemApi.open();

                            ModemIniter modemIniter = new ModemIniter(modemApi);
                            modemIniter.process();

                            log.info("Get modem info");

                            String vendor = modemApi.getVendor();
                            log.info("Vendor=" + vendor);

                            String model = modemApi.getModel();
                            log.info("Model=" + model);

                            String firmare = modemApi.getFirmware();
                            log.info("Firmvare=" + firmare);

                            DeviceInfo current = new DeviceInfo(DeviceType.GenericModem);
                            current.setVendor(vendor);
                            current.setModel(model);
                            current.setFirmware(firmare);
                            current.setPort(port.getName());

                            // Device info is sent only on the first cycle or when
                            // DeviceInfo.equals reports a difference from what was last sent.
                            if (lastDeviceInfo == null || !lastDeviceInfo.equals(current)) {
                                log.info("Send device info to server");
                                lastDeviceInfo = current;
                                clientInterface.send(current);
                            }

                            modemApi.setRegistrationMode(2);

                            Registration reg = modemApi.getRegistration();
                            log.info("Registration info: " + reg);
                            // Only registration states 1 and 5 proceed. Any other state logs an
                            // error, sends no modem state and still reaches the break below, so it
                            // is not retried until the next cycle.
                            if (reg.getState() != 1 && reg.getState() != 5) {
                                log.error("Модем не зарегистрирован в сети");
                            } else {
                                log.info("Модем зарегистрирован в сети");

                                int operId = modemApi.getOperatorId();
                                log.info("operator-id=" + operId);

                                String operName = modemApi.getOperatorName();
                                log.info("operator-name=" + operName);

                                if (ussdRequest == null || ussdRequest.isEmpty()) {
                                    ussdRequest = ModemHelper.getUssdRequest(operId, operName);
                                }

                                int signalLevel = modemApi.getSignalLevel();
                                log.info("Получен уровень сигнала: " + signalLevel);

                                Integer balanceSum = null;
                                String phone = null;
                                // With balance checking off, both balance and phone stay null in
                                // the reported state.
                                if (checkBalance) {
                                    if (ussdRequest == null) {
                                        log.info("Невозможно определить USSD запрос для оператора: " + operId);
                                        if (!ussdErrorSend) {
                                            log.info("Отправляю событие на сервер");
                                            ussdErrorSend = true;

                                            Event ev = new Event(
                                                    EventType.SoftwareFault,
                                                    "ussd error: " + operId
                                            );

                                            clientInterface.sendEvent(ev);
                                        }
                                    } else if (ussdRequest.isEmpty()) {
                                        log.info("Невозможно запросить баланс оператора: " + operId);
                                    } else {
                                        // Each variant is tried only if the previous one yielded
                                        // null. For *100# the requests are *100#, "*100#", *100#;
                                        // and "*100#;".
                                        String request = ussdRequest;
                                        if (ModemHelper.isUssdModifyNeeded(vendor)) {
                                            // A local copy is modified, so the first '*' is
                                            // replaced on each cycle from the original
                                            // request.
                                            request = request.replaceFirst("\\*", "#");
                                            log.info("Используется модем " + vendor + ". Заменяю * на # в USSD запросе.");
                                        }
                                        log.info("Запрос: " + request);
                                        balanceSum = getBalance(modemApi, request, vendor);
                                        if (balanceSum == null) {
                                            log.info("Не удалось проверить баланс, пробую другой вариант: \"" + request + "\"");
                                            balanceSum = getBalance(modemApi, "\"" + request + "\"", vendor);
                                        }
                                        if (balanceSum == null) {
                                            log.info("Не удалось проверить баланс, пробую другой вариант: " + request + ";");
                                            balanceSum = getBalance(modemApi, request + ";", vendor);
                                        }
                                        if (balanceSum == null) {
                                            log.info("Не удалось проверить баланс, пробую другой вариант: \"" + request + ";\"");
                                            balanceSum = getBalance(modemApi, "\"" + request + ";\"", vendor);
                                        }
                                        log.info("Полученный баланс: " + balanceSum);
                                    }

                                    // The phone request runs whatever happened to the balance
                                    // request, and a failure leaves phone null.
                                    String pUssd = ModemHelper.getUssdPhoneRequest(operId, operName);
                                    if (pUssd != null) {
                                        try {
                                            phone = modemApi.executeUssd(pUssd, "^.*(\\+?\\d{0,3}[9]{1}[0-9]{9,11}).*$", "^.*(\\+?\\d{0,3}[9]{1}[0-9]{9,11}).*$", ModemHelper.isPDURequire(vendor), 5000);
                                            log.info("Phone number res: " + phone);
                                        } catch (ModemException ex) {
                                            log.error("Не могу запросить номер телефона", ex);
                                        }
                                    }

                                    // Keeps only a value that is wholly a number: an optional
                                    // plus, up to three digits, a 9, then 9 to 11 digits. Anything
                                    // else is dropped.
                                    if (phone != null && !phone.matches("^(\\+?\\d{0,3}[9]{1}[0-9]{9,11})$")) {
                                        phone = null;
                                    }
                                }

                                // Zero and an empty ICCID are reported when the modem does not
                                // answer. IMEI and IMSI share one try, so an IMEI failure also
                                // leaves IMSI at 0.
                                long imei = 0;
                                long imsi = 0;

                                try {
                                    imei = modemApi.getImei();
                                    imsi = modemApi.getImsi();
                                } catch (ModemException ex) {
                                    log.error("Не могу запросить IMEI и IMSI", ex);
                                }

                                String iccid = "";
                                try {
                                    iccid = modemApi.getIccid();
                                } catch (ModemException ex) {
                                    log.error("Не могу запросить ICCID", ex);
                                }

                                ModemState ms = new ModemState(
                                        balanceSum,
                                        signalLevel,
                                        new Operator(operId, operName),
                                        reg.getLac(),
                                        reg.getCid(), phone);

                                ms.setImei(imei);
                                ms.setImsi(imsi);
                                ms.setIccid(iccid);

                                // The same state is also stored through DeviceSummaryInit.
                                clientInterface.sendModemState(ms);
                                DeviceSummaryInit.setModemState(ms);
                            }

                            // Reached after any attempt that completes, registered or not; only an
                            // exception leads to another attempt.
                            break;
                        } catch (Exception ex) {
                            log.info("Ошибка при взаимодействии с модемом", ex);
                        } finally {
                            // Closing in finally releases the port whether the attempt completed
                            // or threw.
                            if (modemApi != null) {
                                modemApi.close();
                            }
                        }
                        Thread.sleep(new Random().nextInt(5000));
                    }
                }

                try {
                    // Stored after every cycle, even when all three attempts failed, so the next
                    // start waits a full interval.
                    dateStore.update();
                } catch (IOException ex) {
                    log.error("Erron on sava last check time", ex);
                }

                // Re-read each cycle, so changed point options take effect from the next sleep.
                requestTimeout = getRequestTimeout();
                log.info("Sleep: " + (requestTimeout / 1000 / 60) + " minutes");
                ThreadUtil.sleep(requestTimeout);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("Stop thread");
    }

    /**
     * Reads the interval in hours from point options, falling back to 4 when they cannot be read,
     * then clamps it to 6 to 168 hours, so the fallback also becomes 6. For example, 10 hours
     * gives 36,000,000 ms. The 1000L factor makes the product long.
     */
    private long getRequestTimeout() {
        int balanceTimeout = 4;
        try {
            balanceTimeout = ReferenceManager.getInstance().getPointOptions().getBalanceTimeout();
        } catch (ReferenceException e) {
        }

        if (balanceTimeout < 6) {
            balanceTimeout = 6;
        }

        if (balanceTimeout > 24 * 7) {
            balanceTimeout = 24 * 7;
        }

        return balanceTimeout * 60 * 60 * 1000L;
    }

    /**
     * Returns the first signed integer in the reply, or null when the command throws, the reply
     * has no digits or the number does not fit an int. Requests starting with atd in any case go
     * through executeAtd. The reply is lowercased before the minus prefixes are applied, so a
     * prefix containing uppercase cannot match; the first prefix found has every occurrence
     * replaced by '-'. A reply of 150.20 yields 150, because the pattern stops at the dot.
     */
    private Integer getBalance(ModemApi modemApi, String ussd, String vendor) {
        Pattern balancePattern = Pattern.compile("\\-?[0-9]+");

        Integer result = null;
        try {
            log.info("Проверяю баланс, ussd=" + ussd);
            String balance;
            if (ussd.toLowerCase().startsWith("atd")) {
                balance = modemApi.executeAtd(ussd, ModemHelper.isPDURequire(vendor));
            } else {
                balance = modemApi.executeUssd(ussd, ModemHelper.isPDURequire(vendor));
            }

            log.info("Получен баланс телефона: " + balance);
            balance = balance.toLowerCase();

            String[] mins = AppDefaults.getInstance().getMinusPrefixes();

            log.info("Возможные минусовые префиксы: " + Arrays.toString(mins));
            if (mins != null && mins.length > 0) {
                for (String minus : mins) {
                    if (balance.contains(minus)) {
                        log.info("Используем префикс для замены: " + minus);
                        balance = balance.replace(minus, "-");
                        break;
                    }
                }
            }
            log.info("Результирующий баланс: " + balance);
            Matcher balanceMatcher = balancePattern.matcher(balance);
            if (balanceMatcher.find()) {
                result = Integer.parseInt(balanceMatcher.group());
            }
        } catch (Exception ex) {
            log.error("Не могу проверить баланс", ex);
        }

        return result;
    }

    /**
     * Проверяет активность пользователя
     *
     * @return true - пользователь активен, false - пользователь неактивен
     */
    private boolean isUserActive() {
        // Active means the session pack's keeper holds a non-empty sum, or the current module type
        // is neither 0 nor 1.
        return (Session.getInstance().getPack() != null
                && Session.getInstance().getPack().getKeeper() != null
                && Session.getInstance().getPack().getKeeper().getSum() != null
                && !Session.getInstance().getPack().getKeeper().getSum().isEmpty())
                || (1 != CurrentModuleTypeStore.getCurrentModuleType() && 0 != CurrentModuleTypeStore.getCurrentModuleType());
    }

    /**
     * Разрешено ли выполнять ussd проверку. Если пользователь был активен
     * последние 5 минут, то ussd нельзя выполнять.
     *
     * @return true - разрешено выполнять USSD проверку
     */
    private boolean canUSSDCheck() {
        // For example, activity last seen at time T blocks checks until just after T plus 5
        // minutes, and each call that sees activity pushes this window forward.
        long currTime = System.currentTimeMillis();
        if (isUserActive()) {
            lastUserActive = currTime;
        }
        return (currTime - lastUserActive) > USER_INACTIVE_TIMEOUT;
    }
}
