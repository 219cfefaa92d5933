package ru.torteza.pos;

import java.util.Map;

/**
 * Закрытие дня (сверка итогов) pos-терминала.
 */
public interface BusinessDayModule {

	/** Результат закрытия дня */
	class Result {

		/**
		 * 0 means success, and any other value means the close failed.
		 */
		private final int code;
		private final String terminalId;
		private final String doc;
		private final Map<String, String> attributes;

		/**
		 * @param code 0 - успех
		 * @param doc текст отчета
		 * @param attributes итоги (количество и сумма операций)
		 */
		public Result(int code, String terminalId, String doc, Map<String, String> attributes) {
			this.code = code;
			this.terminalId = terminalId;
			this.doc = doc;
			this.attributes = attributes;
		}

		public int getCode() {
			return code;
		}

		public String getTerminalId() {
			return terminalId;
		}

		public String getDoc() {
			return doc;
		}

		public Map<String, String> getAttributes() {
			return attributes;
		}

		@Override
		public String toString() {
			// doc, the report text, is left out of toString.
			return "Result[code=" + code + ", terminal=" + terminalId + ", attributes=" + attributes + "]";
		}
	}

	/** Слушатель результата закрытия дня */
	interface ResultListener {
		/**
		 * Called with the result of each close the terminal runs on its own schedule.
		 */
		void onResult(Result result);
	}

	/** Слушатель автоматических (по расписанию терминала) закрытий дня */
	void addAutoCloseDayListener(ResultListener listener);

	/** Закрывает день сейчас */
	Result closeDay() throws TortezaPosException;
}
