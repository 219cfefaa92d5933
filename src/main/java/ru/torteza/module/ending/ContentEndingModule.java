/*
 * Ends a payment by showing a content dialog built from a completion panel chosen per service,
 * then restarts the flow when that dialog closes. _end looks up a panel name in the app defaults,
 * keyed by the service id, and falls back to the default "complete" panel. It fills the panel with
 * the environment, the session pack and the payment details, plays a sound and shows the dialog.
 * The close listener can point the next step at a target service or group before it calls the
 * environment's reinit module.
 */
package ru.torteza.module.ending;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.dialog.CustomContentDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;

public class ContentEndingModule extends BaseEndingModule
{
  /**
   * Fallback panel, created once for each module instance when the field is initialised.
   */
  private CompletePanel completePanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("complete");
  private Logger log;

  public ContentEndingModule(ApplicationContext context) {
    super(context);
    this.log = Logger.getLogger("pay");
  }

  @Override
  public void _end(final Environment environment) {
    // For service id 42 the key is Module.ending.content.42.
    String pName = AppDefaults.getInstance().getProperty("Module.ending.content." + environment.getMenuItem().getService().getId());
    CompletePanel panel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel(pName);
    // No panel from the factory for that name means the shared fallback panel is used.
    if (panel == null) {
      panel = completePanel;
    }
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("env", environment);
    data.put("pack", Session.getInstance().getPack());
    panel.init(new CompleteInit(null, environment.getMenuItem().getService(), environment.getMenuItem().getCommission(), null, data, environment.getLocale(), environment.getDateOfStartPayment(), PackUtility.getPaymentTool(Session.getInstance().getPack().getPaymentTool()), environment.getMenuItem(),
            environment.getAllowedNotes(), environment.getAllowedCoins()));
    final CustomContentDialog dialog = new CustomContentDialog(panel, 20);
    dialog.addListener(new CustomDialogListener() {
      @Override
      public void onClose(Object obj) {
        log.info("Dialog closed");
        if (obj instanceof Map) {
          Map data = (Map) obj;
          // sid takes precedence over gid when both are Integer values, and values of any other
          // type are ignored.
          if (data.get("sid") instanceof Integer)
            environment.setTargetServiceId((Integer) data.get("sid"));
          else if (data.get("gid") instanceof Integer)
            environment.setTargetGroupLabel((Integer) data.get("gid"));

        }
        // Runs on every close, whether or not a redirect was set.
        environment.getReinitModule().process(environment);
      }
    });
    MediaPlayer.getInstance().play("complete.mp3");
    context.showDialog(dialog);
  }
}
