/*
 * Receives business-day closing results. Each result's document is written to a timestamped file
 * in a closeday subfolder of the given storage directory, and the result is sent to the server as
 * a CloseDayReport. The same Date is used for the file name and for the report. Instances come
 * only from create, which checks that both arguments are non-null through the constructor.
 */
package ru.torteza.application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.pos.BusinessDayModule;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.connector.ClientInterface;

public class CloseDayReportSender implements BusinessDayModule.ResultListener {
  private final ClientInterface client;
  private final File storage;
  private static final String NAME = "closeday";
  /**
   * Minute precision: two results within the same minute share a file name, and the later one
   * replaces the earlier.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");

  private CloseDayReportSender(ClientInterface client, File storage) {
    if(client == null) {
      throw new IllegalArgumentException("Client is null");
    }
    if(storage == null) {
      throw new IllegalArgumentException("Storage is null");
    }
    this.client = client;
    // A failed mkdirs is not reported here. saveReport then skips writing because the folder does
    // not exist.
    this.storage = new File(storage, NAME);
    this.storage.mkdirs();
  }

  public static BusinessDayModule.ResultListener create(ClientInterface client, File storage) {
    return new CloseDayReportSender(client, storage);
  }

  public void onResult(BusinessDayModule.Result result) {
    // A null result is ignored, so nothing is saved and nothing is sent.
    if(result != null) {
      Date date = new Date();
      // The report is saved before it is sent. A failed save is only notified and does not stop
      // the send.
      saveReport(date, result.getDoc());
      // The document is Base64-encoded from its default-charset bytes, while the file is written
      // as UTF-8. A null document is sent as null.
      client.sendCloseDayReport(new CloseDayReport(
        result.getCode(),
        result.getTerminalId(),
        date,
        result.getDoc() == null ? null : new String(Base64.encodeBase64(result.getDoc().getBytes())),
        result.getAttributes()
      ));
    }
  }

  private void saveReport(Date date, String doc) {
    if (doc == null || !storage.exists()) return;
    try (InputStream in = new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8))) {
      // The file name is closeday, a dot, then the yyyyMMdd-HHmm stamp of the shared date.
      File report = new File(storage, NAME + '.' + sdf.format(date));
      Files.copy(in, report.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      // Write errors go to ProblemNotifier instead of being thrown, so onResult still sends the
      // report.
      ProblemNotifier.notifyProblemOnce("Error on save close day report (POS)");
    }
  }
}
