package ru.torteza.reference.point;

/**
 * Способ выдачи фискального документа.
 */
public enum VariantDoc {
	/** не выдавать документ в электронном виде */
	NotUse,
	/** по смс */
	SMS,
	/** по электронной почте */
	Email,
	/** по смс или электронной почте на выбор */
	EmailOrSMS
}
