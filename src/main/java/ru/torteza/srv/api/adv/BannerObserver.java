package ru.torteza.srv.api.adv;

import ru.torteza.reference.adv.Banner;

/**
 * Наблюдатель рекламных баннеров, пришедших с сервера в справочниках.
 */
public interface BannerObserver {

	/**
	 * Receives the banners as an array.
	 */
	void update(Banner[] banners);
}
