package ru.torteza.application.system;

import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.queue.Queue;

/**
 * Sends risk factors to the queue only when they differ from the last set sent; the first run
 * always sends.
 */
public class RfRunnable implements Runnable {

    private final Queue queue;

    private EnvRiskFactors last;

    public RfRunnable(Queue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        EnvRiskFactors erf = PcInfoCollector.getEvnRiskFactors();
        // Если текущий набор правил отличается от предыдущего,
        // то отправляем серверу новый набор
        if (!erf.equals(last)) {
            last = erf;
            queue.setEnvRiskFactors(erf);
        }
    }
}
