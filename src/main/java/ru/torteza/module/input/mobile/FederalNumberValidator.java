/*
 * Eagerly created singleton that resolves a federal mobile number to a service id. Its constructor
 * starts a daemon thread that loads capacity.xml through CapacityUpdater. Until that thread
 * finishes, or if no ranges load, every lookup returns null. A lookup accepts only services that
 * the menu offers as mobile candidates: it checks MobileDefectorsManager first and then the range
 * list.
 */
package ru.torteza.module.input.mobile;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.SearchMobileVisitor;
import ru.torteza.input.model.screen.ExtraButton;
import ru.torteza.provider.ProviderType;
import ru.torteza.system.util.PathUtils;

public class FederalNumberValidator {

    private Capacity capacity;
    private Map<Integer, ExtraButton> extraButtons;
    private static FederalNumberValidator instance = new FederalNumberValidator();
    private Logger log = Logger.getLogger("pay");
    private final boolean isBdpnOff;

    private FederalNumberValidator() {
        Thread thread = new Thread(new CapacityUpdaterRunnable());
        thread.setDaemon(true);
        thread.start();
        // A configured value of "1" for this key makes getProvider always return null.
        isBdpnOff = "1".equals(AppDefaults.getInstance().getStringValue("provider.mobile.bdpn.server"));
    }

    public static FederalNumberValidator getInstance() {
        return instance;
    }

    public Integer getProvider(String number) {
        if (isBdpnOff) {
            return null;
        }
        if (capacity == null || capacity.getElements() == null) {
            return null;
        }
        // The number must have exactly the loaded length, 10 when the file gives none.
        if (number == null || number.length() != capacity.getNumberLenght()) {
            return null;
        }

        // The menu is walked again on every call to collect the mobile service ids currently
        // offered.
        SearchMobileVisitor smv = new SearchMobileVisitor(ProviderType.Mobile);
        MenuUtils.processMenu(smv);
        Set<Integer> services = smv.getCandidates();
        {
            Integer prov = MobileDefectorsManager.getInstance().findDefector(number);
            // A defector match is used only if that service is on the menu; otherwise the range
            // list decides.
            if (prov != null && services.contains(prov)) {
                return prov;
            }
        }
        // The first range in file order that contains the number and whose service is on the menu
        // is returned.
        for (CapacityElement el : capacity.getElements()) {
            if (services.contains(el.getService()) && el.includeRange(number, number)) {
                return el.getService();
            }
        }
        return null;
    }

    public Map<Integer, ExtraButton> getExtraButtons() {
        return extraButtons;
    }

    private class CapacityUpdaterRunnable implements Runnable {

        @Override
        public void run() {
            log.info("Try to load number capacities");
            CapacityUpdater updater = new CapacityUpdater(PathUtils.getAppHome() + "/capacity.xml");
            updater.read();
            extraButtons = updater.getExtraButtons();
            capacity = new Capacity();
            capacity.setElements(updater.getElements());
            // Falls back to a length of 10 when the file has no valid "lenght" attribute.
            capacity.setNumberLenght(updater.getNumberLenght() == null ? 10 : updater.getNumberLenght());
            log.info("Load success");
        }
    }

    public boolean isBdpnOff() {
        return isBdpnOff;
    }
}
