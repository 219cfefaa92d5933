/*
 * Decides where the terminal goes after a payment. _start takes one path in priority order: an
 * explicit target service or group, an offer to repeat the payment with the same details, a dialog
 * of related services built from the service's comma-separated id list (optionally with a rendered
 * receipt), or the plain main menu. Each path ends in toMenu, in a new payment through the input
 * module, or in a dialog whose close leads to one of these. Caught failures fall back to
 * toMenu(null, null).
 */
package ru.torteza.module.completive;

import i18n.B;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.dialog.CustomContentDialog;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.PopularServiceVisitor;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.op.TemplateOperationRender;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Paths;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.Environment;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.ScenarioStore;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.service.comission.Commission;
import ru.torteza.system.util.PathUtils;

public class MainCompletiveModule extends BaseCompletiveModule {

    private Logger log = Logger.getLogger("pay");
    private ScenarioStore scenarioStore = new ScenarioStore(Paths.getScenarioPath(), Paths.getAutoCompletePath());
    private Scenario scenario;
    private SumScreenDescription sumDescription;
    private Environment env;

    /**
     * Both panels come from the factory at construction. A null panel disables its branch in
     * _start, and the popular-services panel takes precedence when both exist.
     */
    private final CompletePanel popularServicePanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("popular-services");
    private final CompletePanel suggestServicePanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("check-suggest-services");

    private String sumType;

    public MainCompletiveModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _start(Environment env) {
        this.env = env;
        // The checks run in this order, so an explicit target service beats a target group, and
        // both beat the repeat-payment offer and the related-services dialogs.
        if (env.getTargetServiceId() != null) {
            toMenu(env.getTargetServiceId(), null);
        } else if (env.getTargetGroupLabel() != null) {
            toMenu(null, env.getTargetGroupLabel());
        } else if (Session.getInstance().getPack().getService().isPaymentSameDetails()) {
            paymentSameDetail(env);
        } else if (Session.getInstance().getPack().getService().getTogetherServicesId() != null && popularServicePanel != null) {
            try {
                // MenuUtils.processMenu walks the menu with a visitor built from the parsed ids,
                // and getCandidates then gives the items to offer.
                PopularServiceVisitor psv = new PopularServiceVisitor(getTogetherServiceIds(Session.getInstance().getPack().getService().getTogetherServicesId()));
                MenuUtils.processMenu(psv);
                Set<MenuItem> candidates = psv.getCandidates();
                if (candidates != null && !candidates.isEmpty()) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("env", env);
                    data.put("services", candidates);
                    data.put("pack", Session.getInstance().getPack());
                    popularServicePanel.init(ModuleHelper.createCompleteInit(env, data));
                    CustomContentDialog dialog = new CustomContentDialog(popularServicePanel, 10);
                    dialog.addListener(new CustomDialogListener() {
                        @Override
                        public void onClose(Object obj) {
                            log.info("Dialog closed with " + obj);
                            // A null close result means no service was picked. Otherwise the
                            // result is cast to MenuItem, and its service id opens that service in
                            // the main menu.
                            if (obj == null) {
                                toMenu(null, null);
                            } else {
                                toMenu(((MenuItem) obj).getService().getId(), null);
                            }
                        }
                    });
                    context.showDialog(dialog);
                } else {
                    toMenu(null, null);
                }
            } catch (Exception ex) {
                log.error(ex, ex);
                toMenu(null, null);
            }
        } else if (Session.getInstance().getPack().getService().getTogetherServicesId() != null && suggestServicePanel != null) {
            try {
                PopularServiceVisitor psv = new PopularServiceVisitor(getTogetherServiceIds(Session.getInstance().getPack().getService().getTogetherServicesId()));
                MenuUtils.processMenu(psv);
                Set<MenuItem> candidates = psv.getCandidates();
                if (candidates != null && !candidates.isEmpty()) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("env", env);
                    data.put("services", candidates);
                    data.put("pack", Session.getInstance().getPack());
                    // Unlike the popular-services branch, this one also passes the point and, when
                    // a template exists, the rendered receipt text.
                    data.put("point", env.getPoint());
                    //Рендер чека
                    RenderData renderData = new RenderData();
                    renderData.setRenderName(Session.getInstance().getPack().getService().getCheckRender());
                    renderData.setDeviceClass(Configuration.getInstance().getPrinterClass());
                    String path = PathUtils.getAppHome() + "/resources/sctemplate/";
                    // The template is looked up by the service's check render name under
                    // resources/sctemplate. getTemplateName returns only a file name, so the
                    // directory is passed to the renderer separately.
                    String filePath = getTemplateName(path + renderData.getRenderName(), env.getLocale());
                    TemplateOperationRender or = new TemplateOperationRender(path, filePath, env.getLocale());
                    // Without a template file the dialog is skipped and the main menu is shown.
                    if (filePath != null && !filePath.isEmpty()) {
                        String[] res = or.process(env.getPrintOperation(), renderData);
                        // Only the first rendered string goes into the panel data, as check. A
                        // null or empty result leaves check out, but the dialog is still shown.
                        if (res != null && res.length != 0) {
                            data.put("check", res[0]);
                        }
                        suggestServicePanel.init(ModuleHelper.createCompleteInit(env, data));
                        CustomContentDialog dialog = new CustomContentDialog(suggestServicePanel, 45);
                        dialog.addListener(new CustomDialogListener() {
                            @Override
                            public void onClose(Object obj) {
                                log.info("Dialog closed with " + obj);
                                if (obj == null) {
                                    toMenu(null, null);
                                } else {
                                    toMenu(((MenuItem) obj).getService().getId(), null);
                                }
                            }
                        });
                        context.showDialog(dialog);
                    } else {
                        toMenu(null, null);
                    }
                } else {
                    toMenu(null, null);
                }
            } catch (Exception ex) {
                log.error(ex, ex);
                toMenu(null, null);
            }
        } else {
            toMenu(null, null);
        }
    }

    /**
     * Возвращение в главное меню
     *
     * @param targetId   - выбор сервиса
     * @param targetCode - выбор группы
     */
    private void toMenu(Integer targetId, Integer targetCode) {
        // A target service id wins over a group code, and with both null the plain main menu is
        // shown. The finish message is logged after navigation and reads the env field, so _start
        // must have set it first.
        log.info("Goto main menu");
        if (targetId != null) {
            context.toMainMenu(targetId);
        } else if (targetCode != null) {
            context.toMainMenuGroup(targetCode);
        } else {
            context.toMainMenu();
        }
        Logger.getLogger("pay").info(B.get("Module.finish",env.getLocale()));
    }

    /**
     * Повторная оплата услуг
     */
    private void paymentSameDetail(final Environment environment) {
        sumDescription = null;
        try {
            log.info("Defining type of sum sreen");
            log.info("Load scenario");
            scenario = scenarioStore.getScenario(Session.getInstance().getPack().getService().getCode(), environment.getLocale());
            log.info("Success");
            // Takes the first screen, in the key set's iteration order, whose description is a
            // SumScreenDescription. If none is found, the type defaults to "sum".
            for (String key : scenario.getScreens().keySet()) {
                if (scenario.getScreens().get(key).getDescription() instanceof SumScreenDescription) {
                    sumDescription = (SumScreenDescription) scenario.getScreens().get(key).getDescription();
                    break;
                }
            }
            if (sumDescription == null) {
                sumDescription = new SumScreenDescription();
                sumDescription.setType("sum");
            }
            sumType = sumDescription.getType();
            log.info("Sum screen type: " + sumDescription.getType());
        } catch (ParseException ex) {
            log.error(ex, ex);
        }
        log.info("Совершить еще один платеж на те же реквизиты?");
        DialogScreen dialog = null;
        dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,B.get("Dialog.payment.yet",environment.getLocale()),
                10,
                DC.cases(24,environment.getLocale()),
                UserCase.Cancel);
        // A fresh description carrying only the sum type is what reaches _startPayment, in place
        // of the one found in the scenario.
        sumDescription = new SumScreenDescription();
        if (sumType != null) {
            sumDescription.setType(sumType);
        } else {
            sumDescription.setType("sum");
        }
        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase uc) {
                log.info("User make choise " + uc);
                // Only Ok starts a repeat payment, and any other case returns to the main menu.
                // When the input module is not a BaseInputModule, Ok leads nowhere and no
                // navigation happens.
                if (uc == UserCase.Ok) {
                    if (environment.getInputModule() instanceof BaseInputModule) {
                        BaseInputModule bim = (BaseInputModule) environment.getInputModule();
                        // The commission from the session pack is preferred; the menu item's
                        // commission is used only when the pack has none.
                        Commission comm = Session.getInstance().getPack().getCommission() != null ? Session.getInstance().getPack().getCommission() : environment.getMenuItem().getCommission();
                        log.info("Go to payment module with environment: " + environment);
                        Pack pack = Session.getInstance().getPack();
                        pack.setCbc(null);
                        // The data of the first payment in the pack is reused, which makes this a
                        // payment with the same details. An empty payment list would throw here.
                        bim._startPayment(environment, sumDescription, Session.getInstance().getPack().getPayments().get(0).getData(), null, pack.getService(), comm);
                    }
                } else {
                    log.info("Goto main menu");
                    context.toMainMenu();
                    Logger.getLogger("pay").info(B.get("Module.finish",environment.getLocale()));
                }
            }
        });
        dialog.show(context.getShell());
    }

    private Set<Integer> getTogetherServiceIds(String src) {
        // Splits on commas, trims each part and skips parts that are not integers. For example
        // "12, 15,abc" gives {12, 15}, while null, empty or blank input gives null rather than an
        // empty set.
        if (src != null && !src.trim().isEmpty()) {
            String[] srvs = src.split(",");
            Set<Integer> res = new HashSet<Integer>();
            for (String s : srvs) {
                try {
                    res.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException nfe) {
                }
            }
            return res;
        } else {
            return null;
        }
    }

    /**
     * Tries the most specific localized file first: for path .../check and locale ru_RU it checks
     * check_ru_RU, then check_ru, then check. It returns only the file name of the first one that
     * exists, or null when none exists or either argument is null.
     */
    private static String getTemplateName(String path, Locale locale) {
        if (path != null && locale != null) {
            File file = new File(path + "_" + locale.getLanguage() + "_" + locale.getCountry());
            if (!file.exists()) {
                file = new File(path + "_" + locale.getLanguage());
            }
            if (!file.exists()) {
                file = new File(path);
            }
            if (file.exists()) {
                return file.getName();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
