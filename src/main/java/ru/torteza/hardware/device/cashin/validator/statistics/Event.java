package ru.torteza.hardware.device.cashin.validator.statistics;

/**
 * Событие статистики приёма купюр.
 */
public enum Event {
	/** купюра вставлена */
	Insert,
	/** купюра не распознана и возвращена устройством */
	Reject,
	/** купюра возвращена программой (не разрешена к приёму) */
	ProgramReject
}
