/*
 * Background task that asks the server connector to hold a sum, retrying on connector failures.
 * Its execute returns either a HoldResponse stamped with the session id or the last
 * ConnectorException. onResult expects that value and sends accepted hold statuses to the
 * listener's onResult and everything else to onError.
 */
package ru.torteza.module.payment.lending;

import i18n.B;

import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.hold.HoldResult;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.HoldResponse;
import ru.torteza.system.util.ThreadUtil;

public class HoldTask implements Task {
    /**
     * Up to five hold calls per execute. With a one-second pause after each failure but the last,
     * a request that keeps failing makes five calls and waits about four seconds in all.
     */
    private static final int ATTEMPTS = 5;

    private final Logger log;

    private final PaymentSource paymentSource;
    private final Sum sum;
    private final short idService;
    private final String pma;
    private final String token;
    private final Map<String, InputElement> attr;
    private final Locale locale;
    private final ApplicationContext context;
    private final HoldResultListener listener;

    public HoldTask(PaymentSource paymentSource,
                    Sum sum,
                    short idService,
                    String pma,
                    String token,
                    Map<String, InputElement> attr,
                    Locale locale,
                    ApplicationContext context,
                    HoldResultListener listener) {

        this.paymentSource = paymentSource;
        this.sum = sum;
        this.idService = idService;
        this.pma = pma;
        this.token = token;
        this.attr = attr;
        this.locale = locale;
        this.context = context;
        this.listener = listener;

        this.log = Logger.getLogger("pay");
    }

    @Override
    public String getMessage() {
        return B.get("Request.hold.wait", locale);
    }

    @Override
    public Object execute() {
        // A fresh generator per execute, so retries within one run reuse the same session id
        // unless more than five minutes pass after it was made.
        SessionGenerator generator = new SessionGenerator();
        HoldResponse rs = null;
        for (int i = 0; i < ATTEMPTS; i++) {
            try {
                log.info("Process hold request. Attempt " + (i + 1));
                String session = generator.getSession();
                rs = context.getServerConnector().hold(session, paymentSource, sum, idService, pma, token, attr);
                // The session id is stored on the response so the module can record it with the
                // hold.
                rs.setSession(session);
                log.info("Request succeeded");
                break;
            } catch (ConnectorException ex) {
                // On the last failed attempt the exception itself is returned instead of a
                // response, and onResult reports it as onError(null).
                if (i == ATTEMPTS - 1) return ex;
                ThreadUtil.sleep(1000); // sleep 1 sec
            }
        }
        return rs;
    }

    @Override
    public void onResult(Object object) {
        log.info("Result: " + object);
        if (object instanceof HoldResponse) {
            HoldResponse hr = (HoldResponse)object;
            if (checkResult(hr.getResult()))
                listener.onResult(hr);
            else listener.onError(hr.getResult());
        } else {
            listener.onError(null);
        }
    }

    /**
     * Authorisation and capture, whether new or already done before, count as success; any other
     * status, including null, goes to onError.
     */
    private boolean checkResult(HoldResult hr) {
        return hr == HoldResult.AUTH_SUCCESS || hr == HoldResult.AUTH_BEFORE
                || hr == HoldResult.CAPTURE_SUCCESS ||hr == HoldResult.CAPTURED_BEFORE;
    }

}
