/*
 * Uploads the .enc files found in a fixed subfolder of the configured MPPK path to an FTP server,
 * then packs the uploaded files into a timestamped zip in the same folder and deletes them. The
 * FTP host, port, credentials and remote directory all come from the "ftp.address" property of the
 * provider of the menu service whose id is the "Module.ecard.service.id" default. Each run is
 * independent: files that failed to upload, or whose archiving failed, stay in the folder and are
 * picked up again by the next run.
 */
package ru.torteza.application;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.system.util.FtpSender;

public class ECardSender implements Runnable{

    /**
     * Additivity is switched off in the constructor, so this logger's events go only to appenders
     * attached to it and not to its ancestors.
     */
    private Logger log = Logger.getLogger("app");

    public ECardSender() {
        log.setAdditivity(false);
    }

    @Override
    public void run() {
        log.info("Требуется отсылка данных Ecard");
        //в конфигурационном файле указывается путь к дирректории, находящейся внутри директории MPPK
        if (Configuration.getInstance().getMppkPath() == null) {
            log.error("В конфигурационном файле не указан путь к папке с данными Ecard");
            return;
        }

        // The generated zip archives are written into this same folder.
        String uploadPath =  Configuration.getInstance().getMppkPath() + File.separator + "PathToUploadData";
        
        //проверим путь на присутствие директории с файлами для отсылки
        File uploadFolder = new File(uploadPath);

        if (! uploadFolder.exists()) {
            log.error("Не найдена папка с данными для отсылки, искомый путь: " + uploadPath);
            return;
        } 

        log.info("Путь к папке с данными: " + uploadPath);
        
       
        //теперь получим параметры доступа к ftp-серверу для отсылки файлов
        Integer idService = AppDefaults.getInstance().getIntegerValue("Module.ecard.service.id");
        //получим данные о сервисе, он содержит данные о провайдере. В дополнительных полях провайдера
        //находятся данные для связи по ftp с сервером
        MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(idService);
        // After processMenu has run the visitor, getMenuItem holds the menu item found for
        // idService, or null when there is none.
        MenuUtils.processMenu(visitor);
        Dealer provider =  null;
        if (visitor.getMenuItem() != null) {
            provider =  visitor.getMenuItem().getService().getProvider();
        } else {
            log.info("Сервис ecard не найден");
            return;
        }

        //надо взять ftp.address её там нет, значит конфигурация не задана
        String address = null;
        // Without provider properties there is no FTP address, so the run stops before touching
        // any file.
        if (provider == null || provider.getProperties() == null) {
            log.info("Настройки провайдера ecard не заданы");
            return;
        }
        address = provider.getProperties().get("ftp.address");


        try {
            // The address is parsed as a URL whose user-info part holds user and password
            // separated by a colon, such as "user:pw". Its path is the remote directory. getPort
            // gives -1 when no port is written. An unparsable address throws here and ends in the
            // outer catch.
            URL ftp = new URL(address);
            FtpSender ftpSender = new FtpSender(ftp.getHost(), ftp.getPort(),
                    ftp.getUserInfo().split(":")[0], ftp.getUserInfo().split(":")[1]);

            //теперь получим список файлов для отсылки
            File[] files = uploadFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory())
                        return false;
                    // Only regular files ending in ".enc" qualify, so the .zip archives written
                    // into this folder are never uploaded.
                    if (file.getAbsolutePath().endsWith(".enc"))
                        return true;
                    return false;
                }
            });

            List<File> sendedFiles = new LinkedList<File>();
            //есть ли файлы для отсылки
            if (files != null && files.length > 0) {
                //пытаемся отправить

                for (File f : files) {
                    // flag stays true until an attempt succeeds. The loop makes at most four
                    // attempts (i = 0..3) and leaves at the first success.
                    boolean flag = true;
                    //если не получилось отправить файл, то будет еще 3 попытки
                    for (int i = 0; i < 4; i++) {
                        // A fresh stream is opened for each attempt, so a retry reads the file
                        // from its start. Any Throwable is logged and the next attempt follows at
                        // once.
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(f);

                            log.info("Отправляю файл: " + f.getAbsolutePath());
                            ftpSender.send(fis, f.getName(), ftp.getPath());
                            flag = false;
                            break;
                        } catch (Throwable e ) {
                            log.error(e, e);
                        } finally {
                            try {
                                fis.close();
                            } catch (Throwable e1) {
                            }
                        }
                    }
                    if (flag) {
                        log.info("Не удалось отправить файл: " + f.getAbsolutePath());
                    } else {
                        sendedFiles.add(f);
                    }
                }

                // Archiving happens only if at least one upload succeeded. Files that failed are
                // neither archived nor deleted.
                if (!sendedFiles.isEmpty()) {
                    //создадим архив, и удалим отправленные файлы
                    
                    Point point = null;
                    try {
                        // The point only feeds the label text. If it cannot be read, the label
                        // says the point is unknown and archiving goes on.
                        point = ReferenceManager.getInstance().getPoint();
                    } catch (ReferenceException ex) {
                        log.error("Ошибка получения параметров авторизации почты", ex);
                    }
  
                    // HH is the 24-hour clock, so only runs in the same minute of the same day give
                    // the same archive name and createNewFile leaves the existing file to be
                    // overwritten.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
                    File arc = new File(uploadPath + File.separator + sdf.format(new Date()) + ".zip");
                    arc.createNewFile();
                    // One copy buffer for all files. Each read yields up to 1000 bytes, and
                    // exactly that count is written.
                    byte[] buf = new byte[1000];
                    ZipOutputStream zos = null;
                    ZipEntry ze = null;
                    InputStream is = null;
                    int read = 0;

                    // Any I/O error while building or closing the archive clears this. Only if it
                    // stays true are the uploaded files deleted.
                    boolean success = true;
                    
                    try {
                        // Create a ZIP file
                        zos = new ZipOutputStream(new FileOutputStream(arc));
                        // Compress the files
                        zos.setLevel(9);
                        
                        //crate label entry
                        String label = "Данные Ecard, точка: " + 
                                  (point != null?point.getId() + "/" + point.getName():"<неизвестно>") + ", localtime=" + new Date();
                        
                        // label.txt is written first. It names the point id and name and the local
                        // time.
                        ze = new ZipEntry("label.txt");
                        zos.putNextEntry(ze);
                        // getBytes uses the platform default charset, so the encoding of the
                        // Cyrillic label depends on the host JVM.
                        zos.write(label.getBytes(), 0, label.getBytes().length);
                        zos.closeEntry();
                        
                        
                        //теперь добавим файлы
                        for(File f : sendedFiles) {
                            log.info("Добавляю файл: " + f.getAbsolutePath() + ", имя вложения: " + f.getName());
                            ze = new ZipEntry(f.getName());
                            is = null;
                            try {
                                zos.putNextEntry(ze);
                                is = new BufferedInputStream(new FileInputStream(f));

                                while ((read = is.read(buf)) >= 0) {
                                    zos.write(buf, 0, read);
                                }
                            } catch (IOException ex) {
                                log.error("Ошибка при создании архива: ", ex);
                                success = false;
                                // When one file fails, the loop stops and success is false, so
                                // none of the uploaded files is deleted and all are uploaded again
                                // next run.
                                break;
                            } finally {
                                try {
                                    if (is != null)
                                        is.close();
                                    // closeEntry runs in finally, so the entry is closed even
                                    // after a read error. A failure here also marks the archive as
                                    // failed.
                                    zos.closeEntry();
                                } catch (IOException ex) {
                                    success = false;
                                    break;
                                }
                            }
                        }
                        
                    } catch (IOException ex) {
                        log.error("Ошибка при создании архива: ", ex);
                        success = false;
                    } finally {
                        // Closing writes the zip's central directory, so an error here also counts
                        // as a failed archive.
                        if (zos != null) {
                            try {
                                zos.close();
                            } catch (IOException ex) {
                                success = false;
                            }
                        }
                    }
                    
                    if (success) {
                        //тут нужно удалить файлы
                        for(File f: sendedFiles) {
                            // The result of delete is not checked. A file that stays will be
                            // uploaded again next run.
                            f.delete();
                        }
                    }
                }
            } else {
                log.info("Нет файлов для отправки");
            }
        } catch (Exception e) {
            // Catches any Exception from URL parsing, FTP setup, listing or creating the archive
            // file, logs it, and ends the run.
            log.error(e);
        }
    }

}
