/*
 * Hands out a random UUID session id and keeps returning it until more than five minutes (300000
 * ms) pass, then generates a new one.
 */
package ru.torteza.module.payment.lending;

import java.util.Date;
import java.util.UUID;

public class SessionGenerator {
    public static final long LIFE_TIME = 5 * 60 * 1000;

    private Date lastGen;
    private String session;
    public synchronized String getSession() {
        Date now = new Date();
        if (lastGen == null || (now.getTime() - lastGen.getTime() > LIFE_TIME)) {
            lastGen = now;
            session = UUID.randomUUID().toString();
        }
        return session;
    }
}
