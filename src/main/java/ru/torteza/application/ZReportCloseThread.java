/*
 * Runs the scheduled Z-report cycle for one `LeoKkm` printer on its own thread. `run` locks the
 * point, loads and prunes the stored report history, and loads a seven-day schedule. It then loops
 * through three steps: sleep until the blocking time, lock the terminal, and close a Z-report and
 * copy its files from the printer. A daemon `Unlocker` thread polls once a minute and adds or
 * removes listener state 14 from the last report date. The two threads share `zrinfo`, `schedule`,
 * `lockedToReport` and `lastState`; `sync` orders the state-14 changes between them.
 */
package ru.torteza.application;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.TermEnv;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.AddStateListener;
import ru.torteza.hardware.device.print.kkm.BaseKkm;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.kkm.leokas.LeoFile;
import ru.torteza.hardware.device.print.kkm.leokas.LeoKkm;
import ru.torteza.hardware.device.print.kkm.leokas.LeoU;
import ru.torteza.hardware.device.print.kkm.leokas.ZRInfo;
import ru.torteza.hardware.device.print.kkm.leokas.reports.ReportReader;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.ZReportDayTime;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;
import ru.torteza.system.util.TimeUtil;

/**
 * `run` can be called only once per instance, because it starts `changeStateThread` and a second
 * `Thread.start` would throw `IllegalThreadStateException`.
 */
public class ZReportCloseThread implements Runnable{
	
	/**
	 * Copied report files are stored here; `run` checks this directory first and ends the thread
	 * if the check fails.
	 */
	private static final String KKM_FOLDER = PathUtils.getAppHome() + File.separator + "data" + File.separator + "kkm";
	
	/**
	 * Number of tries to load the schedule at startup, 30 seconds apart.
	 */
	private static final int ATTEMPTS_COUNT = 5;
	
	/**
	 * Pause after the initial lock, before the report history is read.
	 */
	private static final long AFTER_CLOSE_TIMEOUT = 30_000;

	/**
	 * Each file gets up to 20 copy tries, with a 5-second pause after each `IOException`, so one
	 * file can take about 100 seconds of pauses.
	 */
	private static final int COPY_REPORT_ATTEMPTS = 20;

	private static final long COPY_REPORT_ATTEMPT_TIMEOUT = 5_000;
	
	/**
	 * Guards `lastState` together with the listener calls, so the report thread and `Unlocker`
	 * never send conflicting add/remove events.
	 */
	private final Object sync;
	
	private final Logger log;

	private final LeoKkm printer;

	private final ModuleStore store;

	private final AddStateListener addStateListener;

	private final ApplicationContext context;
	
	private final Thread changeStateThread; 
	
	/**
	 * True from the lock in `block` until `createZReport` or `processReports` finishes; while it
	 * is set, `Unlocker` will not remove state 14.
	 */
	private volatile boolean lockedToReport;

	/**
	 * Last state sent to the listener: -1 means none yet, 14 means locked, 0 means unlocked.
	 * Tracking it avoids sending the same event twice.
	 */
	private volatile int lastState = -1;
	
	/**
	 * Written by the report thread and read by `Unlocker` without locking.
	 */
	private ZRInfo zrinfo;

	/**
	 * Maps day 0 (Monday) to day 6 to block and create times; `sleepUntilReport` replaces it on
	 * every pass.
	 */
	private Map<Integer, ZReportDayTime> schedule;
	
	private ZReportDayTime currentDaySchedule;
	
	private Date timeBlock;
	
	/**
	 * True when the last report is too old or ended in error. It skips the wait in `block` and
	 * lengthens the pause after a cycle to five minutes.
	 */
	private boolean forceReport;

	private Date timeCreate;
	
	// отчет z не может быть раньше, чем момент
	// старта файлов на леве 
	private Date firstDate;
	
	/**
	 * Drops files created before `firstDate`; when `firstDate` is null, every file is kept.
	 */
	private final LeoU.Predicate<LeoFile> remover = new LeoU.Predicate<LeoFile>() {

		@Override
		public boolean test(LeoFile t) {
			return firstDate != null && firstDate.after(t.getcDate());
		}
	};
	
	/**
	 * The unlocker thread is created here but not started; it is a daemon, so it never keeps the
	 * JVM alive.
	 */
	public ZReportCloseThread(LeoKkm printer, ApplicationContext context, AddStateListener asl) {
		if (printer == null) {
			throw new NullPointerException("Printer is null");
		}
		if (context == null) {
			throw new NullPointerException("Application context is null");
		}
		if (context.getModuleStore() == null) {
			throw new NullPointerException("Module store is null");
		}
		if (asl == null) {
			throw new NullPointerException("State listener is null");
		}
		this.printer = printer;
		this.context = context;
		this.store = context.getModuleStore();
		this.addStateListener = asl;
		this.log = Logger.getLogger("zrep");
		this.sync = new Object();
		this.changeStateThread = new Thread(new Unlocker(),"ZReportChangeState");
		this.changeStateThread.setDaemon(true);
	}

	@Override
	public void run() {
		log.info("Start ZReportCloseThread thread");
		try {
			FileUtil.checkDir(KKM_FOLDER);
		} catch (FileUtilException ex) {
			log.error(ex, ex);
			log.info("Stop ZReportCloseThread thread");
			return;
		}
		// Locks before anything is known, so no work runs on the terminal while the history is
		// checked.
		lockPoint(true);
		ThreadUtil.sleep(AFTER_CLOSE_TIMEOUT);
		firstDate = LeoU.getFirstDate();
		this.zrinfo = ZRInfo.readData();
		// History entries older than `firstDate` are pruned, sorted and saved back before the
		// schedule is loaded.
		LeoU.removeIf(zrinfo.getReports(), remover);
		Collections.sort(zrinfo.getReports(), LeoU.getFilesComparator());
		zrinfo.flush();
		log.info("Last report info: "+ zrinfo);
		schedule = null; 
		// If every try throws, `schedule` stays null and the thread ends with the point unlocked.
		// A null result from `getFullSchedule` breaks out at once with the same outcome.
		for (int i = 0; i < ATTEMPTS_COUNT; i++) {
			try {
				schedule = getFullSchedule();
				break;
			} catch (ReferenceException ex) {
				ThreadUtil.sleep(30000);
			}
		}
		if (schedule == null){
			log.info("Scheduled z-report is disabled");
			unlockPoint();
			return;
		}
		// With no previous report the point is unlocked here, and `Unlocker` leaves it unlocked
		// until a report exists.
		if (zrinfo.getLastZRDate() == null){
			//случай, когда терминал не проверялся ранее
			unlockPoint();
		}
		changeStateThread.start();
		forceReport = false;
		while(!Thread.currentThread().isInterrupted()){
			try {
				sleepUntilReport();
				// Block duration is the creating time minus the blocking time, less one second.
				// For example, blocking at 23:50 and creating at 23:55 gives 300000 - 1000 =
				// 299000 ms.
				createZReport(timeCreate.getTime() - timeBlock.getTime() - 1000, true);
				lockedToReport = false;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			} catch (IOException ex){
				log.error(ex, ex);
				// Records a result of -1 at the current time for a failed close or copy.
				zrinfo.update(-1, new Date());
			} catch(ReferenceException ex){
				// The schedule could not be loaded; the cycle just pauses in `finally` and tries
				// again.
				log.info("Error references, sleep 10 seconds");
			} catch (Exception e) {
				log.error("Error occured", e);
			} finally{
				lockedToReport = false;
				// Re-asserts state 14 without going to the main menu; `Unlocker` removes it later
				// once the report history allows.
				lockPoint(false);
				log.info("Report result: "+ zrinfo);
				if (forceReport){
					ThreadUtil.sleep(5 * 60 * 1000);
				} else {
					ThreadUtil.sleep(10 * 1000);
				}
			}
		}
		log.info("Stop ZReportCloseThread thread");
	}

	/**
	 * Read by other code to learn whether a report is in progress.
	 */
	boolean isLockedToReport() {
		return lockedToReport;
	}
	
	/**
	 * блокировка терминала
	 * @param blockTime - время в мс от блокировки терминала до создания отчета
	 * @throws InterruptedException 
	 */
	synchronized void block(long blockTime) throws InterruptedException{
		log.info("Try to lock terminal");
		long start = System.currentTimeMillis();
		boolean canLock = waitUntilCanLock(blockTime);
		synchronized (sync) {
			lockedToReport = true;
			lockPoint(canLock);
		}
		long elapsed = System.currentTimeMillis() - start;
		if(!forceReport){
			if(elapsed < blockTime){
				log.info("Wait report time");
				ThreadUtil.sleep(blockTime - elapsed);
			}
		}
	}
	
	/**
	 * Closes the Z-report, records its result, optionally corrects the printer time, and copies
	 * the report files. `lockedToReport` is cleared even when a step throws.
	 */
	synchronized void createZReport(long blockTime, boolean needBlock) throws IOException, InterruptedException, ReferenceException {
		try{
			if (needBlock){
				block(blockTime);
			}
			ReportResult r = printer.closeReportZToMem();
			log.info(r);
			zrinfo.update(r.getResult(), new Date());
			// The time is corrected only when the base printer queue exists and allows it, the
			// point options enable sync, and the printer reports that it needs correction.
			if(TermEnv.getBasePrinterQueue() != null 
					&& TermEnv.getBasePrinterQueue().isMayCorrectTime() 
					&& ReferenceManager.getInstance().getPointOptions().iszReportSyncTime() 
					&& printer.isNeedCorrectTime()){
				log.info("Sync time");
				printer.correctTime();
			}
			log.info("Sleep before copy reports 30sec");
			ThreadUtil.sleep(30_000);
			// Copying waits 30 seconds after the close, which leaves the printer time to write the
			// report files.
			processReports();
		} finally{
			lockedToReport = false;
		}
	}
	
	/**
	 * Saves the history after the copy and again after the notify, so copy flag 1 and notify flag
	 * 2 persist separately. A copy `IOException` is logged, not propagated.
	 */
	synchronized void processReports(){
		try {
			List<LeoFile> files = copyReports(printer, zrinfo.getReports());
			zrinfo.flush();
			notifyReportResult(files, printer);
			zrinfo.flush();
		} catch (IOException ex) {
			log.error("Error while copy reports", ex);
		} finally{
			lockedToReport = false;
		}
	}
	
	/**
	 * Polls once a second until the current module has type 0 or 1. It returns false once
	 * `timeout` ms have passed; with a timeout of 0 or less it returns false unless the module is
	 * already ready.
	 */
	private boolean waitUntilCanLock(long timeout) throws InterruptedException {
		boolean canLock = true;
		long start = System.currentTimeMillis();
		Module m = null;
		while ((m = store.getModule()) == null 
				|| (m.getType() != 1 
				&& m.getType() != 0)){
			if (System.currentTimeMillis() - start >= timeout) {
				canLock = false;
				break;
			}
			Thread.sleep(1000);
		}
		return canLock;
	}
	
	/**
	 * Sends state 14 only if it is not already the last state. It goes to the main menu when the
	 * module is null or not type 0 and `canLock` is true.
	 */
	private void lockPoint(boolean canLock) {
		synchronized (sync) {
			//14 - состояние блокировки для z-отчета
			if (lastState != 14){
				lastState = 14;
				addStateListener.onAddState(14);
			}
		}
		Module module = store.getModule();
		if (module == null || module.getType() != 0){
			if (canLock){
				context.toMainMenu();
				log.info("Terminal locked");
			} else {
				log.info("Terminal can't be locked now");
			}
		}
	}
	
	/**
	 * Sends the removal even when the last state is already 0.
	 */
	synchronized void unlockPoint() {
		lastState = 0;
		addStateListener.onRemoveState(14);
		log.info("Terminal unlocked");
	}
	
	/**
	 * Returns null when either default time is missing, which disables scheduled reports. Days
	 * missing from the stored map get the default times.
	 */
	private Map<Integer, ZReportDayTime> getFullSchedule() throws ReferenceException{
		PointOptions po = ReferenceManager.getInstance().getPointOptions();
		Date defaultTimeBlock = po.getzReportTimeBlock();
		Date defaultTimeCreate = po.getzReportTimeCreate();
		if (defaultTimeBlock == null || defaultTimeCreate == null){
			return null;
		}
		Map<Integer, ZReportDayTime> sched = po.getzRepSchedule();
		Map<Integer,ZReportDayTime> result = new HashMap<>(7);
		for (int day = 0; day < 7; day++) {
			if (sched == null || sched.get(day) == null){
				result.put(day, new ZReportDayTime(day, 
						defaultTimeBlock, defaultTimeCreate));
			} else{
				result.put(day, sched.get(day));
			}
		}
		return result;
	}
	
	/**
	 * Returns milliseconds from now to the blocking time, compared by time of day only. One day is
	 * added when the scheduled day comes after today, including the Sunday-to-Monday wrap.
	 * Negative results become 0. For example, on Monday (0) at 22:00 with Tuesday's block at
	 * 01:00: 3600000 - 79200000 + 86400000 = 10800000 ms, which is 3 hours.
	 */
	private long getBlockingSleepTime(ZReportDayTime dayTime){
		//время от начала суток в мс
		Calendar c = new GregorianCalendar();
		long timeNow = c.get(Calendar.HOUR_OF_DAY)*60*60*1000l;
		timeNow += c.get(Calendar.MINUTE)*60*1000;
		timeNow += c.get(Calendar.SECOND)*1000;
		c.setTime(dayTime.getBlockingTime());
		long timeTo = c.get(Calendar.HOUR_OF_DAY)*60*60*1000l;
		timeTo += c.get(Calendar.MINUTE)*60*1000;
		timeTo += c.get(Calendar.SECOND)*1000;
		long sleep = timeTo - timeNow;
		int scheduledDay = dayTime.getDay();
		int currentDay = toLocalizedDayOfWeek(new Date());
		if (scheduledDay > currentDay || (scheduledDay == 0 && currentDay == 6)){
			//если день ещё не наступил
			sleep += 24*60*60*1000l;
		}
		return sleep < 0 ? 0 : sleep;
	}
	
	
	/**
	 * True when `d` is more than 10 minutes before the creating time of `dayTime`'s day. For
	 * example, with creation at 23:55, a report at 23:40 gives 15 minutes and true; one at 23:50
	 * gives 5 minutes and false.
	 */
	private boolean isDateBeforeSchedule(ZReportDayTime dayTime, Date d){
		//время от начала суток в мс
		Calendar c = new GregorianCalendar();
		c.setTime(d);
		long timeFrom = c.get(Calendar.HOUR_OF_DAY)*60*60*1000l;
		timeFrom += c.get(Calendar.MINUTE)*60*1000;
		timeFrom += c.get(Calendar.SECOND)*1000;
		c.setTime(dayTime.getCreatingTime());
		long timeTo = c.get(Calendar.HOUR_OF_DAY)*60*60*1000l;
		timeTo += c.get(Calendar.MINUTE)*60*1000;
		timeTo += c.get(Calendar.SECOND)*1000;
		long diff = timeTo - timeFrom;
		int scheduledDay = dayTime.getDay();
		int currentDay = toLocalizedDayOfWeek(d);
		if (scheduledDay > currentDay || (scheduledDay == 0 && currentDay == 6)){
			//если день ещё не наступил
			diff += 24*60*60*1000l;
		}
		return (diff - (10 * 60 * 1000)) > 0;
	}
	
	/**
	 * Maps `Calendar` Sunday=1..Saturday=7 to Monday=0..Sunday=6. Monday gives 6 - 6 % 7 = 0, and
	 * Sunday gives 6 - 7 % 7 = 6.
	 */
	private int toLocalizedDayOfWeek(Date d) {
		Calendar c = new GregorianCalendar();
		c.setTime(d);
		//понедельник 0
		return 6 - (8 - c.get(Calendar.DAY_OF_WEEK))%7;
	}
	
	/**
	 * Uses today's entry until its creating time has passed, then tomorrow's, where Sunday (6)
	 * wraps to Monday (0). Exact equality keeps today.
	 */
	private ZReportDayTime getCurrentDaySchedule(Map<Integer, ZReportDayTime> zRepSchedule){
		int currentDayOfWeek = toLocalizedDayOfWeek(new Date());
		ZReportDayTime day = zRepSchedule.get(currentDayOfWeek);
		GregorianCalendar c = new GregorianCalendar();
		long timeNow = c.get(Calendar.HOUR_OF_DAY)*60*60*1000l;
		timeNow += c.get(Calendar.MINUTE)*60*1000;
		timeNow += c.get(Calendar.SECOND)*1000;
		c.setTime(day.getCreatingTime());
		long timeTo = c.get(Calendar.HOUR_OF_DAY)*60*60*1000l;
		timeTo += c.get(Calendar.MINUTE)*60*1000;
		timeTo += c.get(Calendar.SECOND)*1000;
		//прошло ли время создания z
		if(timeNow > timeTo){
			return zRepSchedule.get((currentDayOfWeek + 1) % 7);
		}
		return day;
	}
	
	/**
	 * Reads the printer's file list up to five times with no pause between tries. On the fifth
	 * `IllegalArgumentException` it sets the force error and throws `IOException`. The list it
	 * returns is `currReports` itself, mutated in place.
	 */
	private List<LeoFile> copyReports(LeoKkm leo, List<LeoFile> currReports) throws IOException{
		List<LeoFile> files = null;
		for (int i = 0; i < 5; i++) {
			try {
				files = leo.getReportFiles();
				break;
			} catch (IllegalArgumentException ex){
				if (i == 4){
					leo.setForceError();
					throw new IOException("Can't read report files from kkm.", ex);
				}
			}
		}
		
		// An empty or unreadable listing leaves the history unchanged.
		if (files == null || files.isEmpty()){
			return currReports;
		}
		
		Collections.sort(files, LeoU.getFilesComparator());
		LeoU.removeIf(files, remover);
		log.info("Stored on KKM: " + files);
		log.info("Stored on ATM: " + currReports);
		
		//флаг 1 - файл скопирован, флаг 2 - результат отчета передан
		LeoU.removeIf(files, new LeoU.Predicate<LeoFile>() {

			@Override
			public boolean test(LeoFile t) {
				if (t == null){
					return false;
				}
				for (LeoFile file: currReports){
					if (file == null) continue;
					if (file.getName().equals(t.getName()) && file.isFlagExist(1)){
						return true;
					}
				}
				return false;
			}
		});
		
		for (LeoFile file: files){
			exist_label:
			{
				LeoFile exist = LeoU.findEqualFile(currReports, file);
				if (exist != null && exist.isFlagExist(1)){
					//если файл отчета уже скопирован
					break exist_label;
				}
				log.info("Copy file: " + file.getFullName());
				for (int j = 0; j < COPY_REPORT_ATTEMPTS; j++) {
					log.info("Attempt " + (j + 1));
					try {
						// A null copy result retries at once without a pause. A file that fails
						// every try stays unflagged, so the next call copies it again.
						if (leo.copyReport(file.getFullName(), KKM_FOLDER, 
								(int) file.getSize()) != null){
							if (exist == null){
								file.addFlag(1);
								currReports.add(file);
							} else{
								exist.addFlag(1);
							}
							log.info("Success");
							break;
						} 
					} catch (IOException ex) {
						log.error("Fail on copy file '" + file.getFullName()
								+ "', " + ex.getMessage());
						log.info("Sleep on I/O fail 5sec");
						ThreadUtil.sleep(COPY_REPORT_ATTEMPT_TIMEOUT);
					}
				}
			}
		}
		return currReports;
	}
	
	/**
	 * Parses each copied but not yet notified file and passes its result to the printer object. A
	 * parse failure leaves flag 2 unset, so the file is retried next time.
	 */
	private void notifyReportResult(List<LeoFile> files, BaseKkm kkm){
		for (LeoFile f: files){
			try {
				if (f.isFlagExist(1) && !f.isFlagExist(2)) {
					ReportReader reader = new ReportReader(new File(KKM_FOLDER
							+ File.separator + f.getFullName()));
					kkm.notifyZReportInfo(reader.read());
					f.addFlag(2);
				}
			} catch(Exception ex){
				log.error("can't parse Zreport file: "+ f.getFullName(), ex);
			}
		}
	}
	
	/**
	 * False if the last report was today. Otherwise true unless it was yesterday at or after 10
	 * minutes before yesterday's creating time. For example, a report yesterday at 12:00 against a
	 * 23:55 creating time counts as too old.
	 */
	private boolean isTooOld(Date lastZRDate, Map<Integer, ZReportDayTime> sched){
		boolean notCloseToday = !DateUtils.isSameDay(lastZRDate, new Date());
		if (notCloseToday) {
			Date yesturday = DateUtils.addDays(new Date(), -1);
			ZReportDayTime yestSched = sched.get(toLocalizedDayOfWeek(yesturday));
			return !DateUtils.isSameDay(lastZRDate, yesturday)
					|| isDateBeforeSchedule(yestSched, lastZRDate);
		}
		return false;
	}
	
	/**
	 * Runs once a minute. A false `needUnlock` adds state 14; true removes it only when no report
	 * is in progress.
	 */
	private class Unlocker implements Runnable{

		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()) {
				// needUnlock is computed outside sync. Null (no report history or no schedule) leaves
				// the state as it is.
				Boolean needUnlock = needUnlock();
				synchronized (sync) {
					if (needUnlock != null){
						if (needUnlock){
							if (!lockedToReport && lastState != 0){
								log.info("Unlock terminal");
								lastState = 0;
								addStateListener.onRemoveState(14);
							}	
						} else{
							if (lastState != 14){
								log.info("Lock terminal");
								lastState = 14;
								addStateListener.onAddState(14);
							}
						}
					}
				}
				ThreadUtil.sleep(60000);
			}
		}
		
		/**
		 * Keeps the point locked after an error, or when today's report was made within 10 minutes
		 * before or at any time after today's creating time. Otherwise it unlocks only when
		 * `TimeUtil.untilMidnight()` is at most 23 hours.
		 */
		private Boolean needUnlock(){
			Map<Integer, ZReportDayTime> sched = schedule;
			if (zrinfo == null || zrinfo.getLastZRDate() == null || sched == null){
				return null; 
			}
			if (zrinfo.isError()){
				return false;
			}
			ZReportDayTime nowSched = sched.get(toLocalizedDayOfWeek(new Date()));
			if (DateUtils.isSameDay(zrinfo.getLastZRDate(), new Date()) 
					&& !isDateBeforeSchedule(nowSched, zrinfo.getLastZRDate())){
				return false;
			}
			return (TimeUtil.untilMidnight() <= (23 * 60 * 60 * 1000));
		}
	}

	/**
	 * Reloads the schedule on every pass, so edits take effect within five minutes. A forced
	 * report returns at once. Otherwise it sleeps in 5-minute steps until the blocking time is at
	 * most 5 minutes away, then sleeps the exact remainder and returns.
	 */
	private void sleepUntilReport() throws ReferenceException, InterruptedException {
		Map<Integer, ZReportDayTime> oldSchedule = null;
		log.info("Sleep until report");
		while (!Thread.currentThread().isInterrupted()) {
			schedule = getFullSchedule();
			if (schedule == null){
				throw new ReferenceException("Schedule unavailable.");
			}
			forceReport =  zrinfo.getLastZRDate() != null 
					&& (isTooOld(zrinfo.getLastZRDate(), schedule) 
							|| zrinfo.isError());
			currentDaySchedule = getCurrentDaySchedule(schedule);
			timeBlock = currentDaySchedule.getBlockingTime();
			timeCreate = currentDaySchedule.getCreatingTime();
			if (oldSchedule == null || !oldSchedule.equals(schedule)){
				oldSchedule = schedule;
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				log.info("Current scheduled blocking time: "+sdf.format(timeBlock));
				log.info("Current scheduled creating time: "+sdf.format(timeCreate));
			}
			if (forceReport){
				log.info("Last report is too old or was ended with an error. Do force report");
				break;
			}
			// `timeBlock` and `timeCreate` set above feed the block duration computed in `run`.
			long sleep = getBlockingSleepTime(currentDaySchedule) - (5 * 60 * 1000);
			if (sleep <= 0){
				sleep = getBlockingSleepTime(currentDaySchedule);
				Thread.sleep(sleep);
				break;
			} else{
				Thread.sleep(5 * 60 * 1000);
			}
		}
	}
	
	/**
	 * Returns the live object the report thread updates, not a snapshot.
	 */
	ZRInfo getZrinfo() {
		return zrinfo;
	}
	
	Map<Integer, ZReportDayTime> getSchedule() {
		return schedule;
	}
}
