package ru.torteza.system.util.network;

/**
 * Наблюдатель удалённого статуса терминала, который передаёт сервер. Статус - набор битов:
 * 0x1 - удалённая блокировка, 0x4 - VPN, 0x20 - разрешено обновление БДПН.
 */
public interface RemoteStatusObserver {

	/**
	 * Flags combine: test each with a mask, e.g. (remoteStatus & 0x4) != 0 for VPN.
	 */
	void update(int remoteStatus);
}
