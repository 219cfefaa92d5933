/*
 * Builds the card application from a work directory and exposes its manager, reader-only flag and
 * threads. start must run before the getters, which return null or false until then. The reference
 * BIN list, when present, becomes the PAN filter options, and the reader and EPP info listeners
 * are attached to whichever devices the application reports.
 */
package ru.torteza.module.card;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.application.CardEmergencyEventListener;
import ru.torteza.application.DeviceInfoHandlingSender;
import ru.torteza.cards.v2.model.CardModuleOptions;
import ru.torteza.cards.v2.model.PanFilterOptions;
import ru.torteza.cards.v2.module.CardApplication;
import ru.torteza.cards.v2.module.CardModuleManager;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.BINList;

public class CardModuleConfigurator
{
    protected File workDir;
    protected Logger log;

    protected List<Thread> threads;
    protected CardModuleManager manager;

    protected boolean cardReaderOnly;

    public CardModuleConfigurator(File workDir, Logger log)
    {
        this.workDir = workDir;
        this.log = log;
    }

    public CardModuleManager getManager()
    {
        return manager;
    }

    public boolean isCardReaderOnly()
    {
        return cardReaderOnly;
    }

    public List<Thread> getThreads()
    {
        return threads;
    }

    public void start( DeviceInfoHandlingSender readerInfoListener ,
            DeviceInfoHandlingSender eppInfoListener ,
            CardEmergencyEventListener emergencyEventListener) throws Exception
    {        
        // A fresh list on each start, so threads from an earlier start are not carried over.
        threads = new LinkedList<Thread>();
        log.info("**************************************************************************");
        // A missing work directory, or one that is not a directory, stops start before any
        // application is built.
        if(!workDir.isDirectory())
        {
            log.error("Work directory is not found");
            throw new Exception("Work directory is not found");
        }
        File f = new File(workDir, "/conf.xml");
        log.info("Read configuration: " + f.getAbsolutePath());
        
        PanFilterOptions pfo = null;
        BINList bl = ReferenceManager.getInstance().getBinList();
        // Without a BIN list the options are built with a null filter.
        if(bl != null) {
            pfo = new PanFilterOptions(bl.getIin(), bl.getValid(), bl.getInvalid(), bl.getCapture());
        }
        
        CardApplication app = new CardApplication(workDir.getAbsolutePath(), emergencyEventListener,new CardModuleOptions(pfo));
        log.info("Complete");
        log.info("");
        
        // Each device may be absent; one listener object receives its info, problem and state
        // events.
        if(app.getCardReader() != null) {
            app.getCardReader().addDeviceInfoListener(readerInfoListener);
            app.getCardReader().addDeviceProblemListener(readerInfoListener);
            app.getCardReader().addStateListener(readerInfoListener);
        }
        
        if(app.getEpp() != null) {
            app.getEpp().addDeviceInfoListener(eppInfoListener);
            app.getEpp().addDeviceProblemListener(eppInfoListener);
            app.getEpp().addStateListener(eppInfoListener);
        }

        manager = app.getManager();
        cardReaderOnly = app.isCardReaderOnly();
        
        // A null manager makes start fail after manager and cardReaderOnly are already set and
        // before any threads are collected.
        if(manager == null) throw new NullPointerException("CardManager");
        
        threads.addAll(app.getThreads());
    }

}
