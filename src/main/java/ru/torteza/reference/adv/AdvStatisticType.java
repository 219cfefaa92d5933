package ru.torteza.reference.adv;

/**
 * Вид события рекламной статистики.
 */
public enum AdvStatisticType {
	/** показ баннера */
	BannerShow,
	/** показ баннера, после которого был платёж */
	BannerShowAndPayment,
	/** выдача приза */
	Present
}
