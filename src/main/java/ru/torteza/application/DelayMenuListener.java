/*
 * Wraps another menu listener and, when the selected item's state in the reference data is marked
 * as delayed, shows a warning dialog before passing the selection on. The selection and init data
 * are kept in fields for the dialog callback. Ok forwards through toNextListener, and any other
 * choice returns to the main menu. If the states cannot be read, the error is logged and the
 * selection is forwarded as if there were no delay. The dialog text uses the locale stored by
 * onLangSelection.
 */
package ru.torteza.application;

import i18n.B;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

/**
 * Слушатель списка услуг, отправляющий информацию о задержке услуги, если
 * такой статус услуги есть
 */
public class DelayMenuListener implements MenuListener {
  private ApplicationContext context;
  private MenuListener listener;
  private MenuItem mi;
  private Logger log;
  private Map<String, Object> initData;
  private Locale locale;

  public DelayMenuListener(ApplicationContext context, MenuListener listener) {
    if(context == null) {
      throw new IllegalArgumentException("Нуждаюсь в контексте");
    }
    if(listener == null) {
      throw new IllegalArgumentException("Нуждаюсь в листенере");
    }
    this.context = context;
    this.listener = listener;
    log = Logger.getLogger("pay");
  }

  public void onUserAction(final MenuItem menuItem, Map<String, Object> initData) {
    mi = menuItem;
    this.initData = initData;
    // Stays null when reading the states fails, and a null state skips the dialog.
    MenuItemState mis = null;
    try {
      mis = StateUtil.getState(menuItem, ReferenceManager.getInstance().getMenuItemStates());
    } catch(ReferenceException ex) {
      log.error("Ошибка при получении справочников", ex);
    }
    // Проверка нет ли задержки у услуги
    if(mis != null && mis.isDelay()) {
      log.info("Show message about payment delay");
      // The dialog is built on the event dispatch thread, so onUserAction returns before the user
      // answers.
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          // The timeout is fixed at 10 here, unlike the configurable one in CashDispMenuListener.
          // DC.cases(12, locale) supplies the choices.
          DialogScreen dialog = ComponentFactory.getInstance().createDialog(
            DialogType.Warning,
            B.get("Dialog.payment.delay", locale),
            10,
            DC.cases(12, locale),
            UserCase.Ok
          );
          dialog.addListener(new DialogListener() {
            public void dialogClosed(UserCase userCase) {
              log.info("User make choise " + userCase);
              // Only Ok continues to the service. Every other result returns to the main menu.
              if(userCase == UserCase.Ok) {
                toNextListener();
              } else {
                context.toMainMenu();
              }
            }
          });
          context.showDialog(dialog);
        }
      });
    } else {
      toNextListener();
    }
  }

  /**
   * Passes on the stored selection. A newer selection made before the dialog closes replaces it.
   */
  void toNextListener() {
    listener.onUserAction(mi, initData);
  }

  /**
   * Keeps the wrapped listener's locale for the dialog text and returns it unchanged.
   */
  public Locale onLangSelection(String langCode) {
    locale = listener.onLangSelection(langCode);
    return locale;
  }

  public void onRedirect(int providerId) { listener.onRedirect(providerId); }

  public void onProvider(ProviderType providerType) { listener.onProvider(providerType); }

  public void onUserAction(String action) { listener.onUserAction(action); }

}
