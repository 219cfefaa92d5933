/*
 * Runs a background loop that, every two minutes, fires tasks that are due and then plans new
 * ones. It plans night reboots and software restarts from the "schedule.reboot" and
 * "schedule.restart" settings, and power-off, screen-off and screen-on tasks from the point's
 * power schedules. Tasks live in a TreeSet ordered by start time. Tasks of one type whose start
 * and timeout differ by less than 10 s count as one, so planning the same moment again each cycle
 * adds nothing. An AWT listener records the time of each mouse event, which lets a screen-off
 * period switch the screen off again after the user stops touching it. Reboot, power-off and
 * restart are handed to SafeReboot, after which this loop interrupts its own thread and stops.
 */
package ru.torteza.application;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.state.DisplayStateListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.PowerSchedule;
import ru.torteza.system.util.TimeUtil;
import ru.torteza.system.util.display.DisplayManagerApi;

public class Rebooter implements Runnable {
    /**
     * Tolerance used by RebooterTask.equals: tasks of one type whose start times and timeouts each
     * differ by less than 10 s are treated as the same task.
     */
    private static final long EQ_TIME = 10_000L;
    /**
     * Serves both as the loop's sleep and as the half-width of the firing window: a task fires
     * when its trigger moment lies within 120 s either side of a check, so a trigger between two
     * checks is normally caught by one of them.
     */
    private static final long CHECK_TIMEOUT = 120_000L;
    //тип событий
    private static final String ACTION_REBOOT = "ACTION_REBOOT";
    private static final String ACTION_POWEROFF = "ACTION_POWEROFF";
    private static final String ACTION_SCREENOFF = "ACTION_SCREENOFF";
    private static final String ACTION_SCREENON = "ACTION_SCREENON";
    private static final String ACTION_RESTART_SOFTWARE = "ACTION_RESTART_SOFTWARE";
    private DisplayStateListener displayStateListener;
    /**
     * The schedule list seen on the previous cycle; processSchedule compares it by reference to
     * notice that the point's schedules were replaced.
     */
    private List<PowerSchedule> lastPowerSchedules;
    //время последнего события с аппаратурой
    private long lastAction;
    //очередь событий
    private SortedSet<RebooterTask> tasks = new TreeSet<>();
    //логгер
    private Logger log;

    public Rebooter(DisplayStateListener displayStateListener) {
        this.displayStateListener = displayStateListener;
        //событие от аппаратуры пользователя - записываем время скрываем заставку, если была на экране
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent event) {
                // Only mouse events count as user activity, and each one also reports the display
                // as on to the listener.
                if (event instanceof MouseEvent) {
                    lastAction = System.currentTimeMillis();
                    Rebooter.this.displayStateListener.onDisplayState(true);
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK);
        log = Logger.getLogger("maintenance");
    }


    @Override
    public void run() {
        log.info("Start rebooter");
        try {
            // The loop ends when the thread is interrupted from outside, or by processTasks after
            // it hands a reboot, power-off or restart to SafeReboot.
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(CHECK_TIMEOUT);
                // Due tasks are handled before new ones are planned, so a task added in this cycle
                // is first examined two minutes later.
                processTasks();
                findTasks();
            }
        } catch (InterruptedException ex) {
            // Keeps the thread marked as interrupted after the exception cleared the flag; the
            // loop is left and the stop is logged.
            Thread.currentThread().interrupt();
        }
        log.info("Stop rebooter");
    }

    private void processTasks() {
        for (Iterator<RebooterTask> it = tasks.iterator(); it.hasNext(); ) {
            RebooterTask rt = it.next();
            // Time left until the trigger moment, which is startTime plus timeout. For example, a
            // screen-off at 23:00 with a 5-minute timeout triggers at 23:05, and a check at 23:04
            // gives left = 60 s, which fires it.
            long left = rt.startTime + rt.timeout - System.currentTimeMillis();
            long d = Math.abs(left);
            //время запуска события попадает в интервал
            if (d <= CHECK_TIMEOUT && !rt.executed) {
                log.info("Запускаю " + rt);
                // Reboot, power-off and restart only raise a flag in SafeReboot; the process exits
                // later on SafeReboot's own checker thread, after its waits.
                if (ACTION_POWEROFF.equals(rt.type)) {
                    SafeReboot.getInstance().poweroff();
                    // Interrupting itself ends the run loop once this cycle's findTasks has
                    // finished.
                    Thread.currentThread().interrupt();
                } else if (ACTION_REBOOT.equals(rt.type)) {
                    SafeReboot.getInstance().reboot();
                    Thread.currentThread().interrupt();
                } else if (ACTION_SCREENOFF.equals(rt.type)) {
                    displayOff();
                } else if (ACTION_SCREENON.equals(rt.type)) {
                    displayOn();
                } else if (ACTION_RESTART_SOFTWARE.equals(rt.type)) {
                    SafeReboot.getInstance().restart(0);
                    Thread.currentThread().interrupt();
                }
                // Marks the task so the same window does not fire it again on the next check; the
                // task stays queued until it is overdue.
                rt.executed = true;
            }
            //запланированное событие просрочено
            else if (d > CHECK_TIMEOUT && left < 0) {
                //нет окончания действия (выключения экрана)
                if (rt.endTime == null) {
                    log.info("Время запуска " + rt + " прошло - удаляю из очереди");
                    // Overdue tasks without an end time are simply dropped from the queue.
                    it.remove();
                } else {
                    if (ACTION_SCREENOFF.equals(rt.type)) {
                        //заранее просчитанное время окончания действия истекло
                        if (System.currentTimeMillis() > rt.endTime) {
                            log.info("Время выполнения " + rt + " прошло - удаляю из очереди");
                            // The screen-off period has ended, so the screen is switched back on
                            // before the task is removed.
                            displayOn();
                            it.remove();
                        }
                        //действие заблокировало экран
                        else if (Math.abs(System.currentTimeMillis() - lastAction) > rt.timeout) {
                            //но разблокировка уже не воздействовала (время обновления свойства не позднее последнего действия)
                            if (rt.updated <= lastAction) {
                                log.info("Отключаю монитор");
                                displayOff();
                                // Stamping the time of this re-off makes the check above fail
                                // until a newer mouse event moves lastAction past it, so the
                                // screen goes off once per spell of inactivity rather than every
                                // cycle. For example, with a 5-minute timeout and the last mouse
                                // event at 23:40, the 23:46 check turns the screen off and the
                                // 23:48 check does nothing.
                                rt.updated = System.currentTimeMillis();
                                rt.executed = true;
                            }
                        }
                    }
                }

            }
        }
    }

    private void findTasks() {
        processReboot();
        processRestart();
        processSchedule();
    }

    /**
     * Интервал между ночными перезагрузками Л-2
     */
    private void processReboot() {
        int day = dayOfNextTwoOClock();
        // Interval in days between night reboots; values outside 0..30 fall back to 4, and 0 turns
        // reboots off.
        int schedule = AppDefaults.getInstance().getIntegerValue("schedule.reboot", 4);
        if (schedule < 0 || schedule > 30) {
            schedule = 4;
        }
        // A reboot is planned when the day of year of the coming 02:00 is divisible by the
        // interval. With interval 4, day 120 qualifies and day 121 does not; day numbers restart
        // each year.
        if (schedule != 0 && day % schedule == 0) {
            // The start is now plus TimeUtil.until(2), the same offset dayOfNextTwoOClock uses, so
            // the day test and the task refer to one moment.
            RebooterTask rt = new RebooterTask(ACTION_REBOOT, System.currentTimeMillis() + TimeUtil.until(2), 0L, null);
            //слишком близко
            if (Math.abs(rt.startTime - System.currentTimeMillis()) < CHECK_TIMEOUT) {
                // Within 120 s of the start nothing is queued, so a reboot is never added in the
                // last two minutes before it.
                return;
            }
            // TreeSet.contains uses compareTo, so this finds a queued reboot starting within 10 s,
            // including one that has already executed.
            if (!tasks.contains(rt)) {
                log.info("Текущее состояние очереди: " + tasks);
                log.info("Добавляю: " + rt);
                tasks.add(rt);
            }
        }
    }

    /**
     * Перезапуск Л-2
     */
    /** The day of the year of the coming 02:00, when a queued reboot or restart runs. */
    private static int dayOfNextTwoOClock() {
        Calendar target = new GregorianCalendar();
        target.setTimeInMillis(System.currentTimeMillis() + TimeUtil.until(2));
        return target.get(Calendar.DAY_OF_YEAR);
    }

    private void processRestart() {
        int day = dayOfNextTwoOClock();
        // Restarts use the same day test as reboots but default to 0, which disables them; invalid
        // values also fall back to 0.
        int schedule = AppDefaults.getInstance().getIntegerValue("schedule.restart", 0);
        if (schedule < 0 || schedule > 30) {
            schedule = 0;
        }
        if (schedule != 0 && day % schedule == 0) {
            RebooterTask rt = new RebooterTask(ACTION_RESTART_SOFTWARE, System.currentTimeMillis() + TimeUtil.until(2), 0L, null);
            //слишком близко
            if (Math.abs(rt.startTime - System.currentTimeMillis()) < CHECK_TIMEOUT) {
                return;
            }
            if (!tasks.contains(rt)) {
                log.info("Текущее состояние очереди: " + tasks);
                log.info("Добавляю: " + rt);
                tasks.add(rt);
            }
        }
    }

    /**
     * Ежедневные задания
     */
    private void processSchedule() {
        try {
            Point p = ReferenceManager.getInstance().getPoint();
            if (p != null) {
                List<PowerSchedule> sh = p.getPowerSchedules();
                //текущее расписание больше не используется
                if (lastPowerSchedules != null && lastPowerSchedules != sh) {
                    // When the schedule list object has changed, pending screen and power-off
                    // tasks are removed; executed ones stay in the queue.
                    for (Iterator<RebooterTask> it = tasks.iterator(); it.hasNext(); ) {
                        RebooterTask rt = it.next();
                        if ((ACTION_SCREENON.equals(rt.type) || ACTION_SCREENOFF.equals(rt.type)
                                || ACTION_POWEROFF.equals(rt.type)) && !rt.executed) {
                            it.remove();
                        }
                    }
                }
                // Stored even when null, so a later non-null list is compared against null and
                // clears nothing.
                lastPowerSchedules = sh;
                if (sh != null) {
                    Calendar cal = new GregorianCalendar();
                    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Moving Sunday to 8 and
                    // subtracting 2 gives Monday = 0 through Sunday = 6, the bit positions of the
                    // schedule's day mask.
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    if (day == Calendar.SUNDAY) {
                        day = Calendar.SUNDAY + 7;
                    }
                    day -= 2;
                    cal.set(Calendar.SECOND, 0);
                    for (PowerSchedule ps : sh) {
                        // Shift binds tighter than &, so this tests bit "day" of the mask; for
                        // example, a mask of 31 (bits 0..4) matches Monday to Friday.
                        if ((1 << day & ps.getDays()) > 0) {
                            cal.set(Calendar.HOUR_OF_DAY, ps.getHour());
                            cal.set(Calendar.MINUTE, ps.getMinute());
                            // Milliseconds until today's scheduled minute; negative once that
                            // minute has passed.
                            long time = cal.getTimeInMillis() - System.currentTimeMillis();
                            // A passed entry is skipped unless it has a screen-on time, since such
                            // a period may still be running. For example, a 23:00–07:00 screen-off
                            // checked at 23:30 is still queued.
                            if (time < 0 && ps.getHourDisplayOn() == null) {
                                continue;
                            }
                            // Schedule type 2 maps to screen-off, 3 to screen-on, and any other
                            // value to power-off.
                            String type = ACTION_POWEROFF;
                            if (ps.getType() == 2) {
                                type = ACTION_SCREENOFF;
                            } else if (ps.getType() == 3) {
                                type = ACTION_SCREENON;
                            }
                            // The display-off timeout comes in minutes and is stored in
                            // milliseconds (5 becomes 300000). It delays the trigger and serves as
                            // the inactivity limit for switching the screen off again; an end time
                            // is set below only when a screen-on hour exists.
                            RebooterTask rt = new RebooterTask(type, cal.getTimeInMillis(), ps.getDisplayOffTimeout() == null ? 0L : ps.getDisplayOffTimeout().intValue() * 60 * 1000, null);
                            //задано время включения экрана
                            if (ps.getHourDisplayOn() != null) {
                                //время окончания считаем на копии, чтобы не сдвигать день для следующих расписаний
                                Calendar end = (Calendar) cal.clone();
                                //воскресенье 23:00 - понедельник 07:00
                                //задаем время окончания действия
                                //понедельней старта более воскресного конца - конец сегодня
                                //понедельник:
                                if (ps.getHour() > ps.getHourDisplayOn().intValue()) {
                                    //понедельник 07:00, добавляем 1 день, чтобы стало : вторник 07:00
                                    end.add(Calendar.DAY_OF_YEAR, 1);
                                }
                                //устанавливаем время окончания
                                end.set(Calendar.HOUR_OF_DAY, ps.getHourDisplayOn().intValue());
                                //минуты указаны
                                if (ps.getMinuteDisplayOn() != null) {
                                    end.set(Calendar.MINUTE, ps.getMinuteDisplayOn().intValue());
                                }
                                // Start 23:00 with screen-on at 07:00 gives the next day's 07:00,
                                // while start 01:00 with screen-on at 07:00 stays on the same day.
                                // Without screen-on minutes, the end keeps the start minute.
                                rt.endTime = end.getTimeInMillis();
                                //опоздали
                                if (System.currentTimeMillis() > rt.endTime) {
                                    // An end already in the past is skipped; for example, a
                                    // 01:00–07:00 period checked at 10:00 is not queued.
                                    continue;
                                }
                            }
                            // Matching ignores the end time, so an entry equal in type, start and
                            // timeout to a queued task is not added again on later cycles.
                            if (!tasks.contains(rt)) {
                                log.info("Time " + time);
                                log.info("Текущее состояние очереди: " + System.currentTimeMillis() + " " + tasks);
                                log.info("Добавляю: " + rt + " для " + ps);
                                tasks.add(rt);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while planning is only logged, so the loop keeps running and plans again
            // on the next cycle.
            log.error(ex, ex);
        }
    }

    /**
     * Switches the hardware display and keeps the listener's view of the display state in step
     * with it.
     */
    private void displayOff() {
        DisplayManagerApi.getInstance().displayOff();
        displayStateListener.onDisplayState(false);
    }

    private void displayOn() {
        DisplayManagerApi.getInstance().displayOn();
        displayStateListener.onDisplayState(true);
    }

    /**
     * Событие перезагрузки
     */
    private class RebooterTask implements Comparable<RebooterTask>  {
        /**
         * Planned moment in epoch milliseconds.
         */
        private long startTime;
        /**
         * Milliseconds added to startTime to get the trigger moment; for screen-off it is also the
         * inactivity limit before the screen is switched off again.
         */
        private long timeout;
        /**
         * Time of the last inactivity re-off; it starts at 0, so the first inactivity check may
         * switch the screen off.
         */
        private long updated;
        /**
         * End of a screen-off period in epoch milliseconds, or null for a one-shot task that is
         * dropped once overdue.
         */
        private Long endTime;
        private String type;
        /**
         * Set after the task fires or after a re-off; a schedule change removes only tasks where
         * this is false.
         */
        private boolean executed;

        public RebooterTask(String type, long startTime, long timeout, Long endTime) {
            this.type = type;
            this.startTime = startTime;
            this.timeout = timeout;
            this.endTime = endTime;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RebooterTask)) {
                return false;
            }
            RebooterTask t = (RebooterTask) obj;
            if (type != null && t.type == null || type == null && t.type != null) {
                return false;
            }
            // A task with a null type equals nothing, not even itself.
            if (type == null) {
                return false;
            }
            if (!type.equals(t.type)) {
                return false;
            }
            // Start and timeout are compared with the 10 s tolerance; updated, endTime and
            // executed are ignored.
            return Math.abs(startTime - t.startTime) < EQ_TIME &&
                    Math.abs(timeout - t.timeout) < EQ_TIME;
        }

        @Override
        public int hashCode() {
            // TreeSet does not call hashCode; it relies on compareTo.
            return Objects.hash(startTime, timeout, updated, endTime, type, executed);
        }

        @Override
        public int compareTo(RebooterTask o) {
            if (o == null) {
                return 1;
            }
            // Tasks that are equal by equals compare as 0, which TreeSet treats as duplicates;
            // other tasks are ordered by start time.
            long res = startTime - o.startTime;
            if (equals(o)) return 0;
            return res > 0 ? 1 : -1;
        }

        @Override
        public String toString() {
            return "RebooterTask{" +
                    "type=" + type +
                    ", startTime=" + startTime +
                    ", timeout=" + timeout +
                    ", endTime=" + endTime +
                    '}';
        }
    }

}
