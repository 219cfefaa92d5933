package ru.torteza.update.updater;

/**
 * Слушатель хода обновления.
 */
public interface StateListener {

	/** Начало обработки запроса */
	void onStart();

	/** Обновление не требуется */
	void onSkip();

	/** Обновление подтверждено, начинается загрузка */
	void onConfirm(UpdateSize updateSize);

	/** Загрузка файла: всего байт и загружено байт */
	void onProgress(String fileName, int total, int progress);

	/** Обновление загружено и подготовлено к установке */
	void onSuccess(UpdateMetric updateMetric);

	/** Обновление отменено */
	void onCancel();

	/** Ошибка загрузки или проверки файлов обновления */
	void onLocalError(Exception ex, UpdateMetric updateMetric);

	/** Ошибка доступа к хранилищу обновлений */
	void onGlobalError(Exception ex);
}
