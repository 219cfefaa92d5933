/*
 * Polls the machine's network interfaces every 20 seconds and reports them to the server when they
 * change. Each pass records one device entry per address of every non-loopback interface, holding
 * the name, address text, hardware address and MTU. The set is sent only when it differs from the
 * last one sent and is not empty. Errors in a pass are logged, and the loop continues until the
 * thread is interrupted.
 */
package ru.torteza.application;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.ThreadUtil;

public class NetworkInterfaceObserver implements Runnable {
    private ClientInterface clientInterface;
    /**
     * Set sent last. It is null at first, so the first non-empty set is always sent, and an empty
     * scan leaves it unchanged.
     */
    private Set<NetworkDevice> last;
    private Logger log;

    public NetworkInterfaceObserver(ClientInterface clientInterface) {
        if (clientInterface == null) throw new IllegalArgumentException("Нуждаюсь в ClientInterface");

        this.clientInterface = clientInterface;
        log = Logger.getLogger("app");
        log.setAdditivity(false);
    }

    public void run() {
        log.info("Thread Start");
        
        while (true) {
            if (Thread.currentThread().isInterrupted()) break;

            Enumeration<NetworkInterface> ni = null;
            try {
                ni = NetworkInterface.getNetworkInterfaces();
                Set<NetworkDevice> current = new HashSet<NetworkDevice>();

                if (ni != null)
                    while (ni.hasMoreElements()) {
                        NetworkInterface eth = ni.nextElement();
                        // лупбек
                        if (eth.isLoopback()) continue;

                        // снимаем данные
                        String name = eth.getName();
                        int mtu = eth.getMTU();
                        String hwd = null;
                        // Only the first six bytes are formatted, and shorter addresses leave hwd
                        // null. Negative bytes print as unsigned, so -1 becomes 'ff'.
                        if (eth.getHardwareAddress() != null && eth.getHardwareAddress().length > 5) {
                            byte[] addr = eth.getHardwareAddress();
                            hwd = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                                    addr[0], addr[1], addr[2], addr[3], addr[4], addr[5]);
                        }

                        String ip = null;

                        if (eth.getInetAddresses() != null) {
                            Enumeration<InetAddress> addresses = eth.getInetAddresses();
                            // пробежим по адресам
                            while (addresses.hasMoreElements()) {
                                InetAddress ia = addresses.nextElement();

                                // An interface with several addresses yields several entries that
                                // share name, hwd and MTU.
                                if (ia != null)
                                    current.add(new NetworkDevice(name, ia.toString(), hwd, mtu));
                            }
                        }

                    }

                // Change detection uses Set.equals, which relies on NetworkDevice's own equality.
                if (!current.equals(last) && current.size() > 0) {
                    clientInterface.sendNetworkDevices(current.toArray(
                            new NetworkDevice[current.size()]));
                    last = current;
                }
            } catch (Throwable ex) {
                log.error("Ошибка при чтении сетевых интерфейсов", ex);
            }

            ThreadUtil.sleep(20000);
        }

        log.info("Thread Stop");
    }
}
