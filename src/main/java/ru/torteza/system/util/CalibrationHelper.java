/*
 * Asks the user to confirm touch-screen calibration through the panel.calibrate dialog, reports
 * the answer to the server, and then resumes the caller's flow by invoking nextListener. A missing
 * panel or an exception while building the dialog also ends by invoking nextListener, so the
 * caller's sequence continues in every case.
 */
package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.module.ModuleHelper;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.status.DeviceStatus;

public class CalibrationHelper {

    public static void checkCalibrate(final ApplicationContext context, int strategy, final ServerUser user, final Runnable nextListener) {
        final Logger log = Logger.getLogger("maintenance");
        try {
            // Built before the dialog so the fault event can name the user; a missing user is
            // written as the text null.
            final String usr = user == null ? "null" : "fio=" + user.getFio() + " login=" + user.getLogin();
            CustomPanel cp = ComponentFactory.getInstance().createDialogPanel("panel.calibrate");
            if (cp != null) {
                CustomPopupDialog dialog = new CustomPopupDialog(cp, 20, UserCase.Cancel);
                dialog.addListener(new CustomDialogListener() {

                    @Override
                    public void onClose(Object type) {
                        // Only a UserCase result is reported. Cancel sends a CalibrationFault
                        // event and touch-screen status 2, any other UserCase sends status 0, and
                        // a value of another type sends nothing.
                        if (type instanceof UserCase) {
                            UserCase uc = (UserCase) type;
                            if (uc.equals(UserCase.Cancel)) {
                                log.info("Калибровка не верная. Отправка сообщения на сервер");
                                context.getServerConnector().sendEvent(new Event(EventType.CalibrationFault, "User=" + usr));
                                context.getServerConnector().sendStatus(new DeviceStatus(DeviceClass.TouchScreen.getCode(), 2));
                            } else {
                                context.getServerConnector().sendStatus(new DeviceStatus(DeviceClass.TouchScreen.getCode(), 0));
                            }
                        }
                        // Runs after any reports, whatever the dialog returned.
                        ModuleHelper.invoke(nextListener);
                    }
                });
                UserAction.getInstance().update();
                context.showDialog(dialog);
            } else {
                // No panel could be created, so the check is skipped and the flow continues at
                // once.
                ModuleHelper.invoke(nextListener);
            }
        } catch (Exception ex) {
            log.error(ex);
            ModuleHelper.invoke(nextListener);
        }
    }
}
