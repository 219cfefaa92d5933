/*
 * Serializable snapshot of one statistics period: its start time, set on construction, and a
 * mutable map of counters keyed by id and event type that callers change in place through getStat.
 */
package ru.torteza.application.statistic.adv;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.reference.adv.AdvStatistic;

public class StoreData implements Serializable {

    /**
     * A fixed version id keeps previously saved files readable after compatible class changes.
     */
    static final long serialVersionUID = -6454088390866263390L;

    private Date from;
    private Map<String, AdvStatistic> stat;

    public StoreData() {
        from = new Date();
        stat = new HashMap<String, AdvStatistic>();
    }

    public Date getFrom() {
        return from;
    }

    public Map<String, AdvStatistic> getStat() {
        return stat;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[");
        sb.append("date=").append(from).append(", stat=").append(stat);
        sb.append("]");
        return sb.toString();

    }
}
