/*
 * Before a cash payout that is not cancelled, this module runs up to two chained asynchronous
 * fiscal requests, each answered through a listener callback. The first listener checks the reply
 * for a non-empty agent code. If there is one, it stores the code and sends a second request,
 * whose reply is merged into the data. Otherwise, and on any restore, empty placeholders are
 * written. Both listeners change the first payment's data map, and each path ends in the base
 * class payout, so that payout always runs after the map is filled.
 */
package ru.torteza.module.payment;

import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.FiscalRequestListener;
import ru.torteza.module.input.FiscalRequestTask;
import ru.torteza.module.input.advanced.TaskAdapter;

public class FPCashPaymentModule extends CashPaymentModule{

    public static final String FP_TRANSACTION_ID = "fp_transaction_id";
    public static final String UNIC_AGENT_CODE = "unicAgentCode";

    public FPCashPaymentModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void startPayout(Environment environment) {
        Pack pack = Session.getInstance().getPack();
        // Only the first payment's data map is used, so the pack must hold at least one payment or
        // get(0) throws.
        Map<String, Object> data = pack.getPayments().get(0).getData();

        if (!pack.isCancel()) {
            FiscalRequestListener l = new LocalFiscalRequestListener(environment, data);
            RequestTask(l, data, pack);
        } else {
            // A cancelled pack skips the fiscal requests and goes straight to the inherited
            // payout.
            super.startPayout(environment);
        }
    }

    private class LocalFiscalRequestListener implements FiscalRequestListener {

        private final Environment environment;
        private final Map<String, Object> data;

        LocalFiscalRequestListener(Environment environment, Map<String, Object> data) {
            if (data == null) throw new IllegalArgumentException("Data is null");
            this.environment = environment;
            this.data = data;
        }

        @Override
        public void onResult(Map<String, Object> resData) {
            log.info("Registration request ended in success, get unic agent code");
            Object obj = resData.get(UNIC_AGENT_CODE);
            if (obj instanceof InputElement) {
                InputElement unicCode = (InputElement) obj;
                log.info("Unic agent code received, checking value for emptiness");
                // Both the value and the original value must be non-null and non-empty, or the
                // code counts as missing.
                if (unicCode.getValue() != null && !unicCode.getValue().isEmpty() && unicCode.getOriginalValue() != null && !unicCode.getOriginalValue().isEmpty()) {
                    log.info("\u0421hecking unic agent code for emptiness is ok, add to data");
                    data.put(UNIC_AGENT_CODE, unicCode);
                    Pack pack = Session.getInstance().getPack();
                    LocalFiscalRequestOkListener l = new LocalFiscalRequestOkListener(environment, data);
                    // The second request gets the same map, which now holds the agent code, so its
                    // reply can be merged next to it.
                    RequestTask(l, data, pack);
                    return;
                }
            }
            log.info("Unic agent code to data empty, put null code data");
            PutEmptyCodeData(data);
            // The qualified super call runs the base payout; a plain startPayout would go back to
            // the override and start the request chain again.
            FPCashPaymentModule.super.startPayout(environment);
        }

        @Override
        public void onRestore(String messageId) {
            PutEmptyCodeData(data);
            FPCashPaymentModule.super.startPayout(environment);
        }
    }

    private class LocalFiscalRequestOkListener implements FiscalRequestListener {

        private final Environment environment;
        private final Map<String, Object> data;

        LocalFiscalRequestOkListener(Environment environment, Map<String, Object> data) {
            if (data == null) throw new IllegalArgumentException("Data is null");
            this.environment = environment;
            this.data = data;
        }

        @Override
        public void onResult(Map<String, Object> resData) {
            log.info("Add fiscal request data to payment");
            // putAll overwrites any keys from the first stage that the reply repeats.
            data.putAll(resData);
            FPCashPaymentModule.super.startPayout(environment);
        }

        @Override
        public void onRestore(String messageId) {
            log.info("Add empty transaction id request data to payment");
            // Only the transaction id gets a placeholder here, because the agent code was already
            // stored in the first stage.
            data.put("fp_transaction_id", new InputElement("fp_transaction_id", ""));
            FPCashPaymentModule.super.startPayout(environment);
        }
    }

    private void RequestTask(FiscalRequestListener l, Map<String, Object> data, Pack pack){
        log.info("Start execute method");
        // The executor runs the task asynchronously, so the payout goes on from the listener
        // callback and not from this method.
        context.getTaskExecutor().execute(new TaskAdapter(
                new FiscalRequestTask(pack.getService().getId(), context, l,
                        data, null, pack.getSumResult().getOut(), pack.getSumResult().getCommission()), environment.getLocale()));

    }

    /**
     * Empty-string elements make sure both keys exist for later steps even when no fiscal data
     * came back.
     */
    private void PutEmptyCodeData(Map<String, Object> data){
        log.info("Add empty fiscal request data to payment");
        data.put(FP_TRANSACTION_ID, new InputElement("fp_transaction_id", ""));
        data.put(UNIC_AGENT_CODE, new InputElement("unicAgentCode", ""));
    }


}
