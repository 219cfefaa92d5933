/*
 * Replaces the card-writing and result steps of the Azersu smart-card flow but keeps its online
 * server request in ProcessTask.execute. The anonymous task returned by createProcessTask writes
 * the whole payment data to the card, and its onResult ends processing through processingFinished
 * instead of zeroing the sums and re-entering _process.
 */
package ru.torteza.module.processing;

import java.util.Map;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.hdwbridge.HardwareException;
import ru.torteza.hdwbridge.sc.CardOperation;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.input.advanced.CardProcessorStore;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;

public class AzerigasCardProcessingModule extends AzersuCardProcessingModule {

    public AzerigasCardProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected Task createProcessTask(Sum out) {
        return new AzersuCardProcessingModule.ProcessTask(out) {

            // Every entry of the payment data goes to the card, and ieDataToCard and ieReceipt are
            // ignored, so missing server items do not stop the write.
            @Override
            protected Object postExecute(InputElement ieDataToCard, InputElement ieReceipt, Operation operation,
                                         Map<String, Object> data) throws HardwareException {
                // данные для записи на карту
                Map<String, String> params = StoreHelper.convertDep(data);

                CardProcessorStore cpStore = CardProcessorStore.getInstance();
                SmartCardProcessor processor = cpStore.getProcessor();
                // A HardwareException here reaches execute, which returns ERROR_WRITE_TO_CARD.
                processor.process(crd, new CardOperation(opr.getBasicSum(), params));
                return STATUS_OK;
            }

            public void onResult(Object object) {
                log.info("Processing result: " + object);
                Pack pack = Session.getInstance().getPack();
                if (object instanceof Integer) {
                    int errorCode = ((Integer)object).intValue();
                    // A failed card write is treated like success: all three codes finish with an
                    // Ok result.
                    switch (errorCode) {
                        case STATUS_OK:
                        case ERROR_PAY_DATA:
                        case ERROR_WRITE_TO_CARD:

                            // всё OK. переключиться на печать, или далее.
                            processingFinished(new ProcessingResult(ProcessingResultType.Ok),
                                    PaymentHelper.convert(pack, environment, context));
                            break;
                        // execute has already shown the dialog, started a payout or called
                        // processingFinished before returning this code.
                        case ERROR_PAY_REQUEST:
                            // Обнаружена ошибка при обработке
                            break;
                        default:
                            break;
                    }
                } else if (object instanceof Throwable) {
                    Throwable ex = (Throwable)object;
                    log.error(ex, ex);

                    // An exception finishes with a null result and does not cancel the pack.
                    processingFinished((ProcessingResult)null,
                            PaymentHelper.convert(pack, environment, context));
                }

                // Reached for every result, including unknown codes and other object types.
                cardReaderRelease();
            }
        };
    }
}
