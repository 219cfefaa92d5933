/*
 * Builds a '#'-separated text export of payment operations. printHeader gives one line of
 * localized labels. printOperations turns each operation into one 34-column row in the same order
 * as those labels. Group operations get that row plus a localized sub-header and one line per
 * child operation. Helpers render nested objects into fixed column counts, write "-" for missing
 * values, and wrap most values in double quotes so that multi-line cells (payment data, table
 * items, flags) stay in one field.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.module.PackUtility;
import ru.torteza.operation.CashlessData;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.TableItem;
import ru.torteza.service.comission.SumResult;

public class UnloaderPrintHelper {

    /**
     * Column separator used by the header, every row and every helper. Helpers that emit several
     * columns join them with it internally, so callers add only one separator after each helper's
     * output.
     */
    private static final String DELIMITER = "#";
    /**
     * One formatter is shared by all rows for both the operation date and the last-process time.
     * The pattern puts the time first, then two spaces, then day, month and a two-digit year.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss  dd.MM.yy");

    /**
     * Builds a header line of 34 labels, each looked up through B for the given locale, ending in
     * a newline. Its order must match the column order written by prepareOperation and
     * prepareGroupOperation, because only position ties a label to its value.
     */
    public static String printHeader(Locale locale) {
        return B.get("Admin.unload.payments.csv.idOperation", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.checkNumber", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.serviceType", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.service", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.commission", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.date", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.titles", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.form", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.views", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.keeper", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.change", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.sumResult.out", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.sumResult.outProv", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.sumResult.commission", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.sumResult.change", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.pinCode", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.pinCodeNominal", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.tableItems", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.point", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.dealer", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.paymentSystem", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.bank", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.copy", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.locale", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.paymentTool", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.cashlessData.cardNumber", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.cashlessData.client", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.cashlessData.terminal", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.cashlessData.systemTransaction", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.cashlessData.retrRefNumber", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.cashlessData.authIdentResponse", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.flags", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.unknownProcessResult", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.lastProcess", locale) + '\n';
    }

    /**
     * Only the first size entries are written, so size must not exceed ops.length. Each of those
     * entries must be non-null, since prepareOperation calls methods on it directly. The locale is
     * used only for the sub-header under group operations, and size 0 returns an empty string.
     */
    public static String printOperations(Operation[] ops, int size, Locale locale) {
        String result = "";
        for (int i = 0; i < size; i++) {
            // Group operations are recognized here so that their child lines get written; any
            // other Operation gets a single row.
            if (ops[i] instanceof GroupOperation) {
                result += prepareGroupOperation((GroupOperation) ops[i], locale);
            } else {
                result += prepareOperation(ops[i]);
            }
        }
        return result;
    }

    /**
     * Writes one line per operation, with null fields printed as "-" and the copy and
     * unknown-process flags as true or false. Names and pin fields are quoted, but point id,
     * dealer, payment system, bank and locale are not. lastProcess is handed to the formatter as a
     * number, which DateFormat reads as epoch milliseconds; zero prints as "-".
     */
    private static String prepareOperation(Operation o) {
        return o.getIdOperation() + DELIMITER
                + o.getCheckNumber() + DELIMITER
                + "\"" + ((o.getServiceType() != null) ? o.getServiceType().getName() : "-") + "\"" + DELIMITER
                + "\"" + ((o.getService() != null) ? o.getService().getName() : "-") + "\"" + DELIMITER
                + "\"" + ((o.getCommission() != null) ? o.getCommission().getName() : "-") + "\"" + DELIMITER
                + ((o.getDate() != null) ? sdf.format(o.getDate()) : "-") + DELIMITER
                + printPaymentData(o.getTitles(), o.getForm(), o.getViews()) + DELIMITER //3 columns
                + printKeeperSum(o.getKeeper()) + DELIMITER
                + printKeeperSum(o.getChange()) + DELIMITER
                + printSumResult(o.getSumResult()) + DELIMITER
                + "\"" + ((o.getPinCode() != null) ? o.getPinCode() : "-") + "\"" + DELIMITER
                + "\"" + ((o.getPinCodeNominal() != null) ? o.getPinCodeNominal().toString() : "-") + "\"" + DELIMITER
                + printTable(o.getTableItems()) + DELIMITER //1 column
                + ((o.getPoint() != null) ? o.getPoint().getId() : "-") + DELIMITER
                + ((o.getDealer() != null) ? o.getDealer().getName() : "-") + DELIMITER
                + ((o.getPaymentSystem() != null) ? o.getPaymentSystem().getName() : "-") + DELIMITER
                + ((o.getBank() != null) ? o.getBank().getName() : "-") + DELIMITER
                + String.valueOf(o.isCopy()) + DELIMITER
                + ((o.getLocale() != null) ? o.getLocale().toString() : "-") + DELIMITER
                + PackUtility.getPaymentTool(o.getPaymentTool()) + DELIMITER
                + printCashlessData(o.getCashlessData()) + DELIMITER //6 columns
                + printFlags(o.getFlags()) + DELIMITER
                + String.valueOf(o.isUnknownProcessResult()) + DELIMITER
                + ((o.getLastProcess() != 0) ? sdf.format(o.getLastProcess()) : "-") + '\n';
    }

    /**
     * Writes the same 34 columns as prepareOperation, except that the payment-data cells leave out
     * the "name" key. It then appends the group sub-header and one line per child operation.
     */
    private static String prepareGroupOperation(GroupOperation go, Locale locale) {
        String result = go.getIdOperation() + DELIMITER
                + go.getCheckNumber() + DELIMITER
                + "\"" + ((go.getServiceType() != null) ? go.getServiceType().getName() : "-") + "\"" + DELIMITER
                + "\"" + ((go.getService() != null) ? go.getService().getName() : "-") + "\"" + DELIMITER
                + "\"" + ((go.getCommission() != null) ? go.getCommission().getName() : "-") + "\"" + DELIMITER
                + ((go.getDate() != null) ? sdf.format(go.getDate()) : "-") + DELIMITER
                + printGroupPaymentData(go.getTitles(), go.getForm(), go.getViews()) + DELIMITER //3 columns
                + printKeeperSum(go.getKeeper()) + DELIMITER
                + printKeeperSum(go.getChange()) + DELIMITER
                + printSumResult(go.getSumResult()) + DELIMITER
                + "\"" + ((go.getPinCode() != null) ? go.getPinCode() : "-") + "\"" + DELIMITER
                + "\"" + ((go.getPinCodeNominal() != null) ? go.getPinCodeNominal().toString() : "-") + "\"" + DELIMITER
                + printTable(go.getTableItems()) + DELIMITER //1 column
                + ((go.getPoint() != null) ? go.getPoint().getId() : "-") + DELIMITER
                + ((go.getDealer() != null) ? go.getDealer().getName() : "-") + DELIMITER
                + ((go.getPaymentSystem() != null) ? go.getPaymentSystem().getName() : "-") + DELIMITER
                + ((go.getBank() != null) ? go.getBank().getName() : "-") + DELIMITER
                + String.valueOf(go.isCopy()) + DELIMITER
                + ((go.getLocale() != null) ? go.getLocale().toString() : "-") + DELIMITER
                + PackUtility.getPaymentTool(go.getPaymentTool()) + DELIMITER
                + printCashlessData(go.getCashlessData()) + DELIMITER //6 columns
                + printFlags(go.getFlags()) + DELIMITER
                + String.valueOf(go.isUnknownProcessResult()) + DELIMITER
                + ((go.getLastProcess() != 0) ? sdf.format(go.getLastProcess()) : "-") + '\n';
        // The sub-header is repeated under every group operation, so an export with several groups
        // contains it several times.
        result += printGroupHeader(locale);
        // Each child line starts with the separator, which leaves the first column empty. The
        // child's service name, outcome sum and commission therefore fall under the check number,
        // service type and service columns of the group row. getChildOperations must not return
        // null here.
        for (ChildOperation co : go.getChildOperations()) {
            result += DELIMITER
                    + "\"" + ((co.getTitles() != null && co.getForm().get("name") != null) ? co.getForm().get("name") : "-") + "\"" + DELIMITER
                    + "\"" + ((co.getSumOutcome() != null) ? co.getSumOutcome().toString() : "-") + "\"" + DELIMITER
                    + "\"" + ((co.getCommission() != null) ? co.getCommission().toString() : "-") + "\"" + '\n';
        }
        return result;
    }

    /**
     * Four columns laid out like the child lines: an empty first column, then localized labels for
     * service, outcome sum and commission.
     */
    private static String printGroupHeader(Locale locale) {
        return DELIMITER
                + B.get("Admin.unload.payments.csv.group.service", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.group.sumOutcome", locale) + DELIMITER
                + B.get("Admin.unload.payments.csv.group.sumCommission", locale) + '\n';
    }

    /**
     * Same layout as printPaymentData, with the "name" entries removed; see that method for how
     * the three aligned cells are built.
     */
    private static String printGroupPaymentData(Map<String, String> titles, Map<String, String> form, Map<String, String> views) {
        if (titles == null || form == null || views == null) {
            return "-" + DELIMITER + "-" + DELIMITER + "-";
        }
        String t = "\"";
        String f = "\"";
        String v = "\"";
        for (String key : titles.keySet()) {
            // the "name" field is left out of the group columns
            if (!"name".equals(key)) {
                t += "\n" + ((titles.get(key) != null) ? titles.get(key) : "-");
                f += "\n" + ((form.get(key) != null) ? form.get(key) : "-");
                v += "\n" + ((views.get(key) != null) ? views.get(key) : "-");
            }
        }
        t = t.replaceFirst("\\\n", "") + "\"";
        f = f.replaceFirst("\\\n", "") + "\"";
        v = v.replaceFirst("\\\n", "") + "\"";
        return t + DELIMITER + f + DELIMITER + v;
    }

    /**
     * Renders the three maps as three quoted multi-line cells that line up. Iteration follows the
     * key set of titles, and form and views are read by the same key, so line n of each cell
     * belongs to the same field. Keys present only in form or views are dropped. Example: titles
     * {acc=Account, amt=Amount}, form {acc=123} and views {acc=123, amt=5} give
     * "Account\nAmount"#"123\n-"#"123\n5". If any map is null, three "-" columns are returned.
     */
    private static String printPaymentData(Map<String, String> titles, Map<String, String> form, Map<String, String> views) {
        if (titles == null || form == null || views == null) {
            return "-" + DELIMITER + "-" + DELIMITER + "-";
        }
        String t = "\"";
        String f = "\"";
        String v = "\"";
        for (String key : titles.keySet()) {
            t += "\n" + ((titles.get(key) != null) ? titles.get(key) : "-");
            f += "\n" + ((form.get(key) != null) ? form.get(key) : "-");
            v += "\n" + ((views.get(key) != null) ? views.get(key) : "-");
        }
        // Every value was appended after a newline, so removing the first newline, just after the
        // opening quote, leaves the values separated by line breaks only. The pattern is a regex
        // escape of the newline character. With empty titles, each cell comes out as two quotes.
        t = t.replaceFirst("\\\n", "") + "\"";
        f = f.replaceFirst("\\\n", "") + "\"";
        v = v.replaceFirst("\\\n", "") + "\"";
        return t + DELIMITER + f + DELIMITER + v;
    }

    /**
     * Both the keeper and its sum are optional; if either is missing the result is "-", otherwise
     * the sum's toString in quotes.
     */
    private static String printKeeperSum(Keeper k) {
        if (k == null || k.getSum() == null) {
            return "-";
        }
        return "\"" + k.getSum().toString() + "\"";
    }

    /**
     * Always writes four columns (out, outProv, commission, change) so the row keeps its width. A
     * null SumResult or any null part gives "-" in that position; for example, if only out is set
     * to 10 the result is "10"#-#-#-.
     */
    private static String printSumResult(SumResult sr) {
        if (sr == null) {
            return "-" + DELIMITER + "-" + DELIMITER + "-" + DELIMITER + "-";
        }
        String res = "";
        if (sr.getOut() != null) {
            res += "\"" + sr.getOut().toString() + "\"" + DELIMITER;
        } else {
            res += "-" + DELIMITER;
        }

        if (sr.getOutProv() != null) {
            res += "\"" + sr.getOutProv().toString() + "\"" + DELIMITER;
        } else {
            res += "-" + DELIMITER;
        }

        if (sr.getCommission() != null) {
            res += "\"" + sr.getCommission().toString() + "\"" + DELIMITER;
        } else {
            res += "-" + DELIMITER;
        }

        // The last column has no trailing separator, because the caller adds the one that follows
        // it.
        if (sr.getChange() != null) {
            res += "\"" + sr.getChange().toString() + "\"";
        } else {
            res += "-";
        }

        return res;
    }

    /**
     * Produces one quoted cell that lists each item as "title: value" on its own line. A null
     * array gives "-", and an empty array gives two quotes.
     */
    private static String printTable(TableItem[] tis) {
        if (tis == null) {
            return "-";
        }
        String res = "\"";
        for (TableItem ti : tis) {
            res += "\n" + ti.getTitle() + ": " + ti.getValue();
        }
        res = res.replaceFirst("\\\n", "") + "\"";
        return res;
    }

    /**
     * Writes six columns in header order: card number, client, terminal, system transaction,
     * retrRefNumber and authIdentResponse. Null data gives six "-" columns, and any null field
     * gives "-" in its own place.
     */
    private static String printCashlessData(CashlessData cd) {
        if (cd == null) {
            return "-" + DELIMITER + "-" + DELIMITER + "-" + DELIMITER
                    + "-" + DELIMITER + "-" + DELIMITER + "-";
        }
        String res = "";

        if (cd.getCardNumber() != null) {
            res += "\"" + cd.getCardNumber() + "\"" + DELIMITER;
        } else {
            res += "-" + DELIMITER;
        }

        if (cd.getClient() != null) {
            res += "\"" + cd.getClient() + "\"" + DELIMITER;
        } else {
            res += "-" + DELIMITER;
        }

        if (cd.getTerminal() != null) {
            res += "\"" + cd.getTerminal() + "\"" + DELIMITER;
        } else {
            res += "-" + DELIMITER;
        }

        if (cd.getSystemTransaction() != null) {
            res += "\"" + cd.getSystemTransaction() + "\"" + DELIMITER;
        } else {
            res += "-" + DELIMITER;
        }

        if (cd.getRetrRefNumber() != null) {
            res += "\"" + cd.getRetrRefNumber() + "\"" + DELIMITER;
        } else {
            res += "-" + DELIMITER;
        }

        if (cd.getAuthIdentResponse() != null) {
            res += "\"" + cd.getAuthIdentResponse() + "\"";
        } else {
            res += "-";
        }

        return res;
    }

    /**
     * Names each set bit from a fixed list (0x1, 0x2, then 0x10 through 0x200) on its own line
     * inside one quoted cell; other bits are ignored. For flags 0x22 the cell is
     * "DOC_COPY\nFISCAL_PAYMENT". When none of the listed bits is set, the unquoted text No flags
     * set is returned.
     */
    private static String printFlags(int flags) {
        String res = "";
        if ((flags & 1) > 0) {
            res += "\nDOC_NOT_PRINTED";
        }
        if ((flags & 2) > 0) {
            res += "\nDOC_COPY";
        }
        if ((flags & 0x10) > 0) {
            res += "\nONLINE_PAYMENT";
        }
        if ((flags & 0x20) > 0) {
            res += "\nFISCAL_PAYMENT";
        }
        if ((flags & 0x40) > 0) {
            res += "\nFRAUD_BLOCKING";
        }
        if ((flags & 0x80) > 0) {
            res += "\nSMS_AGREE";
        }
        if ((flags & 0x100) > 0) {
            res += "\nSAFE_SERVICE";
        }
        if ((flags & 0x200) > 0) {
            res += "\nSEND_SMS_CHECK";
        }

        // Each name was added with a leading newline, so dropping the first one removes the
        // otherwise empty first line of the cell.
        res = res.replaceFirst("\\\n", "");

        if (res.equals("")) {
            return "No flags set";
        } else {
            return "\"" + res + "\"";
        }

    }

}
