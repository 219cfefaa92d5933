/*
 * Null-tolerant emptiness checks for Sum values, and a total over a list of them.
 */
package ru.torteza.system.util;

import java.util.List;

import ru.torteza.cash.Sum;

public class FinUtils {

    public static boolean isNotEmpty(Sum sum) {
        return sum!=null && !sum.isEmpty();
    }

    public static boolean isEmpty(Sum sum) {
        return sum==null || sum.isEmpty();
    }

    public static Sum calcTotal(List<Sum> sums) {
        int total = 0;
        if (sums==null || sums.isEmpty())
            return new Sum(total);
        // Adds each element's basic sum into an int. A null or empty list gives Sum(0), but a null
        // element throws.
        for (Sum sum:sums) {
            total += sum.getBasicSum();
        }
        return new Sum(total);
    }
    

}
