/*
 * Drives the mobile-phone payment flow: it shows a number entry screen, normalizes the entered
 * number, works out which operator's service it belongs to, and then moves through an optional
 * confirmation screen and verification to the payment start. `_start` builds the entry screen
 * description and shows it. The Next action of LocalScreenListener then picks the route, using
 * FederalNumberValidator, the city-number validator, an optional online check through
 * ProviderHelper, or customer dialogs. menuItem stays the item the customer chose, while realItem,
 * currentService and currentCommission track what is actually paid. The shared map data collects
 * the screen values and verification results handed to the payment, and currentScreen, currentSd
 * and currentListener let _restore re-show the last screen.
 */
package ru.torteza.module.input.mobile;

import i18n.B;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.ng.NumericActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.ExtraButton;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.provider.ForceVerifyListener;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderHelperListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;

/**
 * Each step calls the next one directly or from a screen, dialog or verification listener
 * callback, so the fields below carry state between these asynchronous steps instead of return
 * values.
 */
public class MobileInputModule extends BaseInputModule {
    
    // определение сервиса по городским номерам
    private final CityNumberValidator cnv = new CityNumberValidator();

    /**
     * helper runs the ordinary verify of toVerify, the forced online check for unknown numbers and
     * the unknown-number notice; helperListener receives only the ordinary verify.
     */
    private final ProviderHelper helper;
    private final LocalHelperListener helperListener;
    private final ComplexScreenListener screenListener;

    /**
     * menuItem is assigned only in _start. realItem is reset to it on each Next and swapped only
     * by toAskAboutChange, so toVerify and toPayment use realItem while dialogs and resets use
     * menuItem.
     */
    private MenuItem menuItem, realItem;
    private Service currentService; // сервис куда будем отправлять платеж
    private Commission currentCommission; // комиссия для текущего сервиса

    private Locale locale;
    /**
     * Null when the environment has no point; then the local masks and regexes are not added to
     * the entry field.
     */
    private String cityCode;
    /**
     * Passed as is to cnv and later to convertNumber; the mask loop in _start checks it for null.
     */
    private LocalCapacityElement[] lces;
    /**
     * currentNumber holds the number after conversion, or as entered when the bdpn setting is "1";
     * currentView is its display title, used in dialog texts.
     */
    private String currentNumber;
    private String currentView;

    /**
     * Taken from the menu item flags. actionOnError chooses the route after a failed or erroring
     * online check.
     */
    private boolean verifyUnknownNumbers;
    private String actionOnError;
    private String confirmChange;

    protected Environment environment;
    private Restorable parent;
    /**
     * Replaced as a whole by the entry screen's map on each Next, while the confirm screen and
     * verification results only add entries to it.
     */
    protected Map<String, Object> data;
    /**
     * Built once per _start and reused each time toShowNumberPanel runs, which only changes its
     * extra button.
     */
    protected ScreenDescription mobileScreenDescription;

    // параметры текущего экрана для восстановления
    private CommonScreen currentScreen;
    /**
     * currentSd and currentListener are recorded by initCurrentScreen, but currentScreen is set by
     * each caller before it, so the three must change together for _restore to rebuild the right
     * screen.
     */
    private ScreenDescription currentSd;
    private ScreenListener currentListener;

    /**
     * Keys into CommonScreenStore for the entry, confirm and sum screens, read once per module
     * instance with the defaults shown.
     */
    private final String inputType;
    private final String confirmType;
    private final String sumType;
    /**
     * True only when the setting reads exactly "1"; calling equals on the literal gives false for
     * null or any other value.
     */
    private final boolean isBdpnOff;

    /**
     * The listeners are created once per module and reused across starts; the screen listener gets
     * the current environment in _start.
     */
    public MobileInputModule(ApplicationContext context) {
        super(context);

        // обычные переменные
        helper = new ProviderHelper(context);
        helperListener = new LocalHelperListener();
        screenListener = new LocalScreenListener(context);

        // тип  формы для ввода телефона
        // По умодчанию: обычная форма с цифрами (digital)
        inputType = AppDefaults.getInstance().getStringValue("Provider.mobile.screen.number", "digital");
        confirmType = AppDefaults.getInstance().getStringValue("Provider.mobile.screen.confirm", "confirm");
        sumType = AppDefaults.getInstance().getStringValue("Provider.mobile.screen.sum", "sum");
        isBdpnOff = "1".equals(AppDefaults.getInstance().getStringValue("provider.mobile.bdpn.server"));
    }

    /**
     * Resets the per-run state, copies the init data into a fresh data map, derives the
     * local-number rules from the point's city code, builds the entry screen and shows it; an
     * InitException from showing it becomes a ModuleInitException.
     */
    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.parent = parent;

        locale = environment.getLocale();
        menuItem = environment.getMenuItem();
        // Example: flags 3 gives 3 & 2 = 2, so online verification is on; flags 5 gives 5 & 2 = 0,
        // so unknown numbers go to the customer question instead.
        verifyUnknownNumbers = (menuItem.getFlags() & 2) > 0;
        currentCommission = menuItem.getCommission();

        currentService = menuItem.getService();
        // Cleared so that nothing from a previous run carries over, since the module object and
        // its listeners are reused.
        currentNumber = null;
        currentView = null;
        cityCode = null;

        // A fresh map for each start; fillStore copies the init data into it before any screen
        // reads it.
        data = new HashMap<>();
        screenListener.setEnvironment(environment);

        // фиксируем входные данные в контейнере
        ModuleHelper.fillStore(environment.getInitData(), data);

        // получаем список параметров получение локального номера
        if (environment.getPoint() != null) {
            cityCode = environment.getPoint().getCityCode();
            log.info("City code: " + environment.getPoint().getCityCode());
        }
        
        lces = LocalNumberExtractor.getElements(cityCode);
        cnv.setLces(lces);

        /*
         * Создаем описание формы
         */

        // поле с вводом номера
        Keyboard kbr = new Keyboard(KeyboardType.Digital);

        TextField tf = new TextField();
        tf.setId("id1");
        tf.setTitle(B.get("Provider.mobile.phone.number", locale));
        // Ten characters, matching the ten asterisk slots of the default mask 8(***)***-**** (3 +
        // 3 + 4) and the ten-digit rule below.
        tf.setMaxLength(10);
        tf.setKeyboard(kbr);
        // The example text comes from settings, with the default given here.
        tf.setExampleValue(AppDefaults.getInstance().getStringValue("Provider.mobile.input.field.example", "8( ) - -"));

        // Если используется фильтр для номера телефона
        if ("ru".equals(AppDefaults.getInstance().getStringValue("Provider.mobile.input.filter.country", "ru"))) {
            tf.setFilter(new MobileFilter());
        } else {
            tf.setFilter(new VoidFilter());
        }

        tf.setHelp(B.get("Provider.mobile.phone.help", locale));

        // форматирование при вводе
        RegexFormatter formatter = new RegexFormatter();
        formatter.setDefaultMask(AppDefaults.getInstance().getStringValue("Provider.mobile.input.mask", "8(***)***-****"));
        // Unfilled mask slots are shown as spaces.
        formatter.setPadding(' ');

        // маски под локальные номера
        Map<String, String> fm = new HashMap();
        formatter.setMasks(fm);
        tf.setFormatter(formatter);

        // валидатор для номеров
        List<String> vr = new LinkedList();
        RegexValidator validator = new RegexValidator(vr, null);
        // Accepts a value that begins with ten digits; local-number regexes are appended after it.
        vr.add("^\\d{10}"); // номера без префикса

        tf.setValidator(validator);

        // Local rules need a non-empty city code, a non-empty local mask and non-null elements;
        // otherwise only the ten-digit rule and the default mask apply.
        if (cityCode != null && !cityCode.isEmpty()) {
            // получаем общую маску для локальных номеров
            String localMask = LocalNumberExtractor.getLocalMask(cityCode);

            if (localMask != null && !localMask.isEmpty() && lces != null) {
                // заносим все локальные номера
                for (LocalCapacityElement lce : lces) {
                    // The element's replace regex joins the validator list while its validate
                    // regex keys the mask map, so each local pattern is both accepted and
                    // formatted with the same local mask.
                    vr.add(lce.getReplaceRegex()); // регулярка на проверку
                    fm.put(lce.getValidateRegex(), localMask);
                }
            }
        }

        // собираем форму в кучу
        FieldSequence fs = new FieldSequence();
        fs.setFields(Arrays.asList(new IdentityField[]{tf}));

        // формируем высшее описание экрана
        ScreenDescription sd = new ScreenDescription();
        sd.setTitle(B.get("Provider.mobile.phone.screen.title", locale));
        sd.setSequence(fs);
        sd.setId("input");

        // щелкаем кнопочки
        Map<String, ButtonInit> buttons = new HashMap();
        buttons.put("Commission", new ButtonInit(null));
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));

        sd.setButtons(buttons);

        // все готово
        mobileScreenDescription = sd;
        // Runs after the description is complete and before it is first shown.
        processScreenDecor();

        try {
            toShowNumberPanel();
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
    }

    /**
     * Empty here; being protected, it can be overridden by a subclass to change
     * mobileScreenDescription before toShowNumberPanel uses it.
     */
    protected void processScreenDecor() {
        // do nothing
    }

    /**
     * Re-shows the last screen when the module is returned to. It invokes the saved cancel
     * listener, puts menuItem back into the environment because toPayment may have set realItem
     * there, and rebuilds currentScreen with the recorded description and listener.
     */
    @Override
    protected void _restore() {
        // снимаем обработчик
        ModuleHelper.invoke(cancelListener);
        // восстанавливаем пункт меню
        environment.setMenuItem(menuItem);

        try {
            initCurrentScreen(currentScreen, currentSd, InitModuleHelper.buildScreenInit(environment, data), currentListener);
        } catch (InitException ex) {
            // An InitException is only logged; the screen below is shown even then.
            log.error(ex, ex);
        }

        context.showScreen(new ContentScreenAdapterKbr(currentScreen));
    }

    /**
     * Only the screen type differs from the helper's default sum description; it comes from the
     * sumType setting.
     */
    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        SumScreenDescription ssd = InitModuleHelper.createSumScreenDescription();
        ssd.setType(sumType);

        return ssd;
    }

    @Override
    public Map<String, Object> getDataContext() {
        return data;
    }

    /**
     * Callers set currentScreen themselves before this call; recording sd and listener here keeps
     * _restore in step with the last init.
     */
    protected void initCurrentScreen(CommonScreen cs, ScreenDescription sd, ScreenInit si, ScreenListener listener) throws InitException {
        currentSd = sd;
        currentListener = listener;
        // инициализируем экран и назначаем обработчик
        cs.init(sd, si);
        cs.setListener(listener);
    }

    /**
     * Handles the number entry screen; its Next action resolves the operator of the entered number
     * and chooses the route.
     */
    private class LocalScreenListener extends ComplexScreenListener {

        public LocalScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Saved on every action so that later dialogs and error paths can invoke it.
            MobileInputModule.this.cancelListener = cancelListener;

            // Prev and Exit clear the numeric checkbox value before leaving.
            if (ActionType.isPrev(action)) {
                NumericActionNotifier.setValueCheckBox(0);
                back();
            } else if (ActionType.isExit(action)) {
                NumericActionNotifier.setValueCheckBox(0);
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // устанавливаем базовые параметры для платежа
                currentService = menuItem.getService();
                currentCommission = menuItem.getCommission();

                // разрешенные купюры
                Date now = new Date();
                environment.setAllowedNotes(PaymentHelper.getAllowedUnits(menuItem, 3, now));
                environment.setAllowedCoins(PaymentHelper.getAllowedUnits(menuItem, 4, now));

                // вытащим данные из экрана
                MobileInputModule.this.data = data;

                // извлекаем поле с номером
                InputElement ie = (InputElement) data.get("id1");
                log.info(ie);

                // realItem starts as the chosen item on every Next.
                realItem = menuItem;
                currentView = ie.getValueTitle();

                // When the bdpn setting is "1", number conversion and the federal and city lookups
                // are all skipped, and currentNumber is the entered number as it is.
                if (!isBdpnOff) {
                    // When conversion changes the value, it is written back into the input
                    // element, so the data map and the refreshed currentView show the converted
                    // number.
                    currentNumber = LocalNumberExtractor.convertNumber(ie.getValue(), lces);

                    if (!ie.getValue().equals(currentNumber)) {
                        log.info("\u041f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0430 \u0437\u0430\u043c\u0435\u043d\u0430 \u043d\u043e\u043c\u0435\u0440\u0430 \u043d\u0430: " + currentNumber);
                        ie.setValue(currentNumber);
                    }
                    currentView = ie.getValueTitle();

                    // пробуем определить сервис через емкости
                    Integer serviceId = FederalNumberValidator.getInstance().getProvider(currentNumber);

                    log.info("\u041d\u043e\u043c\u0435\u0440 \u0441\u0435\u0440\u0432\u0438\u0441\u0430 \u043f\u043e \u0435\u043c\u043a\u043e\u0441\u0442\u044f\u043c: " + serviceId);

                    if (serviceId == null) {
                        log.info("\u0421\u0435\u0440\u0432\u0438\u0441 \u043d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d \u043f\u043e \u0444\u0435\u0434\u0435\u0440\u0430\u043b\u044c\u043d\u044b\u043c \u0435\u043c\u043a\u043e\u0441\u0442\u044f\u043c, \u0441\u043c\u043e\u0442\u0440\u0438\u043c \u0433\u043e\u0440\u043e\u0434\u0441\u043a\u0438\u0435 \u043d\u043e\u043c\u0435\u0440\u0430");
                        serviceId = cnv.getProvider(currentNumber);

                        if (serviceId == null) {
                            log.info("\u0421\u0435\u0440\u0432\u0438\u0441 \u043d\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d \u043f\u043e \u0433\u043e\u0440\u043e\u0434\u0441\u043a\u0438\u043c \u043d\u043e\u043c\u0435\u0440\u0430\u043c");

                            // нужно решить что делать
                            if (verifyUnknownNumbers) {
                                // выполняем онлайн проверку
                                log.info("\u0412\u044b\u043f\u043e\u043b\u043d\u044f\u044e \u043e\u043d\u043b\u0430\u0439\u043d \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443");
                                // The result arrives in LocalVefifyListener, which goes on to
                                // toConfirm or to an error dialog.
                                helper.forceVerify(menuItem.getService(), currentNumber,
                                        new LocalVefifyListener(), locale, menuItem.isIgnoreMinMaxCommission());
                            } else {
                                toAskAboutPayment();
                            }

                            return;
                        }
                    }

                    // A resolved id has three outcomes: equal to the chosen service's code
                    // continues unchanged; listed among its child services continues with a copy
                    // of the service carrying that id; anything else goes to toAskAboutChange.
                    if (serviceId.intValue() == menuItem.getService().getCode()) {
                        log.info("\u0412\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u043c\u0443 \u0441\u0435\u0440\u0432\u0438\u0441\u0443");
                        // все ок, идем дальше
                        toShowSmsOrEmailScreen();
                    } else if (menuItem.getService().getChildServices() != null
                            && menuItem.getService().getChildServices().contains(serviceId)) {
                        log.info("\u0412\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u0434\u043e\u0447\u0435\u0440\u043d\u0435\u043c\u0443 \u0441\u0435\u0440\u0432\u0438\u0441\u0443 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0433\u043e \u043f\u0443\u043d\u043a\u0442\u0430 \u043c\u0435\u043d\u044e. \u041f\u043e\u0434\u043c\u0435\u043d\u044f\u044e \u0441\u0435\u0440\u0432\u0438\u0441");

                        // номер является дочерним для указанного сервиса, продолжаем
                        currentService = new Service(menuItem.getService());
                        currentService.setId(serviceId);

                        toShowSmsOrEmailScreen();
                    } else {
                        log.info("\u0412\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u043f\u0440\u0435\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u0434\u0440\u0443\u0433\u043e\u043c\u0443 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0443. \u041f\u0435\u0440\u0435\u0445\u043e\u0436\u0443 \u043d\u0430 \u0444\u043e\u0440\u043c\u0443 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e\u0441\u0442\u0438 \u0441\u0435\u0440\u0432\u0438\u0441\u0430");

                        // номер другого оператора, спрашиваем о смене
                        toAskAboutChange(serviceId);
                    }
                } else {
                    log.info("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u043e\u043c\u0435\u0440\u0430 \u043d\u0430 \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0435 \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0430");
                    // With the bdpn setting on, the number is used as entered and no lookup runs.
                    currentNumber = ie.getValue();
                    toShowSmsOrEmailScreen();
                }
            }
        }

        /**
         * Each overload hands off to the matching base-class _redirect.
         */
        public void onRedirect(int serviceId) {
            _redirect(serviceId);
        }

        public void onRedirect(ServiceType serviceType) {
            _redirect(serviceType);
        }

        public void onRedirect(MenuItem menuItem) {
            _redirect(menuItem);
        }
    }

    /**
     * Used at start and again from the confirm screen's Prev. The extra button is looked up by the
     * current service's code, and a null button map clears it.
     */
    protected void toShowNumberPanel() throws InitException {
        MediaPlayer.getInstance().play("input_mobile.mp3");

        log.debug("toShowNumberPanel");

        // currentScreen is set before init so that _restore reuses this screen.
        CommonScreen cs = CommonScreenStore.getScreen(inputType);
        currentScreen = cs;

        Map<Integer, ExtraButton> extraButtons = FederalNumberValidator.getInstance().getExtraButtons();

        if (extraButtons == null) {
            mobileScreenDescription.setExtraButton(null);
        } else {
            mobileScreenDescription.setExtraButton(extraButtons.get(currentService.getCode()));
        }

        // processBack gets true here and false for the confirm screens; its third argument tells
        // whether the module has a parent.
        initCurrentScreen(cs,
                ScreenHelper.processBack(mobileScreenDescription, true, parent != null),
                InitModuleHelper.buildScreenInit(environment, data),
                screenListener);

        context.showScreen(new ContentScreenAdapterKbr(cs));
    }

    /**
     * Searches the whole menu for an item serving serviceId. It then switches to that item, asks
     * the customer first, or falls back to the unknown-number question when no item is found.
     */
    protected void toAskAboutChange(int serviceId) {
        log.debug("toAskAboutChange");

        // попробуем найти правильный сервис
        MobileSearchVisitor mbcv = new MobileSearchVisitor(serviceId);
        MenuUtils.processMenu(mbcv);

        // realItem becomes the found item before the customer answers, so the dialog text can name
        // its service.
        realItem = mbcv.getMenuItem();
        log.info("\u041f\u0443\u043d\u043a\u0442 \u0434\u043b\u044f \u0437\u0430\u043c\u0435\u043d\u044b: " + realItem);

        // no menu item serves the number's operator: the selected item stays, and the customer is
        // asked as for a number of an unknown operator
        if (realItem == null) {
            // Resetting realItem keeps a later toPayment on the chosen item.
            realItem = menuItem;
            toAskAboutPayment();
            return;
        }

        // показываем диалоги
        if (AppDefaults.getInstance().getBooleanProperty("provider.mobile.operator.ask-change", true)) {
            log.info("\u0417\u0430\u0434\u0430\u0435\u043c \u0432\u043e\u043f\u0440\u043e\u0441 \u043e \u0441\u043c\u0435\u043d\u0435 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430");

            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Question,
                    MessageFormat.format(B.get("Provider.mobile.operator.change", locale), menuItem.getService().getName(), currentView, realItem.getService().getName()),
                    20, DC.cases(14, locale), UserCase.Ok);
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    log.info("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0432\u044b\u0431\u0440\u0430\u043b " + userCase);

                    // Ok switches service, commission and allowed units to realItem; any other
                    // close resets realItem to menuItem. Either way the flow continues with the
                    // resulting service.
                    if (userCase == UserCase.Ok) {
                        // меняем сервис
                        currentService = realItem.getService();
                        currentCommission = realItem.getCommission();

                        // разрешенные купюры
                        Date now = new Date();
                        environment.setAllowedNotes(PaymentHelper.getAllowedUnits(realItem, 3, now));
                        environment.setAllowedCoins(PaymentHelper.getAllowedUnits(realItem, 4, now));
                    } else {
                        realItem = menuItem;
                    }

                    toShowSmsOrEmailScreen();
                }
            });

            context.showDialog(dialog);
        } else {
            log.info("\u041c\u0435\u043d\u044f\u0435\u043c \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430 \u043d\u0435 \u0437\u0430\u0434\u0430\u0432\u0430\u044f \u0432\u043e\u043f\u0440\u043e\u0441");
            // Same switch as the Ok branch of the dialog above.
            currentService = realItem.getService();
            currentCommission = realItem.getCommission();

            // разрешенные купюры
            Date now = new Date();
            environment.setAllowedNotes(PaymentHelper.getAllowedUnits(realItem, 3, now));
            environment.setAllowedCoins(PaymentHelper.getAllowedUnits(realItem, 4, now));
            toShowSmsOrEmailScreen();
        }
    }

    /**
     * The single step between operator resolution and confirmation; being protected, it can be
     * overridden by a subclass to place its own screen before toConfirm.
     */
    protected void toShowSmsOrEmailScreen() {
        toConfirm();
    }

    /**
     * Picks one of three routes. The SMS-agreement screen is shown when the confirm screen exists,
     * the service is used in ad sending and implicit confirm is not suppressed. Otherwise the
     * plain confirm screen is shown when the service asks for one. Otherwise the flow goes
     * straight to verification, or to payment when the bdpn setting is on.
     */
    protected void toConfirm() {
        log.debug("toConfirm, is-show: " + currentService.isShowConfirm());

        CommonScreen cs = CommonScreenStore.getScreen(confirmType);

        // Checked before isShowConfirm, so a service used in ad sending gets the SMS screen even
        // when it also asks for a plain confirm.
        if (cs != null && currentService.isUseInAdSending() && !AppDefaults.getInstance().isSuppressImplictConfirm()) {
            log.debug("Show confirm SMS screen");
            // показываем форму с подтверждением
            ConfirmScreenDescription sd = new ConfirmScreenDescription();

            currentScreen = cs;

            sd.setId("confirm");
            sd.setTitle(B.get("Provider.mobile.confirmsms.title", locale));
            sd.setDecor("single");

            CheckBoxField sf = new CheckBoxField();
            sf.setId("sms-agree");
            sf.setTitle(B.get("Provider.mobile.confirmsms.field.title", locale));
            // The checkbox starts checked with "1", and the same value is put into data so it is
            // present before the screen returns its own values.
            sf.setValue("1");
            sf.setText(B.get("Provider.mobile.confirmsms.field.value-title", locale));

            List<IdentityField> fields = new ArrayList();
            fields.add(sf);

            // создаем последовательность
            sd.setSequence(new FieldSequence(fields));

            // корректируем значение в контексте
            data.put(sf.getId(), new InputElement(sf.getId(), sf.getTitle(), "1"));

            try {
                initCurrentScreen(cs,
                        ScreenHelper.processBack(sd, false, parent != null),
                        InitModuleHelper.buildScreenInit(environment, data, currentService, currentCommission),
                        new LocalConfirmListener());

                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                log.error(ex, ex);
            }
        } else if (cs != null && currentService.isShowConfirm()) {
            MediaPlayer.getInstance().play("confirm_mobile.mp3");
            log.debug("Show confirm screen");
            // помечаем текущий экран для свойств
            currentScreen = cs;

            ConfirmScreenDescription sd = new ConfirmScreenDescription();
            sd.setId("confirm");
            sd.setTitle(B.get("Provider.mobile.confirm.title", locale));
            // The decor comes from a setting with null as default, unlike the fixed "single" decor
            // of the SMS screen.
            sd.setDecor(AppDefaults.getInstance().getStringValue("Provider.mobile.screen.confirm.decor", null));

            try {
                initCurrentScreen(cs,
                        ScreenHelper.processBack(sd, false, parent != null),
                        InitModuleHelper.buildScreenInit(environment, data, currentService, currentCommission),
                        new LocalConfirmListener());
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                log.error(ex, ex);
            }
        } else {
            // With no confirm screen, the bdpn setting alone decides whether the number is
            // verified.
            if (!isBdpnOff) {
                // вот тут будем проверять на оператора
                toVerify();
            } else {
                toPayment();
            }
        }
    }

    /**
     * Проверяем номер телефона на доступность.
     */
    private void toVerify() {
        log.debug("toVerify " + currentService);
        // Uses realItem's verify and min/max flags together with currentService and
        // currentCommission, so a switched operator is verified under its own item; the answer
        // comes to helperListener.
        helper.verify(currentService,
                currentCommission,
                realItem.isVerify(), currentNumber,
                helperListener, locale, realItem.isIgnoreMinMaxCommission());
    }

    /**
     * Переходим к оплате
     */
    private void toPayment() {
        // realItem becomes the environment's menu item before the payment starts, and _restore
        // puts menuItem back. The sum is the session pack's operation sum.
        Pack pack = Session.getInstance().getPack();
        // восстанавливаем подмененный сервис
        environment.setMenuItem(realItem);
        _startPayment(environment, createSSD(environment), data, pack.getOperationSum(), currentService, currentCommission);
    }

    /**
     * Handles both kinds of confirm screen.
     */
    private class LocalConfirmListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Confirm action: " + action);
            MobileInputModule.this.cancelListener = cancelListener;

            if (ActionType.isNext(action)) {
                // заносим данные в представление
                MobileInputModule.this.data.putAll(data);

                toVerify();
            } else if (ActionType.isExit(action)) {
                cancel(null);

                NumericActionNotifier.setValueCheckBox(0);
            } else if (ActionType.isPrev(action)) {
                // Prev rebuilds the entry screen from mobileScreenDescription; an InitException is
                // only logged.
                try {
                    toShowNumberPanel();
                } catch (InitException ex) {
                    log.error(ex, ex);
                }
            }
        }
    }

    /**
     * Receives the outcome of the ordinary verify started in toVerify.
     */
    private class LocalHelperListener implements ProviderHelperListener {

        @Override
        public void onVerifyComplete(VerifyResult result) {
            log.info("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043d\u043e\u043c\u0435\u0440\u0430: " + result);
            // заносим данные в контейнер
            if (result.getDataItems() != null && result.getDataItems().length > 0) {
                for (VerifyDataItem vdi : result.getDataItems()) {
                    if (ArgumentType.In.equals(vdi.getType()) || ArgumentType.InOut.equals(vdi.getType())) {
                        data.put(vdi.getKey(), new InputElement(vdi.getKey(),
                                vdi.getKeyTitle(),
                                vdi.getValue(),
                                vdi.getValueTitle(),
                                vdi.getFlags() != null ? vdi.getFlags() : 0));
                    }
                }
            }

            MobileInputModule.this.toPayment();
        }

        @Override
        public void toPayment() {
            log.debug("\u041e\u043d\u043b\u0430\u0439\u043d \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435 \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f, \u043f\u0435\u0440\u0435\u0445\u043e\u0436\u0443 \u043a \u043e\u043f\u043b\u0430\u0442\u0435");
            MobileInputModule.this.toPayment();
        }

        @Override
        public void onVerifyError() {
            log.info("Erron on verify");
            ModuleHelper.invoke(cancelListener);
        }

        @Override
        public void onVerifyErrorRestore() {
            log.info("Erron on verify. Restore module");
            restore();
        }
    }

    /**
     * Receives the forced online check for numbers that no capacity table matched.
     */
    private class LocalVefifyListener implements ForceVerifyListener {

        @Override
        public void onResult(VerifyResult verifyResult) {
            log.info("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u043d\u043e\u043c\u0435\u0440\u0430: " + verifyResult);
            // Ok continues to confirmation; NotFound invokes the cancel listener and shows the
            // invalid-number dialog; any other result type falls to the actionOnError choice.
            if (verifyResult.getResultType() == VerifyResultType.Ok) {
                toConfirm();
            } else if (verifyResult.getResultType() == VerifyResultType.NotFound) {
                ModuleHelper.invoke(cancelListener);
                // другое сообщение
                toShowInvalidNumberDialog();
            } else {
                // если принято решение перейти на блок подтверждения сервиса, то переходим
                if ("allow".equals(actionOnError)) {
                    log.info("\u041f\u0435\u0440\u0435\u0445\u043e\u0436\u0443 \u043d\u0430 \u043a\u043e\u043d\u0444\u0438\u0440\u043c");
                    toConfirm();
                } else if ("disallow".equals(actionOnError)) {
                    log.info("\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e \u0434\u0438\u0430\u043b\u043e\u0433 \u043e\u0448\u0438\u0431\u043a\u0438");
                    toShowNetworkErrorDialog();
                } else {
                    log.info("\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e \u0434\u0438\u0430\u043b\u043e\u0433 \u0432\u044b\u0431\u043e\u0440\u0430 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f");
                    ModuleHelper.invoke(cancelListener);
                    toAskOnNetworkError();
                }
            }
        }

        @Override
        public void onException(Exception ex) {
            log.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435 \u0434\u0430\u043d\u043d\u044b\u0445", ex);

            // если принято решение перейти на блок подтверждения сервиса, то переходим
            if ("allow".equals(actionOnError)) {
                log.info("\u041f\u0435\u0440\u0435\u0445\u043e\u0434\u0443 \u043d\u0430 \u043a\u043e\u043d\u0444\u0438\u0440\u043c");
                toConfirm();
            } else if ("disallow".equals(actionOnError)) {
                log.info("\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e \u0434\u0438\u0430\u043b\u043e\u0433 \u043e\u0448\u0438\u0431\u043a\u0438");
                toShowNetworkErrorDialog();
            } else {
                log.info("\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e \u0434\u0438\u0430\u043b\u043e\u0433 \u0432\u044b\u0431\u043e\u0440\u0430 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f");
                toAskOnNetworkError();
            }
        }
    }

    /**
     * Задаем вопрос пользователю, если нехорошо, то отменяем оплату
     */
    private void toAskAboutPayment() {
        log.debug("toAskAboutPayment");

        log.info("\u0421\u043f\u0440\u0430\u0448\u0438\u0432\u0430\u044e \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f \u043e \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0438 \u043e\u043f\u043b\u0430\u0442\u044b");

        // задаем вопрос
        boolean defaultOk = AppDefaults.getInstance().getBooleanProperty("Provider.mobile.phone.unknown.default-ok", true);
        DialogScreen dialog;

        // The "cancel" setting changes both the case set passed to DC.cases and the last argument,
        // which becomes UserCase.Cancel.
        if ("cancel".equals(AppDefaults.getInstance().getStringValue("Provider.mobile.screen.capacity"))) {
            dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Question,
                    MessageFormat.format(B.get("Provider.mobile.phone.unknown", locale), currentView),
                    30, DC.cases(23, locale), UserCase.Cancel);
        } else {
            dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Question,
                    MessageFormat.format(B.get("Provider.mobile.phone.unknown", locale), currentView),
                    30, DC.cases(6, locale), defaultOk ? UserCase.Ok : UserCase.Timeout);
        }
        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                log.info("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0432\u044b\u0431\u0440\u0430\u043b " + userCase);
                // Ok records the unknown number for the chosen menu item and continues; Cancel
                // invokes the cancel listener; any other case, such as Timeout, cancels the whole
                // operation through cancel(null).
                if (userCase == UserCase.Ok) {
                    // сохраняем признак нового номера
                    helper.notifyUnknownNumber(menuItem, currentNumber);

                    toShowSmsOrEmailScreen();
                } else if (userCase == UserCase.Cancel) {
                    ModuleHelper.invoke(cancelListener);
                } else {
                    cancel(null);
                }
            }
        });

        context.showDialog(dialog);
    }

    /**
     * Показать диалог об ошибке
     */
    private void toShowInvalidNumberDialog() {
        // An error dialog with no listener; the caller has already invoked the cancel listener
        // before showing it.
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Error,
                MessageFormat.format(B.get("Provider.mobile.phone.invalid", locale), currentView),
                10, DC.cases(8, locale), UserCase.Ok);
        context.showDialog(dialog);
    }

    /**
     * Сообщить о сетевой ошибке
     */
    private void toShowNetworkErrorDialog() {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Error,
                B.get("Provider.mobile.phone.verify.failure", locale),
                10, DC.cases(8, locale), UserCase.Ok);

        // The dialog is shown first, and only then is the cancel listener invoked.
        context.showDialog(dialog);

        ModuleHelper.invoke(cancelListener);
    }

    /**
     * Задать вопрос пользователю на тему продолжения оплаты
     */
    private void toAskOnNetworkError() {
        // задаем вопрос
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Question,
                MessageFormat.format(B.get("Provider.mobile.phone.unknown.verify.failure", locale), currentView),
                10, DC.cases(6, locale), UserCase.Ok);
        // Ok continues to toConfirm with the current service; any other case invokes the cancel
        // listener.
        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                log.info("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0432\u044b\u0431\u0440\u0430\u043b " + userCase);
                if (userCase == UserCase.Ok) {
                    log.info("\u041f\u0435\u0440\u0435\u0445\u043e\u0436\u0443 \u043a \u0431\u043b\u043e\u043a\u0443 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
                    toConfirm();
                } else {
                    ModuleHelper.invoke(cancelListener);
                }
            }
        });

        context.showDialog(dialog);
    }

    @Override
    public String toString() {
        // A fixed name, the same for every screen type and service.
        return "MobileProvider";
    }
}
