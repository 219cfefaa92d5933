/*
 * Keeps a local mobile defectors CSV in step with the version published on an update server, from
 * a background loop. It downloads the whole gzipped file or applies numbered patches in order.
 * Each cycle reads a remote version descriptor (crc, version, min and max versions) and compares
 * it with the stored local version. It then chooses a full download, patching, or only
 * reprocessing of the existing file. Downloads go through an HTTP update store with retries and
 * CRC32 checks, and each applied step persists the new local version. Progress goes to the client
 * as status codes that are sent only on change, plus success or fault events, while a shared lock
 * keeps this work apart from a software update.
 */
package ru.torteza.application;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.module.input.mobile.DefectorsVersion;
import ru.torteza.module.input.mobile.MobileDefectorsManager;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.updater.UpdateOptions;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.HashUtils;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.UpdateItem;
import ru.torteza.update.updater.UpdateLocks;
import ru.torteza.update.updater.exceptions.CreateStoreException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

/**
 * Поток обновления БДПН (файл defectors.csv и патчи к нему).
 */
public class BDPNUpdater implements Runnable, RemoteStatusObserver {
    private Logger log;
    /**
     * Time in milliseconds of the last finished attempt; 0 means none yet, which makes the first
     * allowed check run at once.
     */
    private long lastCheck;
    /**
     * Written by update() from the remote status and read by the loop in run().
     */
    private boolean allowUpdate;
    /**
     * Upper bound on tries per file in downloadDefectorsFile, read from defaults with 5 as the
     * fallback.
     */
    private int attemptsCount;
    private ClientInterface clientInterface;
    /**
     * Last status sent to the client; null until the first send, so the first status always goes
     * out.
     */
    private Short lastState;
    /**
     * Set when no download or patch was needed, so run() sends no success event for that cycle.
     */
    private boolean isSkipUpdate;
    /**
     * Reset to empty at the start of each check and filled by the step that fails; run() uses it
     * as the fault event text.
     */
    private String errorMessage;
    /**
     * Overwritten by every getRemoteDefectorsVersion call, including the per-patch calls, so it is
     * read right after the call it belongs to.
     */
    private boolean remoteVersionRead;

    public BDPNUpdater(ClientInterface clientInterface) {
        // Every status and event goes through the client, so a null one is rejected here rather
        // than failing later inside the loop.
        if (clientInterface == null) {
            throw new NullPointerException("ClientInteface is null");
        }
        this.clientInterface = clientInterface;
        log = Logger.getLogger("update");
        // Additivity is turned off so update messages stay in this logger's own appenders and do
        // not reach parent loggers.
        log.setAdditivity(false);
        attemptsCount = AppDefaults.getInstance().getIntegerValue("bdpn.download.attempts.count", 5);
    }

    /**
     * Bit 0x20 of the remote status mask decides whether updates may run; for example status 0x21
     * gives 0x20 > 0 and allows them, while 0x01 does not.
     */
    public void update(int remoteStatus) {
        this.allowUpdate = (remoteStatus & 0x20) > 0;
    }

    @Override
    public void run() {
        log.info("Start thread");
        // Status 0 is sent first, then the loop waits one minute before its first check and five
        // minutes between checks.
        sendUpdateStatus((short) 0);
        ThreadUtil.sleep(60000);
        int hours = AppDefaults.getInstance().getIntegerValue("update.bdpn.timeout", 12);
        while (!Thread.currentThread().isInterrupted()) {
            // An update is due when it is allowed and either none has finished yet or the interval
            // has passed; with the default 12 hours the interval is 43,200,000 ms.
            if (allowUpdate && (lastCheck == 0 || System.currentTimeMillis() - lastCheck > hours * 60 * 60 * 1000)) {
                // A running software update has priority; lastCheck is left unchanged, so the
                // check is retried on the next five-minute tick.
                if (!UpdateLocks.getInstance().isSoftwareLocked()) {
                    UpdateLocks.getInstance().setBdpnLocked(true);
                    try {
                        File defectorsDir = new File(Configuration.getInstance().getApplicationDir() + "/resources/mobile/");
                        FileUtil.checkDir(defectorsDir.getAbsolutePath());

                        UpdateOptions options = ReferenceManager.getInstance().getUpdateOptions();
                        // Without an update URL the attempt is only logged, and lastCheck is still
                        // set, so the next try waits a full interval.
                        if(options != null && options.getUpdateUrl() != null && options.getUpdateUrl().length() > 0) { //Проверка на возможность обновления
                            sendUpdateStatus((short) 1);
                            // Status 1 marks a running update; checkDefectors returns false on
                            // failure, which leads to status 3 and a fault event.
                            boolean isErrorStatus = !checkDefectors(options);
                            if (isErrorStatus) {
                                sendUpdateStatus((short) 3);
                                if (!errorMessage.isEmpty()) {
                                    clientInterface.sendEvent(new Event(EventType.UpdateFault, "Update " + errorMessage));
                                } else {
                                    clientInterface.sendEvent(new Event(EventType.UpdateFault, "Update BDPN error: for more details see logs"));
                                }
                            } else {
                                sendUpdateStatus((short) 2);
                                DefectorsVersion dv = MobileDefectorsManager.getInstance().getLocalDefectorsVersion();
                                if (dv != null) {
                                    // When the versions already matched, status 2 is still sent,
                                    // but there is no success event.
                                    if (!isSkipUpdate) {
                                        clientInterface.sendEvent(new Event(EventType.Update, "Update BDPN success: current version=" + dv.getVersion()));
                                    }
                                }
                            }
                        } else {
                            log.error("BDPN: Необходимо обновляться, но не хватает опций: " + options);
                        }
                    } catch (Exception e) {
                        log.error("BDPN: Произошло исключение при обновлении", e);
                        sendUpdateStatus((short) 3);
                        clientInterface.sendEvent(new Event(EventType.UpdateFault, "Update BDPN failure: " + e.getMessage()));
                    }
                    // Set after both success and failure, so a failed attempt also waits the full
                    // interval; the lock is released after the catch, so an Exception inside the
                    // attempt still frees it.
                    lastCheck = System.currentTimeMillis();
                    UpdateLocks.getInstance().setBdpnLocked(false);
                }
            } else {
                // Outside an attempt the status falls back to 0; sendUpdateStatus sends it only
                // when the previous status differed.
                sendUpdateStatus((short) 0);
            }
            ThreadUtil.sleep(5 * 60 * 1000);
        }
        log.info("Stop thread");
    }

    /**
     * Sets the connection's socket factory and hostname verifier to the JVM defaults and ignores
     * any exception raised while doing so.
     */
    private void makeEasySSL(HttpsURLConnection conn) {

        try {
            conn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

        } catch (Exception e) {
        }
    }

    /**
     * Reads the remote descriptor from the update URL plus the mobile path plus "crc" and chooses
     * a full download, patching, or reprocessing from the version numbers; false means the cycle
     * failed.
     */
    private boolean checkDefectors(UpdateOptions options) throws CreateStoreException {
        isSkipUpdate = false;
        errorMessage = "";
        String mPath = "/mobile/";
        if (!options.getUpdateUrl().endsWith("/")) {
            mPath = "/" + mPath;
        }
        // The local CSV is used here only for the CRC comparison in the branch that needs no
        // download.
        File file = new File(PathUtils.getAppHome() +  "/resources/mobile/defectors.csv");
        DefectorsVersion lv = MobileDefectorsManager.getInstance().getLocalDefectorsVersion();
        DefectorsVersion rv = getRemoteDefectorsVersion(options.getUpdateUrl() + mPath + "crc", options.getUpdateLogin(), options.getUpdatePassword());

        log.info("BDPN: Local ver: " + lv + " Remote ver:" + rv);
        // A failed or unparsable descriptor ends the check here, before any version comparison can
        // use its zero fields.
        if (!remoteVersionRead) {
            errorMessage = "BDPN: Не удалось получить версию defectors на сервере";
            log.error(errorMessage);
            return false;
        }
        // Versions just below the server's minimum can still be brought up by patches. Example:
        // minVersion 10 with local version 9 goes to patching from 10; with local version 8 the
        // full file is downloaded. If the remote version could not be read, the check fails above.
        if (lv.getVersion() < rv.getMinVersion() - 1) {
            log.info("BDPN: Требуется закачка defectors.csv");
            return downloadDefectors(options, mPath, lv, rv);
        } else if (lv.getVersion() < rv.getMaxVersion()) {
            log.info("BDPN: Требуется закачка defectors.csv patch");
            return downloadDefectorsPatch(options, mPath, lv, rv);
        } else {
            log.info("BDPN: Закачка defectors.csv и патчей не требуется");
            // When already up to date, the CSV's CRC32 is compared with the CRC stored with the
            // local version; a mismatch reprocesses the file without downloading, and the cycle
            // still counts as skipped.
            long localCrc = HashUtils.calculateCRC32Checksum(file);
            if(localCrc != lv.getCrc()) {
                log.info("BDPN: Обновляю разбиение");
                MobileDefectorsManager.getInstance().processDefectors();
            }
            isSkipUpdate = true;
            return true;
        }
    }

    /**
     * Fetches the gzipped file checked against the remote CRC and unpacks it into defectors.csv;
     * if that fails, it downloads the plain file under the same CRC, unless a software update has
     * started in the meantime.
     */
    private boolean downloadDefectors(UpdateOptions options, String mPath, DefectorsVersion lv, DefectorsVersion rv) throws CreateStoreException {
        File file = new File(PathUtils.getAppHome() +  "/resources/mobile/defectors.csv");
        File zipFile = new File(PathUtils.getAppHome() + "/resources/mobile/defectors.csv.gz");
        boolean res = downloadDefectorsFile(zipFile, options.getUpdateUrl() + mPath, options, rv.getCrc());
        if(res) {
            FileOutputStream out = null;
            GzipCompressorInputStream gzIn = null;
            try {
                out = new FileOutputStream(file);
                gzIn = new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                byte[] buffer = new byte[1024];
                int n = 0;
                // Copies in 1 KB chunks until read returns -1, meaning the end of the decompressed
                // stream.
                while (-1 != (n = gzIn.read(buffer))) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                res = false;
                log.error("BDPN: Can't unpack file. " + e.getMessage());
            } finally {
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(gzIn);

                // The archive is deleted whether unpacking succeeded or not; only the unpacked CSV
                // is kept.
                zipFile.delete();
            }
        }
        if(!res) {
            if(!UpdateLocks.getInstance().isSoftwareLocked()) {
                res = downloadDefectorsFile(file, options.getUpdateUrl() + mPath, options, rv.getCrc());
            }
        }
        if(res) {
            // lv is updated in place and persisted, and the same object goes on to patching, which
            // starts at the new version.
            lv.setVersion(rv.getVersion());
            MobileDefectorsManager.getInstance().writeLocalDefectorsVersion(lv);
            // With the local version now equal to the remote version, this fails only if the
            // descriptor's own version is below its min minus one; for example version 5 and min
            // 10 gives 5 < 9, which is an error.
            if(lv.getVersion() < rv.getMinVersion() - 1) {
                errorMessage = "BDPN: Не корректные версии defectors на сервере";
                log.error(errorMessage);
                return false;
            } else {
                log.info("BDPN: Требуется закачка defectors.csv patch");
                return downloadDefectorsPatch(options, mPath, lv, rv);
            }
        } else {
            errorMessage = "BDPN: Не удалось скачать defectors.csv";
            log.error(errorMessage);
            return false;
        }
    }

    private boolean downloadDefectorsPatch(UpdateOptions options, String mPath, DefectorsVersion lv, DefectorsVersion rv) throws CreateStoreException {
        // Each patch i has its own descriptor "crc<i>"; the gzipped "patch<i>.gz" is tried first,
        // then the plain "patch<i>". The local version is written after each applied patch, so a
        // later failure resumes from the next patch. Any exception is wrapped in
        // CreateStoreException and reaches run()'s catch.
        for (long i = lv.getVersion() + 1; i <= rv.getMaxVersion(); i++) {
            try {
                File p = new File(PathUtils.getAppHome() +  "/resources/mobile/patch" + String.valueOf(i) + ".gz");
                DefectorsVersion rvp = getRemoteDefectorsVersion(options.getUpdateUrl() + mPath + "crc" + String.valueOf(i), options.getUpdateLogin(), options.getUpdatePassword());
                boolean result = downloadDefectorsFile(p, options.getUpdateUrl() + mPath, options, rvp.getCrc());
                if(result) {
                    if(MobileDefectorsManager.getInstance().patchDefectorsFile(p)) {
                        lv.setVersion(i);
                        p.delete();//Удаялем не нужный файл патча
                        MobileDefectorsManager.getInstance().writeLocalDefectorsVersion(lv);
                        continue;
                    }
                }
                // The failed gzipped patch file is removed before the plain file is tried.
                p.delete();//Удаялем не нужный файл патча
                //Пробует закачать обычным файлом
                p = new File(PathUtils.getAppHome() +  "/resources/mobile/patch" + String.valueOf(i));
                result = downloadDefectorsFile(p, options.getUpdateUrl() + mPath, options, rvp.getCrc());
                if(result) {
                    if(MobileDefectorsManager.getInstance().patchDefectorsFile(p)) {
                        lv.setVersion(i);
                        p.delete();//Удаялем не нужный файл патча
                        MobileDefectorsManager.getInstance().writeLocalDefectorsVersion(lv);
                        continue;
                    }
                }
                // If both forms fail, the loop stops and the remaining patches are not applied.
                errorMessage = "BDPN: Не удалось скачать патч " + i;
                log.error(errorMessage);
                p.delete();//Удаялем не нужный файл патча
                return false;
            } catch (Exception ex) {
                throw new CreateStoreException(ex);
            }
        }
        // Also reached when the loop runs zero times, for example after a full download whose
        // version already equals max.
        log.info("BDPN: Обновляю разбиение");
        MobileDefectorsManager.getInstance().processDefectors();
        return true;
    }

    /**
     * Tries the POST up to three times and stops early on 200, 206 or 404. An exception waits 5
     * seconds before the next try, while another status code retries at once. The body holds four
     * lines: crc, version, min and max. A parse failure leaves remoteVersionRead false with some
     * fields possibly set, and a non-null object is returned in every case.
     */
    private DefectorsVersion getRemoteDefectorsVersion(String url, String login, String password) {
        HttpURLConnection conn = null;
        int code = 0;
        int number = 0;
        int cnt = 0;
        long result = 0;
        remoteVersionRead = false;
        while (number++ < 3 && code != 200 && code != 206 && code != 404) {
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // The header carries the point id, or 0 when no point is configured.
                conn.setRequestProperty("X-PayLogic-Update", "Pay-logic " + (ReferenceManager.getInstance().getPoint() == null ? 0 : ReferenceManager.getInstance().getPoint().getId()));
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setConnectTimeout(40000);

                if (conn instanceof HttpsURLConnection) {
                    makeEasySSL((HttpsURLConnection) conn);
                }

                //Авторизация
                if (login != null && password != null && login.length() > 0) {
                    // Basic authorization is added only for a non-empty login and a non-null
                    // password; "login:password" is encoded with the platform default charset.
                    String authorization = login + ":" + password;
                    String encodedAuthorization = new java.lang.String(Base64.encodeBase64(authorization.getBytes()));
                    conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
                }

                code = conn.getResponseCode();
            } catch (Exception e) {
                log.error("BDPN: Попытка " + number + ", ошибка при коннекте " + url + ", спим 5 секунд", e);
                ThreadUtil.sleep(5000);
            }
        }
        DefectorsVersion version = new DefectorsVersion();
        if(code == 200 || code == 206) {
            InputStream is = null;
            try {
                is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                version.setCrc(Long.parseLong(br.readLine()));
                version.setVersion(Long.parseLong(br.readLine()));
                version.setMinVersion(Long.parseLong(br.readLine()));
                version.setMaxVersion(Long.parseLong(br.readLine()));
                remoteVersionRead = true;
            } catch (Exception e) {

            } finally {
                IOUtils.closeQuietly(is);
            }
        } else {
            log.error("BDPN: Не удалось скачать файл " + url + ", код возврата " + code);
        }

        // conn stays null only if no connection was ever opened.
        if (conn != null) {
            conn.disconnect();
        }
        return version;
    }

    /**
     * The do-while with number starting at 1 runs attemptsCount tries; with 5 that is tries 1 to
     * 5. A try succeeds only if the store download throws nothing and the file's CRC32 equals crc.
     * A failed download sleeps 20 seconds, while a CRC mismatch retries at once. A software update
     * seen at the start of any try returns false at once.
     */
    private boolean downloadDefectorsFile(File file, String url, UpdateOptions options, long crc) throws CreateStoreException {
        boolean firstTime = true;
        int number = 1;
        do {
            UpdateLocks locks = UpdateLocks.getInstance();
            if (locks.isSoftwareLocked()) {
                //Если запущен обновлятор по прине приоритетнее чем БДПН, то учло пакет не скачиваем до следуещего круга
                log.info("Запущен более приоритетный поток обновления. Прерываю обновление БДПН.");
                return false;
            }

            int point = 0;
            try {
                // A ReferenceException is ignored here, which leaves the point id at 0.
                point = ReferenceManager.getInstance().getPoint() == null ? 0 : ReferenceManager.getInstance().getPoint().getId();
            } catch (ReferenceException e) {
            }

            // The socket timeout comes from defaults with no fallback value given here.
            HttpUpdateStore us = new HttpUpdateStore(url, options.getUpdateLogin(), options.getUpdatePassword(), point, AppDefaults.getInstance().getIntegerValue("system.update.socket.timeout"));
            log.info("BDPN: Попытка " + number + ", необходимо скачать: " + file.getName());

            try {
                if(!file.exists()) {
                    FileUtil.mkParentDirs(file);
                } else {
                    // An existing file is deleted only before the first try; later tries keep
                    // whatever the previous try left.
                    if(firstTime) {
                        boolean bool = file.delete();
                        log.info("BDPN: Delete file result: " + bool);
                    }
                }
            } catch (FileUtilException fue) {
                log.error(fue.getMessage(), fue);
            }

            boolean res = true;
            try {
                file.setLastModified(0);
                // The requested item is named after the local file, so the remote name and the
                // local name must match.
                us.download(new UpdateItem(file.getName(), crc, 0, 0), file, null, null);
            } catch (RemoteFileNotFoundException ex) {
                log.error("Error: remote file not found, " + ex.getMessage());
                res = false;
            } catch (IOException | InvalidStoreException ex) {
                log.error(ex);
                res = false;
            }

            log.info("BDPN: Результат: " + res);
            if (!res) {
                //Не удалось скачать проверяем и повторяем закачку
                log.info("BDPN: Неудачная попытка " + number + ". Спим 20 секунд");
                ThreadUtil.sleep(20000);
            } else {
                long localCrc = HashUtils.calculateCRC32Checksum(file);
                if(localCrc == crc) {
                    log.info("BDPN: Контрольные суммы совпадают");
                    return true;
                } else {
                    log.info("BDPN: Контрольные суммы не совпадают");
                }
            }
            firstTime = false;
        } while (number++ < attemptsCount);//Повтаряем попытки закачки attemptsCount раз
        return false;
    }

    /**
     * A status is sent only when it differs from the last one, tagged with component 2; for
     * example the states 0, 0, 1 send only 0 and then 1.
     */
    private void sendUpdateStatus(short state) {
        if (lastState == null || lastState != state) {
            lastState = state;
            clientInterface.sendUpdateStatus(new UpdateState(state, (short) 2 /*BDPN*/));
        }
    }

}
