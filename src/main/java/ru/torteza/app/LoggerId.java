package ru.torteza.app;

import org.apache.log4j.Logger;

/**
 * Logger names and ready-made loggers for each subsystem. Each name must match a logger in the
 * log4j configuration, or output falls back to the root logger.
 */
public class LoggerId {

	public final static String ID_GUI = "gui";
	public final static String ID_START = "start";
	public final static String ID_PAY = "pay";
	public final static String ID_LOCKER = "locker";
	public final static String ID_UPDATE = "update";
	public final static String ID_APP = "app";
	public final static String ID_DEBUG = "dbg";
    public static final String ID_CASHIN_OBSERVER = "cashin-observer";
    public static final String ID_CASHIN = "cashin";
	public final static String ID_PRINT = "print";
	public final static String ID_NETWORK = "net";
	public final static String ID_DIALUP = "dialup";
	public final static String ID_UTILITY = "utility";
	public final static String ID_ADV = "adv";
	public final static String ID_TRANSACTIONS = "transactions";
    /**
     * Logger.getLogger returns the same instance for the same name, so these fields and
     * getLogger(ID_...) elsewhere share configuration.
     */
    public final static Logger GUI=Logger.getLogger(ID_GUI);
	public final static Logger START=Logger.getLogger(ID_START);
	public final static Logger PAY=Logger.getLogger(ID_PAY);
	public final static Logger LOCKER=Logger.getLogger(ID_LOCKER);
	public final static Logger UPDATE=Logger.getLogger(ID_UPDATE);
	public final static Logger APP =Logger.getLogger( ID_APP);
	public final static Logger DEBUG =Logger.getLogger(ID_DEBUG);
    public final static Logger CASHIN=Logger.getLogger(ID_CASHIN);
    public final static Logger CASHIN_OBSERVER =Logger.getLogger(ID_CASHIN_OBSERVER);
	public final static Logger PRINT=Logger.getLogger(ID_PRINT);
	public final static Logger NETWORK=Logger.getLogger(ID_NETWORK);
	public final static Logger DIALUP=Logger.getLogger(ID_DIALUP);
	public final static Logger UTILITY =Logger.getLogger(ID_UTILITY);
	public final static Logger ADV =Logger.getLogger(ID_ADV);
	public final static Logger TRANSACTIONS =Logger.getLogger(ID_TRANSACTIONS);
}
