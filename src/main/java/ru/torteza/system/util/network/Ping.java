package ru.torteza.system.util.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Проверка наличия сети: есть ли включённый сетевой интерфейс (кроме петлевого) с адресом.
 */
public class Ping {

	private static final Logger log = Logger.getLogger(Ping.class);

	private Ping() {
	}

	public static boolean isNetworkAlive() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces() may return null when the machine has no interfaces.
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				// No packets are sent; only the local interface state is inspected.
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress a = addrs.nextElement();
					// Link-local addresses (169.254.x.x, fe80::) appear without any configured
					// network, so they do not count.
					if (!a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			log.error("Ошибка проверки сети: " + ex.getMessage());
		}
		return false;
	}
}
