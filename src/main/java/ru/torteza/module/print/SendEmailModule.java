/*
 * Shows an email-entry screen and sends a rendered payment receipt to the address typed there,
 * using JavaMail. isNeedSendCheckToEmail decides whether a receipt should go by email at all.
 * openEmailInputScreen stores the context, device type and operation in the shared instance's
 * fields, then builds the screen from the "begin" screen of the email scenario. It attaches a
 * listener that calls sendCheck on the "next" action. sendCheck reads those stored fields, so
 * openEmailInputScreen must run first. It renders the check to an HTML file, attaches the file to
 * a message and tries to send it up to five times.
 */
package ru.torteza.module.print;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

import ru.torteza.input.model.InputElement;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.adv.AdvExtractor;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderFactory;
import ru.torteza.hardware.device.print.render2.op.OperationRender;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.template.UtilityHelper;
import ru.torteza.operation.Operation;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;
import ru.torteza.reference.email.Auth;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public class SendEmailModule {

    /**
     * Set by openEmailInputScreen through getInstance() and read later by the inner listener when
     * it renders and sends the check.
     */
    private ApplicationContext context;
    private DeviceType deviceType;
    private Operation operation;
    private Logger log = Logger.getLogger("print");

    private static SendEmailModule instance;

    /**
     * Lazily created; synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SendEmailModule getInstance() {
        if (instance == null) {
            instance = new SendEmailModule();
        }
        return instance;
    }

    /**
     * Checks run in order and the first match wins. When the dialog setting is null the result is
     * true even if flag 0x200 is set. If the dialog is false, paper is required (1) and the
     * printer reports paper end, the result is true. If the dialog is false and the printer is
     * fine, the result is false.
     */
    public static boolean isNeedSendCheckToEmail(Operation printOperation, Service srv, PrinterStatus lastStatus) {
        if (srv.getPrintCheckDialog() == null) {
            return true; // без диалога отправки на email (значит тоже нужно отправлять)
        }
        if ((printOperation.getFlags() & 0x200) > 0) {
            return false; // с флагом 0x200 на email не отправляем
        }
        if (!srv.getPrintCheckDialog() && srv.getPaperRequire().shortValue() == 1
                && (lastStatus.isError() || lastStatus.isPaperEnd())) {
            return true; // если сервис требует печать, а принтер недоступен,
            // то чек нужно отослать на email
        }
        if (srv.getPrintCheckDialog()) {
            return true; // отсылаем сразу
        }
        return false;
    }

    /**
     * 1. Выбор листа службы EMAIL
     * 2. Служба EMAIL содержит:
     * - поле ввода EMAIL
     * - кнопки "назад", "начать действие"
     * 3. На кнопку "начать действие" происходит отправка чека на EMAIL
     *
     * @param currentEnvironment
     */
    public void openEmailInputScreen(
            Environment currentEnvironment, final ApplicationContext ncontext,
            DeviceType dt, Operation noperation) {
        // Any failure while building the screen, including an unknown screen type, is only logged
        // by message and no screen is shown.
        try {
            // Assigns the fields of the shared instance, which the listener's sendCheck later
            // reads.
            getInstance().context = ncontext;
            getInstance().deviceType = dt;
            getInstance().operation = noperation;
            // Загружаем сценарий
            UtilityHelper utilityHelper = new UtilityHelper("templates/email");
            Scenario s = utilityHelper.getScenario(currentEnvironment.getLocale());
            AdvancedScreenDescription asd = s.getScreenById("begin");
            ScreenDescription sd = asd.getDescription();
            // Формируем кнопки
            Map<String, ButtonInit> buttons = new HashMap<>();
            // One button per scenario action, keyed by action type; if two actions share a type,
            // the later one replaces the earlier in the map.
            for (Action a : asd.getActionMap().getActions()) {
                buttons.put(a.getType(), new ButtonInit(a.getTitle()));
            }
            sd.setButtons(buttons);

            ComplexScreenListener listener = new EmailInputScreenListener(context);
            listener.setEnvironment(currentEnvironment);
            // Открываем и заполняем экран
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType());

            // A screen type with no registered screen is turned into an InitException so it
            // reaches the catch below.
            if (cs == null) {
                throw new InitException("Can't get screen type: " + sd.getType());
            }
            cs.setListener(listener);
            cs.init(ScreenHelper.processBack(sd, true, false),
                    InitModuleHelper.buildScreenInit(currentEnvironment, null));
            // Показываем его
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (Exception ex) {
            Logger.getLogger("print").error(ex.getMessage());
        }
    }

    private class EmailInputScreenListener extends ComplexScreenListener {

        public EmailInputScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, final Map<String, Object> data, Runnable cancelListener) {
            // Only the "next" action triggers sending; every other action is ignored by this
            // listener.
            if (ActionType.isNext(action)) {
                Object value = data.get("email");
                // The field may arrive as an InputElement or a plain String. A missing value
                // becomes null, and email.trim() in sendCheck then throws inside its try, where it
                // is logged.
                String email = value instanceof InputElement ? ((InputElement) value).getValue() : (String) value;
                sendCheck(email);
            }
        }

        /**
         * Inline settings from Auth take precedence over the mail-server.properties file, unless
         * they are blank. The file is opened only when the inline settings are blank; if it is
         * missing then, the exception is logged and an empty Properties is returned.
         */
        private Properties getMailProperties(Auth auth) throws Exception {
            Properties props = new Properties();

            // The reader is created only when inline settings are non-null, and try-with-resources
            // skips closing a null resource. Settings of only whitespace count as blank, so the
            // file is read instead.
            try (StringReader strReader = auth != null && auth.getEmailSettings() != null
                         ? new StringReader(auth.getEmailSettings()) : null) {

                if (auth==null || auth.getEmailSettings()==null || auth.getEmailSettings().trim().isEmpty()) {
                    try (FileInputStream fis = new FileInputStream(PathUtils.getAppHome() +
                            "/resources/mail-server.properties")) {
                        props.load(fis);
                    }
                } else{
                    props.load(strReader);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            return props;
        }

        private void sendCheck(String email) {
            Auth auth = null;
            Point point = null;

            try {
                // If either lookup fails, auth and point stay null. Rendering still happens, but
                // sending later fails and is logged.
                auth = ReferenceManager.getInstance().getAuth();
                point = ReferenceManager.getInstance().getPoint();
            } catch (ReferenceException ex) {
                log.error("Ошибка получения параметров авторизации почты", ex);
            }

            RenderData data = new RenderData();
            // The advertisement is looked up by service id and put into the render data only when
            // one exists.
            CheckAdv adv = AdvExtractor.extractCheckAdv(operation.getService().getId());
            if (operation.getService() != null) {
                data.setAdvertisement(adv == null ? null : adv.getContent());
            }
            data.setRenderName(operation.getService().getCheckRender());
            OperationRender render = RenderFactory.createOperationRender(deviceType,
                    data != null ? data.getRenderName() : null,
                    operation.getLocale());

            log.info("Пробую рендерить чек");
            // Only the first string of the render result is used, as the HTML body of the
            // attachment.
            String[] res = render.process(operation, data);
            // A null or empty result means there is nothing to attach, so the method returns
            // before touching the file or mail settings.
            if (res == null || (res != null && res.length == 0)) {
                log.info("Архив пустой. Отправлять нечего");
                return;
            }

            PrintWriter pw = null;
            // The same file is overwritten on every send. It must still exist when Transport.send
            // reads it through the FileDataSource below.
            File htmlFile = new File(PathUtils.getAppHome() + File.separator + "templates" + File.separator + "check.html");
            try {
                pw = new PrintWriter(htmlFile);
                pw.write(res[0]);
            } catch (FileNotFoundException ex) {
                log.error(ex, ex);
                return;
            } finally {
                // Closing here flushes the written HTML before the file is attached. A null writer
                // means the file could not be opened, and the catch above has already returned.
                try {
                    if (pw != null) {
                        pw.close();
                    } else {
                        log.error("Can't open check.html. Print writer is null.");
                    }
                } catch (Exception ex) {
                    log.error(ex, ex);
                }
            }
            // Size uses integer division, so a 1500-byte file logs as 1 Kb.
            log.info("Файл для загрузки: " + htmlFile + ", размер=" + htmlFile.length() / 1024 + " Kb");
            log.info("Пробую отправить");
            try {
                // отправляем чек с помощью JavaMail API
                Properties props = getMailProperties(auth);
                // открываем сессию
                Session session = Session.getInstance(props, new MailAuthenticator(auth));
                MimeMessage message = new MimeMessage(session);
                // A mail.from property overrides the Auth user as the sender address.
                String mailFrom = props.getProperty("mail.from");
                // A null Auth throws here, before any send, into the outer catch that logs it.
                if (auth != null) {
                    message.setFrom(new InternetAddress(mailFrom != null ? mailFrom : auth.getUser()));
                } else {
                    throw new Exception("Empty mail authentication options");
                }
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(email.trim()));
                // The subject is encoded as UTF-8 so the Cyrillic text survives transport.
                message.setSubject("Чек платежа", "utf-8");

                MimeMultipart mimeMultipart = new MimeMultipart();
                MimeBodyPart mimeBodyPart = new MimeBodyPart();
                DataSource source = new FileDataSource(htmlFile);
                mimeBodyPart.setDataHandler(new DataHandler(source));
                // The attachment name includes the point id; a null point throws here and is
                // caught by the outer catch.
                mimeBodyPart.setFileName("check_" + point.getId() + ".html");
                mimeMultipart.addBodyPart(mimeBodyPart);
                message.setContent(mimeMultipart);

                // пытаемся отправить до 5 раз
                for (int i = 0; i < 5; i++) {
                    log.info("Попытка отсылки почты № " + i);
                    try {
                        Transport.send(message);
                        log.info("Успешно отправлено");
                        return;
                    } catch (MessagingException ex) {
                        log.error("Неудачная попытка отсылки", ex);
                    }
                    ThreadUtil.sleep(20000);

                    if (i == 4) {
                        throw new Exception("Failed to send mail");
                    }
                }
            } catch (Exception ex) {
                log.error("Ошибка при отправке логов", ex);
            }
        }
    }

    /**
     * Built even when Auth is null, but sendCheck throws before any send in that case, so
     * credentials are only requested with a non-null Auth.
     */
    private class MailAuthenticator extends Authenticator {
        private Auth auth;

        public MailAuthenticator(Auth auth) {
            this.auth = auth;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(auth.getUser(), auth.getPassword());
        }
    }
}
