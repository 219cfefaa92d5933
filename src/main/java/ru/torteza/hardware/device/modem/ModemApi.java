package ru.torteza.hardware.device.modem;

/**
 * Команды GSM-модема.
 */
public interface ModemApi {

	void open() throws ModemException;

	/**
	 * close declares no ModemException, so it can be called in cleanup without a catch.
	 */
	void close();

	/** Выполняет AT-команду, возвращает ответ модема */
	String execute(String command) throws ModemException;

	String getVendor() throws ModemException;

	String getModel() throws ModemException;

	String getFirmware() throws ModemException;

	/** Режим сообщений о регистрации (AT+CREG=mode) */
	void setRegistrationMode(int mode) throws ModemException;

	Registration getRegistration() throws ModemException;

	/** Код оператора (MCC+MNC) */
	int getOperatorId() throws ModemException;

	String getOperatorName() throws ModemException;

	/** Уровень сигнала, 0 - нет сети */
	int getSignalLevel() throws ModemException;

	/**
	 * IMEI and IMSI are returned as numbers, so leading zeros are not kept. The ICCID below stays
	 * a string.
	 */
	long getImei() throws ModemException;

	long getImsi() throws ModemException;

	String getIccid() throws ModemException;

	/** USSD-запрос, ответ оператора */
	String executeUssd(String ussd, boolean pdu) throws ModemException;

	/**
	 * USSD-запрос: ответ должен подойти под waitRegex, результат - первая группа resultRegex.
	 *
	 * @param timeout ожидание ответа, мс
	 */
	String executeUssd(String ussd, String waitRegex, String resultRegex, boolean pdu, int timeout) throws ModemException;

	/** Запрос через набор номера (ATD...), ответ оператора */
	String executeAtd(String atd, boolean pdu) throws ModemException;
}
