package ru.torteza.app.html.connector.model;

/**
 * Коды ошибок работы интерфейса коннектора
 */
public class ConnectorErrors {

	/**
	 * Запрос выполнен без ошибок
	 */
	public static final int OK = 0;

	/**
	 * Codes 0x1111 to 0xAAAA are repeated-digit values, while 0x02 to 0x06 are small codes; both
	 * ranges share one namespace with OK = 0, so new codes must not collide.
	 */
	public static final int ErrorMethodInvocation = 0x1111;

	public static final int UnknownMethodError = 0x2222;

	/**
	 * Истекло время сессии
	 */
	public static final int SessionTimeIsUp = 0x3333;

	/**
	 * Ошибка при проведении проверки
	 */
	public static final int VerifyError = 0x4444;

	/**
	 * Ошибка работы шаблонизатора
	 */
	public static final int CommisionTemplateError = 0x5555;

	/**
	 * Ошибка некорректности номера чека
	 */
	public static final int ChCopyRequestError = 0x6666;

	/**
	 * Ошибка меню услуги
	 */
	public static final int ServiceMenuError = 0x7777;

	/**
	 * ошибка работы диспенсера по выдаче сдачи
	 */
	public static final int StackOutError = 0x8888;

	public static final int RequestError = 0x9999;

	public static final int CollectorPasswordError = 0xAAAA;

	/**
	 * Small codes here are independent of CMEvent codes even where the numbers coincide.
	 */
	public static final int PaymentError = 0x04;

	public static final int CommisionError = 0x02;

	public static final int HaveChange = 0x05;

	public static final int DistributeError = 0x06;
}
