/*
 * Background task that reports a coffee machine to the server. The constructor installs a new
 * default CoffeeMachine, which run reads back. run first sends status 0 and the device info, then
 * one box description per container, using names and units from CoffeeHelper and divider degrees
 * derived from the fullness XML. It then loops until the thread is interrupted, sleeping 30
 * minutes per pass. Each pass maps the machine mode to a status code that is sent only when it
 * changes, and sends every container's amount. If there is no default instance, only the device
 * info is sent.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;
import coffee.machine.model.VersionData;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public class CoffeeMachineStatisticSender implements Runnable {
    /**
     * 1000 × 60 × 30 = 1,800,000 ms, which is 30 minutes.
     */
    private static final long TIMEOUT = 1000 * 60 * 30;
    private ClientInterface clientInterface;
    /**
     * Holds the last status sent from the polling loop, so the first pass always sends. The status
     * 0 sent before the loop is not recorded, so it can be sent again on the first pass.
     */
    private Integer lastStatus;
    private Logger log = Logger.getLogger("app");


    public CoffeeMachineStatisticSender(ClientInterface clientInterface) {
        // Stops events on the shared "app" logger from reaching parent appenders. This holds for
        // every user of that logger name.
        this.log.setAdditivity(false);
        CoffeeMachine.setDefaultInstance(new CoffeeMachine());
        this.clientInterface = clientInterface;
    }

    @Override
    public void run() {
        CoffeeMachine cm = CoffeeMachine.getDefaultInstance();
        DeviceStatus ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 0);
        clientInterface.sendStatus(ds);

        //отправка информации об автомате
        DeviceInfo di = new DeviceInfo(DeviceType.SimpleCoffeeMachine);
        di.setPort("127.0.0.1:2080");
        if (cm != null) {
            try {
                VersionData vd = cm.getVersionData();
                if (vd != null) {
                    di.setSerial(vd.getSerialNumber());
                    di.setFirmware(vd.getFirmwareCoffeMachinne());
                    di.setInfo(vd.getSoftwareVersion());
                }
                // The device info is sent whether or not the version data could be read; the catch
                // branch sends it too.
                clientInterface.send(di);
            } catch (Exception ex) {
                clientInterface.send(di);
                log.error(ex, ex);
            }

            try {
                //читаем экран кофейного автомата - по нему понимем, как нужно профакторить ящики
                Map<Integer, Short> divs = new HashMap<Integer, Short>();
                try {
                    Form f = FormHelper.parseCustom(new File(PathUtils.getAppHome() +
                            "/resources/utility/coffee-fullness.xml"), Locale.getDefault());
                    if (f.getScreenSequence().getScreens().size() != 1)
                        throw new Exception("Wrong number of screens");
                    ScreenDescription sd = (ScreenDescription) f.getScreenSequence().getScreens().get(0);
                    if (!sd.getSequence().getFields().isEmpty() && sd.getSequence().getFields().get(0) instanceof SelectorField) {
                        SelectorField sf = (SelectorField) sd.getSequence().getFields().get(0);
                        if (sf.getItems() != null) {
                            for (SelectorItem si : sf.getItems()) {
                                try {
                                    divs.put(Integer.parseInt(si.getValue()) - 1, (short) Math.log10(Integer.parseInt(si.getImage())));
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    //nothing
                }

                Map<Integer, Double> fullness = cm.getFullnessContainers();
                for (Integer idx : fullness.keySet()) {
                    BoxInfo bi = new BoxInfo();
                    bi.setBoxNumber(idx.shortValue());
                    bi.setCurrency("");
                    bi.setNominal(new Short("0"));
                    bi.setDeviceClass(DeviceClass.CoffeeDispenser.getCode());
                    bi.setDeviceType(DeviceType.SimpleCoffeeMachine.getName());
                    bi.setDeviceNumber((short) 0);
                    // The title is null when no "box.<id>" property exists.
                    bi.setTitle(CoffeeHelper.getBoxName(idx));
                    String[] in = CoffeeHelper.getIngredientName(idx);
                    // Only the second part of the ingredient name, the unit, is used. When the
                    // lookup returns null, no unit is set.
                    if (in != null && in.length > 1) {
                        bi.setUnit(in[1]);
                    }
                    bi.setDividerDegree(divs.get(idx));
                    clientInterface.sendDispenserBoxInfo(bi);
                }
            } catch (Exception ex) {
                log.error(ex, ex);
            }

            while (!Thread.currentThread().isInterrupted()) {
                try {

                    // The status is read from the current default instance on every pass, while
                    // fullness is read from cm, which was captured at the start of run.
                    StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
                    // Modes 0, -1 and 1001 map to statuses 2, 3 and 4, and any other mode maps to
                    // 0. An exception during the pass gives status 1.
                    if (status.getMode() == 0) {
                        ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 2);
                    } else if (status.getMode() == -1) {
                        ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 3);
                    } else if (status.getMode() == 1001) {
                        ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 4);
                    } else {
                        ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 0);
                    }
                    // The status is sent only when it differs from the last one sent, so an
                    // unchanged state causes no traffic.
                    if (lastStatus == null || lastStatus != ds.getStatus()) {
                        lastStatus = ds.getStatus();
                        clientInterface.sendStatus(ds);
                    }
                    Map<Integer, Double> fn = cm.getFullnessContainers();
                    for (Integer numb : fn.keySet()) {
                        BoxAmount ba = new BoxAmount();
                        ba.setBoxNumber(numb.shortValue());
                        // The amount is truncated toward zero, so 57.9 is sent as 57.
                        ba.setAmount(fn.get(numb).intValue());
                        ba.setDeviceClass(DeviceClass.CoffeeDispenser.getCode());
                        ba.setDeviceNumber((short) 0);
                        clientInterface.sendDispenserBoxAmount(ba);
                    }
                } catch (Exception ex) {
                    log.error(ex, ex);
                    // A failure anywhere in the pass reports status 1, also only on change, and
                    // the loop keeps running.
                    ds = new DeviceStatus(DeviceClass.CoffeeDispenser.getCode(), 1);
                    if (lastStatus == null || lastStatus != ds.getStatus()) {
                        lastStatus = ds.getStatus();
                        clientInterface.sendStatus(ds);
                    }
                }
                ThreadUtil.sleep(TIMEOUT);
            }
        } else {
            clientInterface.send(di);
            log.error("No instance of CoffeeMachine");
        }
    }
}
