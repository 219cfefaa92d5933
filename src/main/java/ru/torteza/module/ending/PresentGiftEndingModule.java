/*
 * Ends a payment with a gift sound, followed by a banner dialog when an image banner is
 * configured; otherwise it goes straight back to the main menu. _end looks up the CLOSE-PRESENT
 * advertisement for the current skin and the pack's service. It loads the banner image only when
 * the content type is Image, then queues either a BannerDialogRunner or a main-menu task on the
 * AWT event thread. Both paths log the localized finish message after returning to the main menu.
 */
package ru.torteza.module.ending;

import i18n.B;

import java.awt.EventQueue;
import java.awt.Image;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.gui.adv.AdvDescription;
import ru.torteza.gui.adv.AdvExtractor;
import ru.torteza.gui.adv.ContentType;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvDialog;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.input.Environment;

public class PresentGiftEndingModule extends BaseEndingModule
{
  private Logger log;
  private Environment environment;

  public PresentGiftEndingModule(ApplicationContext context) {
    super(context);
    log = Logger.getLogger("pay");
  }

  @Override
  public void _end(final Environment environment) {
    this.environment = environment;
    Pack pack = Session.getInstance().getPack();
    String skinCode = ComponentFactory.getInstance().getSkinCode();
    // A pack without a service passes a null service id to the lookup.
    AdvDescription desc = AdvExtractor.getInstance().extract(skinCode, "CLOSE-PRESENT",
            pack.getService() == null ? null :
                    Integer.valueOf(pack.getService().getId()));
    Image image = null;
    MediaPlayer.getInstance().play("gift.mp3");

    // No description, or content that is not an image, leaves image null, which selects the
    // main-menu path.
    if (desc != null && desc.getContentType() == ContentType.Image) {
      image =
              ComponentFactory.getInstance().getImageStore().getBannerBySize(desc.getBanner().getUrl(),
                      null, null);
    }

    if (image != null) {
      EventQueue.invokeLater(new BannerDialogRunner(image));
    } else {
      EventQueue.invokeLater(new Runnable()
      {
        @Override
        public void run() {
          log.info("Goto main menu");
          context.toMainMenu();
          Logger.getLogger("pay").info(B.get("Module.finish", environment.getLocale()));
        }
      });
    }
  }

  private class BannerDialogRunner implements Runnable
  {
    private Image image;


    public BannerDialogRunner(Image image) {
      this.image = image;
    }

    @Override
    public void run() {
      log.info("Show a grateful-present-banner dialog");
      AdvDialog advDialog = new AdvDialog();
      advDialog.init();
      advDialog.setComplete(false);
      advDialog.getDialogPanel().showBanner(image);
      advDialog.addListener(new DialogListener()
      {
        @Override
        public void dialogClosed(UserCase userCase) {
          log.info("Dialog closed");
          log.info("Goto main menu");
          // Any way of closing the banner leads to the main menu; unlike the other ending modules,
          // the reinit module is not called here.
          context.toMainMenu();
          Logger.getLogger("pay").info(B.get("Module.finish", environment.getLocale()));
        }
      });
      context.showDialog(advDialog);
    }
  }
}
