/*
 * Runs the payment-template flow as a chain of scenario-described screens and dialogs. start()
 * asks whether to use a saved template, collects login and password, sends a "login" request and
 * shows the returned templates. save() asks whether to keep a finished payment as a template, then
 * collects a login and a template name. Each screen is built from the locale's "templates"
 * scenario and initialised from the module's shared data map; the screen listeners merge their
 * input into that map, and it is cleared when a question is declined or a screen fails to open.
 * Outcomes of start() go to its listener and outcomes of save() to finalListener. Each opened
 * screen records a restore point that restore() replays, and init() must come first because it
 * supplies the context, environment and shared map.
 */
package ru.torteza.module.input.template;

import i18n.B;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.reference.menu.MenuItem;

/**
 * Implements Restorable so the host can call restore() after leaving the module, which reopens
 * whichever screen lastScreen names.
 */
public class TemplateModule implements Restorable {

    /**
     * Screen ids that getScreenDescription looks up in the scenario; each one has a matching
     * RestorePoint and a private method that opens it.
     */
    private static final String SCREEN_CHOOSE_TEMPLATE_ID = "choose-template";
    private static final String SCREEN_LOGIN_ID = "login";
    private static final String SCREEN_PASSWORD_ID = "password";
    private static final String SCREEN_LOGIN_PASSWORD_ID = "login-password";
    private static final String SCREEN_TEMPLATES = "templates";
    private static final String SCREEN_LOGIN_SAVE_COMPLEX = "login-save-complex";
    private static final String SCREEN_LOGIN_SAVE = "login-save";
    private static final String SCREEN_NAME_SAVE = "name-save";

    /**
     * Keys used in the shared data map and in screen results; the login key is also what save()
     * fills from the payment's data and what the saving flow returns to finalListener.
     */
    private static final String LOGIN_FIELD = "keeper.login";
    private static final String PWD_FIELD = "keeper.password";
    private static final String TEMPLATE_NAME_FIELD = "keeper.template.name";
    /**
     * Key of the chosen option in the choose-template screen's result. It has the same text as the
     * screen id above but is read from result data, not used to find a screen.
     */
    private static final String CHOOSE_TEMPLATE = "choose-template";

    /**
     * Used to show screens and dialogs, to reach the task executor and to return to the main menu.
     */
    private ApplicationContext context;
    /**
     * Supplies the locale for texts and scenarios, and the menu item whose service id is sent with
     * the online requests.
     */
    private Environment env;
    /**
     * Receives the outcome of the flow begun by start(); the saving flow reports to finalListener
     * instead.
     */
    private TemplateModuleListener listener;
    
    /**
     * One constant per screen id; restore() switches over these to reopen the last screen.
     */
    private enum RestorePoint {
        CHOOSE_TEMPLATE,
        LOGIN,
        PASSWORD,
        LOGIN_PASSWORD,
        TEMPLATES,
        LOGIN_SAVE_COMPLEX,
        LOGIN_SAVE,
        NAME_SAVE
    }
    
    /**
     * Source of the scenario named "templates"; getScreenDescription asks it for the scenario of
     * the current locale.
     */
    private UtilityHelper utilityHelper = new UtilityHelper("templates");
    /**
     * Created in init() and passed into every screen's init and into the login and pin-recover
     * requests.
     */
    private Map<String, Object> data; //общие сохраняемые данные
    /**
     * All module events go to the logger named "pay".
     */
    private Logger log = Logger.getLogger("pay");

    //Listeners
    private ChooseTemplateScreenListener chooseTemplateScreenListener;
    private LoginAndPasswordScreenListener loginAndPasswordScreenListener;
    private PasswordScreenListener passwordScreenListener;
    private TemplatesScreenListener templatesScreenListener;
    private NameSaveScreenListener nameSaveScreenListener;
    /**
     * Set only from a successful login response. restore() needs it to reopen the templates screen
     * and goes to the main menu when it is null.
     */
    private NestedData nestedData; //сохраняем вложеные данные на случай вернуться назад с экрана выбора шаблона
    /**
     * Updated after a screen opens without error, and reset to null on paths that hand control to
     * the host, so that restore() then takes its fallback branch.
     */
    private RestorePoint lastScreen; //последний открытый экран модуля
    /**
     * Set by each save() call. The save dialogs and the login-save, login-save-complex and
     * name-save screens report their outcomes here.
     */
    private TemplateModuleListener finalListener;
    /**
     * Read from Module.input.template.choose.dialog (default true). When true, start() asks with a
     * dialog instead of the choose-template screen, and Back from the login screens goes to the
     * host instead of to that screen.
     */
    private boolean templateChooseDialog;
    private boolean active;
    /**
     * True after start() until the user agrees to use templates. While it is true and the login
     * did not come from the payment's data, save() asks before saving.
     */
    private boolean isAddTemplateAfterNewPay;
    /**
     * Set by firstKeySkipLoginScreen when the payment's data carried a login, either directly or
     * under a configured key. Only start() resets it.
     */
    private boolean isLoginFieldInContext;
    /**
     * Set when save() takes the template name from "#title". Every action on the name-save screen
     * clears it.
     */
    private boolean skipNameSaveScreen;

    /**
     * Resets the per-run state. The screen listeners and flags are set up later, in start().
     */
    public void init(ApplicationContext context, Environment env) {
        this.context = context;
        this.env = env;
        this.data = new HashMap<String, Object>();
        this.nestedData = null;
        this.lastScreen = null;
    }

    /**
     * Creates one reusable listener for the choose-template, login-and-password, password,
     * templates and name-save screens. The login, login-save and login-save-complex screens get a
     * new listener each time they open. Resets the flags to their defaults and then asks the first
     * question.
     */
    public void start(TemplateModuleListener listener) {
        this.listener = listener;
        this.chooseTemplateScreenListener = new ChooseTemplateScreenListener(context);
        this.chooseTemplateScreenListener.setEnvironment(env);
        this.loginAndPasswordScreenListener = new LoginAndPasswordScreenListener(context);
        this.loginAndPasswordScreenListener.setEnvironment(env);
        this.passwordScreenListener = new PasswordScreenListener(context);
        this.passwordScreenListener.setEnvironment(env);
        this.templatesScreenListener = new TemplatesScreenListener(context);
        this.templatesScreenListener.setEnvironment(env);
        this.nameSaveScreenListener = new NameSaveScreenListener(context);
        this.nameSaveScreenListener.setEnvironment(env);
        // The dialog-or-screen choice is read once per start() and also decides Back handling and
        // what restore() does.
        this.templateChooseDialog = AppDefaults.getInstance().getBooleanProperty("Module.input.template.choose.dialog", true);
        this.active = true;
        this.isAddTemplateAfterNewPay = true;
        this.isLoginFieldInContext = false;
        this.skipNameSaveScreen = false;
        
        chooseTemplate();
    }
    
    /**
     * Returns the element to store under LOGIN_FIELD. If the context has no login of its own, the
     * semicolon-separated keys are tried in order, and the first present value, which must be an
     * InputElement because it is cast, is copied with its id changed to LOGIN_FIELD. For example,
     * with keys "a;b" and only "b" present, a copy of b's element is returned. Otherwise the
     * context's own login is returned, which may be null. Any non-null result marks the login as
     * coming from the context.
     */
    private Object firstKeySkipLoginScreen(Map<String, Object> contextData, String keys) {
        if (null != keys && !contextData.keySet().isEmpty() && !contextData.containsKey(LOGIN_FIELD)) {
            String[] keySet = keys.split(";");
            for (String key : keySet) {
                if (null != contextData.get(key)) {
                    InputElement ie = (InputElement)contextData.get(key);
                    this.isLoginFieldInContext = true;
                    return new InputElement(LOGIN_FIELD, ie.getKeyTitle(), ie.getKeyTitleId(),
                        ie.getOriginalValue(), ie.getValue(), ie.getValueTitle(), ie.getFlags());
                }
            }
        }
        // Also reached when no key matched or the context was empty, so the result may be null,
        // and in that case the flag keeps its earlier value.
        if (null != contextData.get(LOGIN_FIELD)) this.isLoginFieldInContext = true;
        return contextData.get(LOGIN_FIELD);
    }

    /**
     * Entry point of the saving flow, where contextData is the finished payment's data. A login is
     * computed only if none is stored yet, so a login entered during the start() flow takes
     * precedence over the payment's data.
     */
    public void save(Map<String,Object> contextData, final TemplateModuleListener listener) {
        this.finalListener = listener;

        if (data.get(LOGIN_FIELD) == null) {
            data.put(LOGIN_FIELD, firstKeySkipLoginScreen(contextData,
              AppDefaults.getInstance().getStringValue("Module.input.template.skip.enter.login.keys")));
        }
        // A "#title" in the payment's data becomes the template name when the data carries no name
        // of its own, and marks the name screen as skippable.
        if (contextData.get(TEMPLATE_NAME_FIELD) == null && contextData.get("#title") != null) {
            skipNameSaveScreen = true;
            data.put(TEMPLATE_NAME_FIELD, contextData.get("#title"));
        }

        // With Module.input.template.save.complex on, login and name are collected on one screen.
        // If the login is known and a name is known or skippable, the result is reported at once.
        if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.save.complex",false)) {
            if (data.get(LOGIN_FIELD) != null && (data.get(TEMPLATE_NAME_FIELD) != null || skipNameSaveScreen)) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(LOGIN_FIELD, data.get(LOGIN_FIELD));
                // The result holds only the login; the template name and the other collected
                // values stay in the module's map.
                listener.onResult(map);
            } else {
                // Asks whether to save. Ok opens the combined login-save screen; any other choice
                // drops the data and reports an empty result.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Question,
                        B.get("Module.input.template.need.save", env.getLocale()),
                        20,
                        DC.cases(24, env.getLocale(), new Object[]{}),
                        UserCase.Cancel
                    );
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        if (userCase == UserCase.Ok) {
                            inputLoginSaveComplex();
                        } else {
                            //данные не сохраняем
                            TemplateModule.this.data.clear();
                            TemplateModule.this.finalListener.onResult(Collections.<String, Object>emptyMap());
                        }
                    }
                });

                context.showDialog(dialog);
            }
        } else {
            // Because of operator precedence this reads as: no login, or (login not from the
            // payment's data and templates not chosen at start). For example, a login copied from
            // a configured key sets isLoginFieldInContext, so the question is skipped and the flow
            // goes straight to the name step.
            if (data.get(LOGIN_FIELD) == null || !isLoginFieldInContext && isAddTemplateAfterNewPay) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Question,
                        B.get("Module.input.template.need.save", env.getLocale()),
                        20,
                        DC.cases(24, env.getLocale(), new Object[]{}),
                        UserCase.Cancel
                    );
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        if (userCase == UserCase.Ok) {
                            inputLoginSave(); //переходим на экран ввода логина для сохранения
                        } else {
                            //данные не сохраняем
                            TemplateModule.this.data.clear();
                            TemplateModule.this.finalListener.onResult(Collections.<String, Object>emptyMap());
                        }
                    }
                });

                context.showDialog(dialog);
            } else {
                // Only a name taken from "#title" skips the name screen. A name that is already in
                // the data while the flag is false still opens the screen.
                if (data.get(TEMPLATE_NAME_FIELD) != null && skipNameSaveScreen) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put(LOGIN_FIELD, data.get(LOGIN_FIELD));
                    listener.onResult(map);
                } else {
                    inputTemplateNameSave();
                }
            }
        }
    }

    /**
     * First step of start(). It shows a yes/no dialog or the choose-template screen, depending on
     * templateChooseDialog.
     */
    private void chooseTemplate() {
        if (templateChooseDialog) {
            log.info("Show choose template dialog");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Question,
                        B.get("Module.input.template.choose", env.getLocale()),
                        20,
                        DC.cases(24, env.getLocale(), new Object[]{}),
                        UserCase.Cancel
                    );
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        // Ok means templates are used. This makes a later save() skip its question
                        // when a login is known.
                        isAddTemplateAfterNewPay = !(userCase == UserCase.Ok);

                        if (userCase == UserCase.Ok) {
                            // Module.input.template.login.complex selects one combined
                            // login-and-password screen instead of a login screen followed by a
                            // password screen.
                            if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                                inputLoginAndPassword();
                            } else {
                                inputLogin();
                            }
                        } else {
                            //данные не сохраняем
                            TemplateModule.this.data.clear();
                            TemplateModule.this.listener.onResult(Collections.<String, Object>emptyMap());
                        }
                    }
                });

            context.showDialog(dialog);

        } else {
            log.info("Show choose template screen");
            chooseTemplateScreen();
        }
    }

    /**
     * Public way to open the choose-template screen directly, whatever templateChooseDialog says.
     */
    public void showChooseTemplateScreen() {
        chooseTemplateScreen();
    }

    /**
     * All screen-opening methods follow this pattern: build the description, show it with Back
     * enabled, then record the restore point, so lastScreen changes only after a successful open.
     * Any failure is logged, reported once, clears the data and ends with an empty result.
     */
    private void chooseTemplateScreen() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_CHOOSE_TEMPLATE_ID);
            showScreen(sd, chooseTemplateScreenListener, true);
            lastScreen = RestorePoint.CHOOSE_TEMPLATE;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            
            data.clear();
            listener.onResult(Collections.<String, Object>emptyMap());
        }
    }

    private void inputLoginAndPassword() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_LOGIN_PASSWORD_ID);
            showScreen(sd, loginAndPasswordScreenListener, true);
            lastScreen = RestorePoint.LOGIN_PASSWORD;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            
            data.clear();
            listener.onResult(Collections.<String, Object>emptyMap());
        }
    }

    private void inputLogin() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_LOGIN_ID);
            // A new LoginScreenListener for each opening. The local name hides the listener field,
            // which is why the catch block writes this.listener.
            ComplexScreenListener listener = new LoginScreenListener(context);
            listener.setEnvironment(env);
            showScreen(sd, listener, true);
            lastScreen = RestorePoint.LOGIN;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            
            data.clear();
            this.listener.onResult(Collections.<String, Object>emptyMap());
        }
    }

    private void inputPassword() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_PASSWORD_ID);
            showScreen(sd, passwordScreenListener, true);
            lastScreen = RestorePoint.PASSWORD;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            
            data.clear();
            listener.onResult(Collections.<String, Object>emptyMap());
        }
    }

    /**
     * Stores the login response's nested data under its own id so that the templates screen
     * receives it through the shared map. Skip-input is turned off until a template is picked.
     */
    private void selectTemplate(NestedData nd) {
        try {
            Session.getInstance().getPaymentTemplateState().setSkipInput(false);
            data.put(nd.getId(), nd.getData());

            ScreenDescription sd = getScreenDescription(SCREEN_TEMPLATES);
            // This is the only screen that asks the store for a decorated variant.
            showScreen(sd, templatesScreenListener, true, true);
            lastScreen = RestorePoint.TEMPLATES;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            
            data.clear();
            listener.onResult(Collections.<String, Object>emptyMap());
        }
    }

    private void inputLoginSaveComplex() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_LOGIN_SAVE_COMPLEX);
            // A new listener on each opening, like the login and login-save screens.
            ComplexScreenListener saveComplexListener = new LoginSaveComplexScreenListener(context);
            saveComplexListener.setEnvironment(env);
            showScreen(sd, saveComplexListener, true);
            lastScreen = RestorePoint.LOGIN_SAVE_COMPLEX;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            
            data.clear();
            listener.onResult(Collections.<String, Object>emptyMap());
        }
    }
    
    private void inputLoginSave() {
        try {
            ScreenDescription sd = getScreenDescription(SCREEN_LOGIN_SAVE);
            ComplexScreenListener listener = new LoginSaveScreenListener(context);
            listener.setEnvironment(env);
            showScreen(sd, listener, true);
            lastScreen = RestorePoint.LOGIN_SAVE;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            
            data.clear();
            this.listener.onResult(Collections.<String, Object>emptyMap());
        }
    }

    /**
     * When Module.input.template.namescreen.skip is on, no screen is shown. The name listener is
     * called with action "Next", the module's own map as its input and a null cancel callback, so
     * when that action counts as next, the map itself, with the login in it, goes to
     * finalListener. The restore point is recorded either way.
     */
    private void inputTemplateNameSave() {
        try {
            if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.namescreen.skip",false)) {
                nameSaveScreenListener._onAction("Next", data, null);
            } else {
                ScreenDescription sd = getScreenDescription(SCREEN_NAME_SAVE);
                showScreen(sd, nameSaveScreenListener, true);
            }
            lastScreen = RestorePoint.NAME_SAVE;
        } catch (Exception ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
            
            data.clear();
            listener.onResult(Collections.<String, Object>emptyMap());
        }
    }

    /**
     * Variant without decor, used by every screen except the templates list.
     */
    private void showScreen(ScreenDescription sd, ScreenListener listener, boolean canBack) throws InitException {
        showScreen(sd, listener, canBack, false);
    }

    /**
     * Gets a screen of the description's type from CommonScreenStore and throws InitException when
     * there is none, so the caller's catch ends the flow. The screen receives the listener, the
     * description after ScreenHelper.processBack, and an init built from env and the current
     * shared map. Only after that is the screen wrapped and shown.
     */
    private void showScreen(ScreenDescription sd, ScreenListener listener, boolean canBack, boolean withDecor) throws InitException {
        log.info(">>>>>>" + sd.getType() + "," + sd.getTitle());
        CommonScreen cs = withDecor ? CommonScreenStore.getScreen(sd.getType(), sd.getDecor()) : CommonScreenStore.getScreen(sd.getType());
        
        if (cs != null) {
            cs.setListener(listener);
            cs.init(ScreenHelper.processBack(sd, true, canBack), InitModuleHelper.buildScreenInit(env, data));
        } else{
            throw new InitException("Can't get screen type: " + sd.getType());
        }
        
        context.showScreen(new ContentScreenAdapterKbr(cs));        

    }

    /**
     * Finds the id in the current locale's scenario and replaces the description's buttons with
     * ones built from that screen's action map. Any failure here goes to the caller's catch.
     */
    private ScreenDescription getScreenDescription(String id) throws Exception {
        Scenario s = utilityHelper.getScenario(env.getLocale());

        AdvancedScreenDescription asd = s.getScreenById(id);
        ScreenDescription sd = asd.getDescription();
        processButtons(sd, asd.getActionMap());

        return sd;
    }

    /**
     * Creates one button per action type, titled by the action. A later action with the same type
     * replaces an earlier one. The description is changed in place and also returned.
     */
    private ScreenDescription processButtons(ScreenDescription sd, ActionMap map) {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();

        for (Action a : map.getActions()) {
            buttons.put(a.getType(), new ButtonInit(a.getTitle()));
        }

        sd.setButtons(buttons);
        return sd;
    }

    public void clearData(Map<String, Object> dataContext) {
    }

    /**
     * Opens the menu item for serviceId only when there is no current cash keeper or its sum is
     * empty. Otherwise the request is only logged and the user sees nothing. The item is found by
     * walking the menu with MenuByServiceIdVisitor, which is given Module.input.redirect.childs
     * (default true). A lookup error is logged and treated as not found, which reports the problem
     * and shows an error dialog. customData, when present, is passed to the opened service.
     */
    public void redirect(int serviceId, Map<String, Object> customData) {
        Keeper current = CashManager.getDefaultInstance().current();

        log.info("canRedirect: Request for permission to redirect from PaymentModule");

        if (current == null || current.getSum().isEmpty()) {
            log.info("canRedirect: Keeper is empty.");

            MenuItem mi = null;
            try {
                MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(serviceId, AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs",true));
                MenuUtils.processMenu(mbsiv);
                mi = mbsiv.getMenuItem();
            } catch (Exception e) {
                log.error(e,e);
            }

            if (mi != null) {
                log.info("Found service: " + mi.getService().getName());

                if (customData != null) {
                    AppEnvironment.getInstance().open(mi, customData);
                } else {
                    AppEnvironment.getInstance().open(mi);
                }

            } else {
                ProblemNotifier.notifyProblem("Redirect to service " + serviceId + " not found");
                log.info("Service not found, show dialog");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        B.get("Module.input.redirect.notfound", env.getLocale()),
                        10,
                        DC.cases(8, env.getLocale(), new Object[]{}),
                        UserCase.Ok
                    );

                context.showDialog(dialog);
            }

        } else {
            log.info("canRedirect: Current keeper is not empty. Skip redirect");
        }
    }

    /**
     * Redirect without custom data. This is what every screen's onRedirect calls.
     */
    public void redirect(int serviceId) {
        redirect(serviceId, null);
    }

    /**
     * Reopens the screen named by lastScreen. Every RestorePoint case returns, so the code after
     * the switch runs only when lastScreen is null. TEMPLATES reopens only when nested data from a
     * login response was kept. With no restore point, dialog mode hands back to the start()
     * listener; screen mode goes to the main menu.
     */
    @Override
    public void restore() {
        this.active = true;
        if (lastScreen != null) {
            switch (lastScreen) {
                case CHOOSE_TEMPLATE: chooseTemplateScreen(); return;
                case LOGIN: inputLogin(); return;
                case PASSWORD: inputPassword(); return;
                case LOGIN_PASSWORD: inputLoginAndPassword(); return;
                case TEMPLATES:
                    if (nestedData != null) selectTemplate(nestedData);
                    else context.toMainMenu();
                    return;
                case LOGIN_SAVE_COMPLEX: inputLoginSaveComplex(); return;
                case LOGIN_SAVE: inputLoginSave(); return;
                case NAME_SAVE: inputTemplateNameSave(); return;
            }
        }

        if (templateChooseDialog) {
            this.active = true;
            this.listener.onRestore();
        } else {
            context.toMainMenu();
        }
    }

    /**
     * Handles the choose-template screen. The chosen option is read as an InputElement under
     * CHOOSE_TEMPLATE.
     */
    private class ChooseTemplateScreenListener extends ComplexScreenListener {

        public ChooseTemplateScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                if (data != null){
                    Object obj = data.get(CHOOSE_TEMPLATE);
                    if (obj instanceof InputElement) {
                        InputElement ie = (InputElement) obj;
                        // "0" starts the login path in the same way as Ok in the dialog. "1" ends
                        // with an empty result. "2" hands over to onCalculate. Any other value, or
                        // a missing element, does nothing.
                        if ("0".equals(ie.getValue())) {
                            isAddTemplateAfterNewPay = false;
                            if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                                inputLoginAndPassword();
                            } else {
                                inputLogin();
                            }
                        } else if ("1".equals(ie.getValue())) {
                            TemplateModule.this.data.clear();
                            TemplateModule.this.listener.onResult(Collections.<String, Object>emptyMap());
                        } else if ("2".equals(ie.getValue())) {
                            TemplateModule.this.listener.onCalculate();
                        }
                    }
                }
            } else if (ActionType.isPrev(action)) {
                TemplateModule.this.listener.onRestore();
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isExit(action)) {
                TemplateModule.this.listener.onMainMenu();
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isEdit(action)) {
                // Edit runs the cancel callback before onOffer, which is the opposite order from
                // Prev and Exit.
                cancelListener.run();
                TemplateModule.this.listener.onOffer();
            } else {
                // Unrecognised actions drop the data and end the start() flow with an empty
                // result.
                TemplateModule.this.data.clear();
                TemplateModule.this.listener.onResult(Collections.<String, Object>emptyMap());
            }
        }

        /**
         * Service redirects from this screen go through the keeper check in redirect().
         */
        public void onRedirect(int serviceId) {
            redirect(serviceId);
        }

    }

    /**
     * Collects credentials and sends the "login" request. PasswordScreenListener inherits this
     * behaviour, so Next on the separate password screen also ends here.
     */
    private class LoginAndPasswordScreenListener extends ComplexScreenListener {

        public LoginAndPasswordScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                // The screen data is merged before the request so that the request carries every
                // value collected so far, including the login from an earlier separate screen.
                TemplateModule.this.data.putAll(data);

                // The logged copy leaves out the password key; the request itself uses the full
                // map.
                Map<String, Object> requestLogData = new HashMap<String, Object>(TemplateModule.this.data);
                requestLogData.remove(PWD_FIELD);
                log.info("Start request: " + requestLogData);
                // The request runs on the context's task executor with the menu item's service id
                // narrowed to short, and its outcome arrives in the listener below.
                context.getTaskExecutor().execute(new OnlineRequest(context, (short) env.getMenuItem().getService().getId(), "login", StoreHelper.convertD(TemplateModule.this.data), env.getLocale(), new RequestResultListener() {

                    @Override
                    public void onResult(int serverError, int serviceError, Data result) {
                        log.info("Request result: " + serverError + " " + serviceError + " " + result);

                        // Success requires both codes to be zero and nested data to be present.
                        // The nested data is kept for restore() before the templates screen opens.
                        if (serverError == 0 && serviceError == 0 && result != null && result.getNestedData() != null) {
                            nestedData = result.getNestedData();
                            selectTemplate(result.getNestedData());
                        } else {
				                        // Copied into a final local so that the anonymous dialog
				                        // listener below can capture it.
				                        final int finalServerError = serverError;
                            // The dialog starts with the no-templates message. A code of 1 on
                            // either side switches to the login-error message with Cancel as the
                            // default, and a server code of 1 then replaces that with the general
                            // error message and its own buttons. For example, server 0 and service
                            // 1 gives the login-error text with default Cancel, while server 1 and
                            // service 0 gives the general error text, still with Cancel.
                            String message = B.get("Module.input.template.no-templates", env.getLocale());
                            DisplayedUserCase[] cases = DC.cases(24, env.getLocale(), new Object[]{});
                            UserCase defaultUC = UserCase.Ok;

                            if (serverError == 1 || serviceError == 1) {
                                message = B.get("Module.input.template.login.error", env.getLocale());
                                cases = DC.cases(23, env.getLocale(), new Object[]{});
                                defaultUC = UserCase.Cancel;

                                if (serverError == 1) {
                                    cases = DC.cases(36, env.getLocale(), new Object[]{});
                                    message = B.get("Module.input.template.error", env.getLocale());
                                }
                            }

                            DialogScreen ds = ComponentFactory.getInstance().createDialog(
                                    DialogType.Error,
                                    message,
                                    10,
                                    cases,
				  defaultUC
                            );

                            ds.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    // Ok gives up on templates with an empty result. The other
                                    // choice runs the cancel callback; after a server code of 1 it
                                    // first drops the restore point and requests the main menu.
                                    if (userCase == UserCase.Ok) {
                                        TemplateModule.this.data.clear();
                                        TemplateModule.this.listener.onResult(Collections.<String, Object>emptyMap());
                                    } else {
				  if (finalServerError == 1) {
				    lastScreen = null;
				    TemplateModule.this.listener.onMainMenu();
				  }
				  ModuleHelper.invoke(cancelListener);
                                    }
                                }
                            });

                            context.showDialog(ds);
                        }
                    }

                    @Override
                    public void onException(Exception ex) {
                        log.error(ex, ex);
                        ProblemNotifier.notifyProblemOnce("Templates " + ex.getMessage());
                        
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                B.get("Module.input.template.error", env.getLocale()),
                                10,
                                DC.cases(36, env.getLocale(), new Object[]{}),
				UserCase.Cancel
                                );

                        ds.addListener(new DialogListener() {

                            @Override
                            public void dialogClosed(UserCase userCase) {
                                if (userCase == UserCase.Ok) {
                                    TemplateModule.this.data.clear();
                                    TemplateModule.this.listener.onResult(Collections.<String, Object>emptyMap());
                                } else {
				  lastScreen = null;
				  TemplateModule.this.listener.onMainMenu();
				  ModuleHelper.invoke(cancelListener);
                                }
                            }
                        });

                        context.showDialog(ds);
                    }
                }));
            } else if (ActionType.isPrev(action)) {
                // In dialog mode there is no earlier screen, so the restore point is cleared and
                // the host is asked to restore. Otherwise the choose-template screen reopens.
                if (templateChooseDialog) {
		  lastScreen = null;
		  TemplateModule.this.listener.onRestore();
                } else {
		  chooseTemplateScreen();
                }
                ModuleHelper.invoke(cancelListener);
            } else {
                // Any other action clears the data and reports onCancel instead of an empty
                // result.
                TemplateModule.this.data.clear();
                TemplateModule.this.listener.onCancel();
                ModuleHelper.invoke(cancelListener);
            }
        }

        public void onRedirect(int serviceId) {
            redirect(serviceId);
        }
    }

    //Наследуемся от LoginAndPasswordScreenListener для переопределения _onAction
    private class PasswordScreenListener extends LoginAndPasswordScreenListener {

        public PasswordScreenListener(ApplicationContext context) {
            super(context);
        }

        /**
         * Back returns to the login screen without running the cancel callback. PinRestore merges
         * the screen data and sends a "pin-recover" request. Every other action, Next included,
         * goes to the parent's login request.
         */
        @Override
        public void _onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            if (ActionType.isPrev(action)) {
                inputLogin();
            } else if (ActionType.isPinRestore(action)) {
                TemplateModule.this.data.putAll(data);

                // Shared by both outcomes of the pin request, so the cancel callback runs only
                // when the user closes the message dialog.
                final DialogListener dialogListener = new DialogListener() {

                    @Override
                    public void dialogClosed(UserCase userCase) {
                        ModuleHelper.invoke(cancelListener);
                    }
                };

                context.getTaskExecutor().execute(new OnlineRequest(context, (short) env.getMenuItem().getService().getId(), "pin-recover", StoreHelper.convertD(TemplateModule.this.data), env.getLocale(), new RequestResultListener() {

                    @Override
                    public void onResult(int serverError, int serviceError, Data result) {
                        log.info("Request result: " + serverError + " " + serviceError + " " + result);
                        // Both codes zero select the success text and an info dialog; anything
                        // else selects the error text and an error dialog.
                        String resultString = B.get((serverError == 0 && serviceError == 0) ? "Module.input.template.restore.pin.success" : "Module.input.template.restore.pin.error", env.getLocale());

                        DialogScreen ds = ComponentFactory.getInstance().createDialog(
                                (serverError == 0 && serviceError == 0) ? DialogType.Info : DialogType.Error,
                                resultString,
                                10,
                                DC.cases(8, env.getLocale(), new Object[]{}),
                                UserCase.Ok
                                );

                        ds.addListener(dialogListener);
                        context.showDialog(ds);
                    }

                    @Override
                    public void onException(Exception ex) {
                        // An exception gets a separate message but the same closing behaviour as a
                        // result.
                        log.error(ex, ex);
                        DialogScreen ds = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                B.get("Module.input.template.restore.pin.other.error", env.getLocale()),
                                10,
                                DC.cases(8, env.getLocale(), new Object[]{}),
                                UserCase.Ok
                                );

                        ds.addListener(dialogListener);
                        context.showDialog(ds);
                    }
                }));
            } else {
                super._onAction(action, data, cancelListener);
            }
        }

        @Override
        public void onRedirect(int serviceId) {
            redirect(serviceId);
        }
    }

    /**
     * Used on the separate login screen. Next only stores the login and moves to the password
     * screen; the request waits until the password is entered.
     */
    private class LoginScreenListener extends ComplexScreenListener {

        public LoginScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.data.putAll(data);
                inputPassword();
            } else if (ActionType.isPrev(action)) {
                // Same Back rule as the combined screen: in dialog mode the host restores,
                // otherwise the choose-template screen reopens.
                if (templateChooseDialog) {
		  lastScreen = null;
                    TemplateModule.this.listener.onRestore();
                } else {
		  chooseTemplateScreen();
                }
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isExit(action)) {
	      // Exit drops the restore point and asks the host to restore, not to go to the main menu.
	      lastScreen = null;
                TemplateModule.this.listener.onRestore();
                ModuleHelper.invoke(cancelListener);
            } else {
                // Any other action drops the data and ends with an empty result.
                TemplateModule.this.data.clear();
                TemplateModule.this.listener.onResult(Collections.<String, Object>emptyMap());
            }
        }

        public void onRedirect(int serviceId) {
            redirect(serviceId);
        }
    }

    /**
     * Handles the list of templates shown after a successful login. The cancel callback runs first
     * for every action, Next and Redirect included.
     */
    private class TemplatesScreenListener extends ComplexScreenListener {

        public TemplatesScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            ModuleHelper.invoke(cancelListener);

            if (ActionType.isNext(action)) {
                // Skip-input is turned on only when the result carries a "template-id". The
                // screen's own result map is passed on.
                Session.getInstance().getPaymentTemplateState().setSkipInput(data.get("template-id") != null);

                TemplateModule.this.listener.onResult(data);
            } else if (ActionType.isPrev(action)) {
                // Back returns to password entry in whichever mode was used for logging in.
                if (AppDefaults.getInstance().getBooleanProperty("Module.input.template.login.complex", false)) {
                    inputLoginAndPassword();
                } else {
                    inputPassword();
                }
            } else if ("Redirect".equalsIgnoreCase(action)) {
                // Redirect marks input as skipped and opens the service named by "#service-id",
                // passing the template data along. Only an Integer id is accepted; anything else
                // is just logged.
                Session.getInstance().getPaymentTemplateState().setSkipInput(true);

                Object serviceObject = data.get("#service-id");

                if (serviceObject instanceof Integer) {
                    redirect(((Integer) serviceObject).intValue(), data);
                } else {
                    log.error("#service-id is not String or Integer");
                }

            } else if (ActionType.isExit(action)) {
                TemplateModule.this.listener.onMainMenu();
                ModuleHelper.invoke(cancelListener);
            } else {
                // Unrecognised actions end with an empty result without clearing the shared map.
                TemplateModule.this.listener.onResult(Collections.<String, Object>emptyMap());
            }
        }

        public void onRedirect(int serviceId) {
            redirect(serviceId);
        }
    }

    /**
     * Final screen of the complex saving flow. The screen's own result, not the module's map, goes
     * to finalListener, and Back and Exit return control through onRestore and onCancel.
     */
    private class LoginSaveComplexScreenListener extends ComplexScreenListener {

        public LoginSaveComplexScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                TemplateModule.this.data.putAll(data);
                active = true;
                finalListener.onResult(data);
            } else if (ActionType.isPrev(action)) {
                active = true;
                finalListener.onRestore();
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isExit(action)) {
                active = true;
                finalListener.onCancel();
                ModuleHelper.invoke(cancelListener);
            } else {
                TemplateModule.this.data.clear();
                finalListener.onResult(Collections.<String, Object>emptyMap());
            }
        }

        public void onRedirect(int serviceId) {
            redirect(serviceId);
        }
    }

    /**
     * Login screen of the plain saving flow. Back, Exit and other actions report to finalListener.
     */
    private class LoginSaveScreenListener extends ComplexScreenListener {

        public LoginSaveScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                // Next merges the entered login and moves to the name step, which configuration
                // may skip.
                TemplateModule.this.data.putAll(data);
                inputTemplateNameSave();
            } else if (ActionType.isPrev(action)) {
                active = true;
                finalListener.onRestore();
                ModuleHelper.invoke(cancelListener);
            } else if (ActionType.isExit(action)) {
                active = true;
                finalListener.onCancel();
                ModuleHelper.invoke(cancelListener);
            } else {
                TemplateModule.this.data.clear();
                finalListener.onResult(Collections.<String, Object>emptyMap());
            }
        }

        public void onRedirect(int serviceId) {
            redirect(serviceId);
        }
    }

    /**
     * Name screen of the saving flow. It is also called directly, without a screen, when the name
     * screen is configured to be skipped.
     */
    private class NameSaveScreenListener extends ComplexScreenListener {

        public NameSaveScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> localData, Runnable cancelListener) {
            // Cleared first so that the next save() decides again whether a "#title" allows
            // skipping.
            skipNameSaveScreen = false;
            if (ActionType.isNext(action)) {
                // The name goes into the shared map, and the login from that map is added to the
                // screen's result, so finalListener receives the name and login together.
                TemplateModule.this.data.putAll(localData);
                active = true;
                localData.put(LOGIN_FIELD, TemplateModule.this.data.get(LOGIN_FIELD)); // к результату добавляем логин
                finalListener.onResult(localData);
            } else if (ActionType.isPrev(action)) {
                // When the login is known and either came from the payment's data or the user
                // chose templates at start, Back goes to the host instead of the login-save
                // screen. TEMPLATES becomes the restore point, so a later restore() reopens the
                // templates list if nested data was kept, and otherwise goes to the main menu.
                if (TemplateModule.this.data.get(LOGIN_FIELD) != null && (isLoginFieldInContext || !isAddTemplateAfterNewPay))
                {
                    lastScreen = RestorePoint.TEMPLATES;
                    finalListener.onRestore();
                    ModuleHelper.invoke(cancelListener);
                } else {
                    // Otherwise the login was typed on the login-save screen, so Back reopens it.
                    inputLoginSave();
                }
            } else if (ActionType.isExit(action)) {
                active = true;
                finalListener.onCancel();
                ModuleHelper.invoke(cancelListener);
            } else {
                // Unrecognised actions drop the data and end the saving flow with an empty result.
                TemplateModule.this.data.clear();
                finalListener.onResult(Collections.<String, Object>emptyMap());
            }
        }

        public void onRedirect(int serviceId) {
            redirect(serviceId);
        }
    }

    /**
     * Returns the flag that start(), restore(), the saving listeners and setActive maintain.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Lets the host change the flag; start() and restore() set it back to true.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
