package i18n;

/**
 * Слушатель, которому {@link B} сообщает о запрошенном ключе, для которого нет сообщения.
 */
public interface NoMessageListener {

	/**
	 * @param message ключ сообщения, которого нет в файлах сообщений
	 */
	void noMessage(String message);
}
