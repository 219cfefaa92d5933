/*
 * Closes the card module's business day on a weekly schedule, and also at startup when a scheduled
 * closing was missed. startScheduler registers one cron4j job per weekday that has a time in the
 * schedule. It then compares the most recent scheduled closing time with the date last saved in
 * closedaytime.obj. CloserTask closes the day only when the card module store is ready, and after
 * a successful close it saves the current date, which the startup check reads next time.
 */
package ru.torteza.application;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.proxy.CardModuleEventsProxy;
import ru.torteza.system.util.PathUtils;

public class BusinessDayCloser {
    private final CloseDaySchedule closeDaySchedule;
    /**
     * One task instance serves both the cron jobs and the startup thread.
     */
    private final Runnable closeDayTask = new CloserTask();
    /**
     * Holds the serialized Date of the last successful closing.
     */
    private final File storagePath = new File(PathUtils.getAppHome() + File.separator + "data" + File.separator + "closedaytime.obj");
    private final Scheduler cronScheduler = new Scheduler();
    private final Logger log;

    public BusinessDayCloser(CloseDaySchedule closeDaySchedule, Logger log) {
        this.closeDaySchedule = closeDaySchedule;
        this.log = log;
    }

    /* планирует задачу закрытия дня в планировщике cron4j по расписанию */
    public void startScheduler() {
        log.info("****************************************************************************");
        log.info("Reading close day schedule");
        int schedulesCount = 0;
        for (CloseDaySchedule.Day d : CloseDaySchedule.Day.values()) {
            CloseDaySchedule.Time time = closeDaySchedule.getTime(d);
            if (time != null) {
                // Pattern fields are minute, hour, any day of month, any month, and the day's
                // string form as the weekday; 30 minutes and 23 hours on MON gives "30 23 * *
                // MON".
                cronScheduler.schedule(String.format("%d %d * * %s", time.getMinute(), time.getHour(), d.toString()), closeDayTask);
                log.info("Scheduled closeday task at: " + time.getHour() + ":" + time.getMinute() + " " + d.toString());
                schedulesCount++;
            }
        }
        // The scheduler starts only when at least one day has a time; otherwise nothing runs, not
        // even the startup check.
        if (schedulesCount > 0) {
            // the scheduler's thread must not keep the program alive after it stops
            cronScheduler.setDaemon(true);
            cronScheduler.start();
            log.info("***************************");
            
            Date lastClosing = readLastClosing();
            // A missing or unreadable date counts as never closed and forces a close on start.
            if (lastClosing == null || checkNecessity(lastClosing)) {
                log.info("Need to close day on start");
                // Runs on its own thread so startup does not wait for the card module.
                new Thread(closeDayTask,"ClosingOnStart").start();
            }
            
            log.info("Business day closer inited. Days scheduled: " + schedulesCount);
        } else {
            log.info("Close day schedule unavailable. Stopping scheduler");
        }
        log.info("****************************************************************************");
    }

    /**
     * Returns null when the file is absent or unreadable, or holds something other than a Date.
     */
    private Date readLastClosing() {
        try (ObjectInputStream oos = new ObjectInputStream(new FileInputStream(storagePath))) {
            Object obj = oos.readObject();
            if (obj instanceof Date) {
                return (Date) obj;
            }
        } catch (IOException | ClassNotFoundException ex) {
            log.error("Can't read the last date.", ex);
        }
        return null;
    }

    /**
     * Finds the latest scheduled closing at or before now and returns true when the saved date is
     * older. Example: only Monday 23:00 is scheduled and it is Wednesday 10:00; the search starts
     * at Tuesday, finds no time, steps back to Monday, and expects Monday 23:00.
     */
    private boolean checkNecessity( Date lastClosing ){
    	Date now = new Date();
		// English "EE" gives abbreviations such as WED, which must match a Day constant name, or
		// valueOf throws.
		String nowDay = new SimpleDateFormat("EE", Locale.ENGLISH).format(now).toUpperCase(Locale.ENGLISH);
		CloseDaySchedule.Day day = CloseDaySchedule.Day.valueOf(nowDay);
		CloseDaySchedule.Time time = closeDaySchedule.getTime(day);
		Date target = DateUtils.addDays(now, -1);
		if(time != null){
			Date expectedToday = DateUtils.setHours(DateUtils.setMinutes(now, time.getMinute()), time.getHour());
			// If today's time is already reached, to the minute, today is the starting point;
			// otherwise the search starts yesterday.
			if(DateUtils.truncatedCompareTo(now, expectedToday, Calendar.MINUTE) >= 0){
				target = now;
			}
		}

		Date expected = null;
		// Steps back one day at a time for at most seven days; once a day with a time is found,
		// target stops moving.
		for (int dayInterval = 0; dayInterval < 7; dayInterval++ ){
			String targetDay = new SimpleDateFormat("EE", Locale.ENGLISH).format(target).toUpperCase(Locale.ENGLISH);
			CloseDaySchedule.Time targetTime = closeDaySchedule.getTime(CloseDaySchedule.Day.valueOf(targetDay));
			if(targetTime == null ){
				target = DateUtils.addDays(target, -1);
			}
			else{
				expected = DateUtils.setMinutes(DateUtils.setHours(target, targetTime.getHour()), targetTime.getMinute());
			}
		}
		if( expected == null ){ // если не нашли за неделю -- то это что-то не то
			return false;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(" EE dd.MM.yyyy HH:mm");
		log.info("Now date : "+sdf.format(now));
		log.info("Expected closing day date : " + sdf.format(expected));
		log.info("Last closing day date : " + sdf.format(lastClosing));
		// Compared at minute precision, so a closing saved in the expected minute counts as done.
		return DateUtils.truncatedCompareTo(expected, lastClosing, Calendar.MINUTE) > 0;
    }
    
    
    
    private class CloserTask implements Runnable {
        @Override
        public void run() {
            try {
            	// When the store is not ready the task does nothing and saves no date, so the next
            	// startup check still sees the closing as due.
            	if (CardModuleStore.getInstance().isReady()) {
                
					CardModuleStore.getInstance()
						.openSession(new CardModuleEventsProxy())
					    .closeBusinessDay();
					writeLastClosing(new Date());
            	}
            } catch (Exception ex) {
                // A failed closing is logged and no date is saved, leaving the next startup check
                // to retry.
                log.info("day not closed",ex);
            }
        }

        private void writeLastClosing(Date date) {
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(storagePath))) {
                oos.writeObject(date);
            } catch (IOException ex) {
                log.error("Can't write the last date.", ex);
            }
        }
    }
}
