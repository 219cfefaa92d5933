/*
 * Wraps another menu listener. Before a chosen service is passed on, it checks the terminal's
 * warning mask. If the bit with value 8 is set, it first shows a warning dialog on the Swing event
 * thread. The chosen item and init data are kept in fields so the dialog callback can forward them
 * later through toNextListener. Choosing Ok forwards the selection, and any other answer goes back
 * to the main menu. The dialog text uses the locale stored by onLangSelection, and that field
 * stays null until onLangSelection has run. Every other callback is forwarded unchanged.
 */
package ru.torteza.application;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;

/**
 * Слушатель для списка услуг с возможностью выдачи сдачи
 * Перед запуском услуги проверяется маска предупреждений терминала, если
 * выдача сдачи невозможна, то сначала выводится диалог с предупреждением.
 * При нажатии на кнопку OK услуга продолжается, иначе происходит переход
 * в главное меню
 */
public class CashDispMenuListener implements MenuListener {
  /**
   * Key in AppDefaults for the dialog timeout. 30 is used when the key is absent.
   */
  private final static String WARNING_TIMEOUT_KEY = "cashdisp.warning.timeout";
  private ApplicationContext context;
  private MenuListener listener;
  private Logger log;
  /**
   * mi and initData carry the last selection from onUserAction to the dialog callback. A second
   * selection made before the dialog closes overwrites them.
   */
  private MenuItem mi;
  private Map<String, Object> initData;
  private Locale locale;

  public CashDispMenuListener(ApplicationContext context, MenuListener listener) {
    if (context == null) {
      throw new IllegalArgumentException("Нуждаюсь в context");
    }
    if (listener == null) {
      throw new IllegalArgumentException("Нуждаюсь в listener");
    }
    this.context = context;
    this.listener = listener;
    log = Logger.getLogger("pay");
  }

  /**
   * Empty because the locale is taken in onLangSelection instead.
   */
  public void init(Locale locale) {}

  public void onUserAction(final MenuItem menuItem, Map<String, Object> initData) {
    mi = menuItem;
    this.initData = initData;
    // Запрос состояния терминала и проверка маски предупреждений
    log.debug("----------------------------------------------------------");
    log.debug("Select service: " + menuItem.getService());
    TerminalState terminalStatus = StateFacade.getState();
    log.debug("Terminal state: " + terminalStatus);
    // Бит 8 - выдача сдачи невозможна
    if((terminalStatus.getWarningMask() & 8) > 0) {
      log.info("Невозможно выдать сдачу ничными. Задаю вопрос пользователю");
      // The dialog is built and shown later on the event dispatch thread, so onUserAction returns
      // at once. Forwarding happens only from the dialog callback.
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          // MessageFormat puts the service name into the localized pattern. DC.cases(2, locale)
          // supplies the dialog's choices, and UserCase.Ok is passed as the last argument.
          DialogScreen dialog = ComponentFactory.getInstance().createDialog(
            DialogType.Warning,
            MessageFormat.format(B.get("Dialog.payment.cashdisp.warning", locale), menuItem.getService().getName()),
            AppDefaults.getInstance().getIntegerValue(WARNING_TIMEOUT_KEY, 30),
            DC.cases(2, locale),
            UserCase.Ok
          );
          dialog.addListener(new DialogListener() {
            public void dialogClosed(UserCase userCase) {
              // Only Ok continues to the service. Any other result sends the user back to the main
              // menu.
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
   * Forwards the stored selection, which is the latest one recorded, not the arguments of a
   * particular call.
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
