/*
 * Reboots the terminal when no payment has been made for longer than the configured number of
 * minutes, counting from the last payment or from process start, whichever is later; each call of
 * run makes one such check.
 */
package ru.torteza.application;

import java.lang.management.ManagementFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.DaemonUtil;

/**
 * Контролер перезагрузки терминала при отсутствии платежей
 */
public class NoPaymentsRebooter implements Runnable{

    private ClientInterface ci;
    private Logger log;

    public NoPaymentsRebooter(ClientInterface ci){
        this.ci = ci;
        this.log = Logger.getLogger("maintenance");
    }

    @Override
    public void run() {
        try{
            boolean useNightMode = ReferenceManager.getInstance().getPointOptions().isUseNightMode();
            Calendar cal = new GregorianCalendar();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // With night mode on, hours 22 to 7 are skipped; for example, at 23:00 no check is
            // made.
            if(((hour < 8) || (hour >= 22)) && useNightMode) return;
            int timeOut = ReferenceManager.getInstance().getPointOptions().getNotPaymentRebootTimeout();
            // A timeout of zero or below turns the check off.
            if(timeOut <= 0) return;
            
            Operation lp = Session.getInstance().getLastPayment();
            Date pd = lp == null? null: lp.getDate();
            long paymentTimeout = 0;
            if(pd == null){
                paymentTimeout = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
            }else{
                // Taking the minimum with the uptime counts from process start: with 20 minutes of
                // uptime and a payment 2 hours ago, the result is 1200 seconds.
                paymentTimeout = Math.min(ManagementFactory.getRuntimeMXBean().getUptime(),System.currentTimeMillis() - pd.getTime()) / 1000;
            }
            // The timeout is in minutes and paymentTimeout is in seconds; a 30-minute timeout
            // reboots only after more than 1800 seconds.
            if(paymentTimeout > timeOut * 60){
                log.info("Перезагрузка терминала из-за отсутсвия платежей больше " + timeOut + " минут.(" + paymentTimeout + " сек)");
                DaemonUtil.createExitFlag("_flag_nopaytimeout");
                SafeReboot.getInstance().reboot();
            }
        }catch(Throwable ex){
            log.error(ex, ex);
        }

    }


}
