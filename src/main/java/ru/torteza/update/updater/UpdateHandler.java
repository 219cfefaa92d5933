package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import ru.torteza.system.util.HashUtils;
import ru.torteza.update.updater.exceptions.InvalidStoreException;

/**
 * Обработчик запросов на обновление (поток "Updater"). Одновременно обрабатывается один
 * запрос:
 * <ol>
 * <li>CRC списка хранилища (list.crc) сравнивается с CRC списка последнего обновления
 * (update/list.xml); если совпадает - обновление пропускается;</li>
 * <li>загружается список list.xml, к загрузке отбираются файлы, CRC32 которых отличается от
 * файлов домашней папки; если таких нет - пропуск;</li>
 * <li>после согласия управления файлы загружаются в папку update, при ошибке - повтор по
 * решению управления;</li>
 * <li>в папку update кладется list.xml, в домашней папке создается флаг updated.ready;
 * установку выполняет UpdateMain при перезапуске.</li>
 * </ol>
 * О ходе сообщается слушателю запроса и слушателю системы.
 */
public class UpdateHandler implements Runnable {

	private static final Logger log = Logger.getLogger("update");

	/** Флаг подготовленного обновления в домашней папке */
	public static final String READY_FLAG = "updated.ready";

	private final StateListener systemListener;
	private UpdateRequest request;
	private boolean busy;

	/**
	 * @param systemListener слушатель, получающий события всех запросов (например, отправка
	 *                       статуса на сервер)
	 */
	public UpdateHandler(StateListener systemListener) {
		this.systemListener = systemListener;
	}

	/**
	 * @return false, если другой запрос уже ожидает или обрабатывается
	 */
	public synchronized boolean addUpdateRequest(UpdateRequest request) {
		// busy covers the request being processed and the field covers one waiting request, so at
		// most one is queued or running.
		if (busy || this.request != null) {
			return false;
		}
		this.request = request;
		notifyAll();
		return true;
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			UpdateRequest ur;
			synchronized (this) {
				while (request == null) {
					try {
						wait();
					} catch (InterruptedException ex) {
						// Restores the interrupt flag and ends the thread. An interrupt during
						// processing ends the loop only after that request finishes.
						Thread.currentThread().interrupt();
						return;
					}
				}
				ur = request;
				request = null;
				// Set in the same lock that takes the request, so no new request is accepted in
				// between.
				busy = true;
			}
			try {
				process(ur);
			} catch (Throwable th) {
				log.error("Update failure", th);
			} finally {
				// Cleared even when processing throws, so other loaders are not left locked.
				UpdateLocks.getInstance().setSoftwareLocked(false);
				synchronized (this) {
					busy = false;
				}
			}
		}
	}

	private void process(UpdateRequest ur) {
		Listeners l = new Listeners(ur.getListener(), systemListener);
		UpdateLocks.getInstance().setSoftwareLocked(true);
		l.onStart();
		log.info("Update from " + ur.getStore());
		File updateDir = ur.getUpdateDir();
		// Files collect in a sibling folder: "update" gets "update.tmp". The update folder is
		// replaced only after every file has arrived.
		File tmp = new File(updateDir.getParentFile(), updateDir.getName() + ".tmp");
		List<UpdateItem> items;
		File remoteList = new File(tmp, UpdateStore.LIST);
		try {
			// Removes leftovers of an earlier, interrupted run.
			FileUtils.deleteQuietly(tmp);
			// сравнение списков
			File remoteCrc = new File(tmp, UpdateStore.LIST_CRC);
			// CRC 0 means list.crc itself is not checked.
			ur.getStore().download(new UpdateItem(UpdateStore.LIST_CRC, 0, 0, 0), remoteCrc, null, null);
			// A non-numeric list.crc ends up in the catch below as a store error.
			long crc = Long.parseLong(FileUtils.readFileToString(remoteCrc, StandardCharsets.UTF_8).trim());
			File localList = new File(updateDir, UpdateStore.LIST);
			// The update folder keeps the list of the last prepared or skipped update. An
			// unchanged store is therefore skipped without loading the list.
			if (localList.isFile() && HashUtils.calculateCRC32Checksum(localList) == crc) {
				log.info("List not changed, skip");
				FileUtils.deleteQuietly(tmp);
				l.onSkip();
				return;
			}
			// The list is loaded with the CRC just read, so a list that does not match list.crc
			// fails the download.
			ur.getStore().download(new UpdateItem(UpdateStore.LIST, crc, 0, 0), remoteList, null, null);
			items = readList(remoteList);
		} catch (Exception ex) {
			log.error("Can't read update list", ex);
			FileUtils.deleteQuietly(tmp);
			l.onGlobalError(ex);
			return;
		}

		// отбор измененных файлов
		List<UpdateItem> needed = new ArrayList<UpdateItem>();
		long size = 0;
		for (UpdateItem ui : items) {
			File f = new File(ur.getHome(), ui.getFilename());
			// A file absent from home or with a different CRC32 is loaded. Sizes come from the
			// list and may be 0.
			if (!f.isFile() || HashUtils.calculateCRC32Checksum(f) != ui.getCrc()) {
				needed.add(ui);
				size += ui.getSize();
			}
		}
		if (needed.isEmpty()) {
			log.info("All files are actual, skip");
			try {
				FileUtils.forceMkdir(updateDir);
				// Saving the list makes the next request stop at the list.crc comparison.
				FileUtils.copyFileToDirectory(remoteList, updateDir);
			} catch (IOException ex) {
				log.error("Can't save update list", ex);
			}
			FileUtils.deleteQuietly(tmp);
			l.onSkip();
			return;
		}
		UpdateSize us = new UpdateSize(size, needed.size());
		log.info("Update needed: " + us);
		// Capped for the int parameter: 3,000,000,000 bytes is passed as 2147483647.
		if (!ur.getControl().confirmUpdate((int) Math.min(Integer.MAX_VALUE, size))) {
			FileUtils.deleteQuietly(tmp);
			l.onCancel();
			return;
		}
		l.onConfirm(us);

		UpdateMetric metric = new UpdateMetric();
		int errorCount = 0;
		List<UpdateItem> rest = new ArrayList<UpdateItem>(needed);
		while (!rest.isEmpty()) {
			UpdateItem ui = rest.get(0);
			try {
				ur.getStore().download(ui, new File(tmp, ui.getFilename()), l, metric);
				// Removed only on success, so a failed file is retried first. errorCount counts
				// failures across all files, not per file.
				rest.remove(0);
			} catch (Exception ex) {
				errorCount++;
				log.error("Download error " + ui + ", count=" + errorCount, ex);
				if (!ur.getControl().confirmRetry(errorCount, ex)) {
					// Finished before onLocalError so the metric reports the duration of the
					// download.
					metric.finish();
					FileUtils.deleteQuietly(tmp);
					l.onLocalError(ex, metric);
					return;
				}
			}
		}
		metric.finish();

		// подготовка папки update
		try {
			FileUtils.forceMkdir(updateDir);
			// Clears the previous update before the new files and list are copied in.
			FileUtils.cleanDirectory(updateDir);
			FileUtils.copyDirectory(tmp, updateDir);
			// list.crc is not kept. list.xml stays for the comparison on the next request.
			FileUtils.deleteQuietly(new File(updateDir, UpdateStore.LIST_CRC));
			FileUtils.deleteQuietly(tmp);
		} catch (IOException ex) {
			log.error("Can't prepare update folder", ex);
			l.onLocalError(ex, metric);
			return;
		}
		// Refusing a restart leaves the update folder prepared but without the ready flag.
		if (!ur.getControl().confirmRestart()) {
			l.onCancel();
			return;
		}
		try {
			// The flag in the home folder marks the prepared update for installation on restart.
			FileUtils.touch(new File(ur.getHome(), READY_FLAG));
		} catch (IOException ex) {
			log.error("Can't create ready flag", ex);
			l.onLocalError(ex, metric);
			return;
		}
		log.info("Update ready: " + metric);
		l.onSuccess(metric);
	}

	/**
	 * Читает список: {@code <list><file name="lib/app.jar" crc="..." size="..."/>...</list>}
	 */
	static List<UpdateItem> readList(File file) throws InvalidStoreException {
		List<UpdateItem> items = new ArrayList<UpdateItem>();
		try {
			Document doc = new SAXReader().read(file);
			for (Object o : doc.getRootElement().elements("file")) {
				Element e = (Element) o;
				String name = e.attributeValue("name");
				// An empty name, a name containing "..", or an absolute name fails the whole list.
				if (name == null || name.isEmpty() || name.contains("..") || new File(name).isAbsolute()) {
					throw new InvalidStoreException("Неверное имя файла в списке: " + name);
				}
				// A missing crc or size reads as 0, and crc 0 turns off the check of that file in
				// StoreCopy.
				items.add(new UpdateItem(name, Long.parseLong(e.attributeValue("crc", "0")),
						Long.parseLong(e.attributeValue("size", "0")), 0));
			}
		} catch (InvalidStoreException ex) {
			// Passed on unchanged so its message is kept. Parse errors and bad numbers are wrapped
			// as InvalidStoreException.
			throw ex;
		} catch (Exception ex) {
			throw new InvalidStoreException("Неверный список файлов обновления", ex);
		}
		return items;
	}

	/**
	 * Рассылка событий слушателю запроса и слушателю системы; ошибка одного не мешает другому.
	 */
	private static class Listeners implements StateListener {

		private final StateListener[] listeners;

		Listeners(StateListener... listeners) {
			this.listeners = listeners;
		}

		private interface Call {
			void call(StateListener l);
		}

		/**
		 * Null listeners are skipped. An exception from one is logged and the next still gets the
		 * event; throwables other than Exception are not caught.
		 */
		private void each(Call c) {
			for (StateListener l : listeners) {
				if (l != null) {
					try {
						c.call(l);
					} catch (Exception ex) {
						log.error("Listener error", ex);
					}
				}
			}
		}

		@Override
		public void onStart() {
			each(StateListener::onStart);
		}

		@Override
		public void onSkip() {
			each(StateListener::onSkip);
		}

		@Override
		public void onConfirm(UpdateSize updateSize) {
			each(l -> l.onConfirm(updateSize));
		}

		@Override
		public void onProgress(String fileName, int total, int progress) {
			each(l -> l.onProgress(fileName, total, progress));
		}

		@Override
		public void onSuccess(UpdateMetric updateMetric) {
			each(l -> l.onSuccess(updateMetric));
		}

		@Override
		public void onCancel() {
			each(StateListener::onCancel);
		}

		@Override
		public void onLocalError(Exception ex, UpdateMetric updateMetric) {
			each(l -> l.onLocalError(ex, updateMetric));
		}

		@Override
		public void onGlobalError(Exception ex) {
			each(l -> l.onGlobalError(ex));
		}
	}
}
