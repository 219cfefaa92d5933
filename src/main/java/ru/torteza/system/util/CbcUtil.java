/*
 * Rewrites an Operation being cancelled so that its money is paid back. Each method rebuilds the
 * SumResult and puts the refund into a new Keeper as payback, set as the operation's change. The
 * variants differ in whether they issue a PIN through PinCodeGenerator, what nominal the PIN
 * carries, whether the refund comes from the keeper or from a stored SumResult, and whether a Pack
 * is updated too. Every method rejects a null operation; apart from cancelOperationToSave, each
 * changes nothing when the operation has no Keeper.
 */
package ru.torteza.system.util;

import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;

public class CbcUtil {

    public static void cancelOperation(Operation operation) {
        if (operation == null) {
            throw new IllegalArgumentException("Operation не может быть null");
        }
        Keeper keeper = operation.getKeeper();
        if (keeper != null) {
            // A new PIN is generated here every time, replacing any earlier one, unlike the online
            // variants below.
            operation.setPinCode(PinCodeGenerator.generate());
            if (operation.getSumResult() != null) {
                // Read before setSumResult below replaces the result. The nominal is out plus
                // commission, for example 90 + 10 gives 100. Without a result, the nominal is left
                // as it was.
                operation.setPinCodeNominal(operation.getSumResult().getOut().add(operation.getSumResult().getCommission()));
            }
            // Keeps the deposited cash and cashless amounts, zeroes the next three amounts, puts
            // the keeper's whole sum in the sixth position and leaves the last two null.
            SumResult sumResult = new SumResult(
                    keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0),
                    new Sum(0), keeper.getSum(), null, null);
            operation.setSumResult(sumResult);
            Keeper change = new Keeper();
            change.addPayback(keeper.getSum(), keeper.isProtected());
            operation.setChange(change);
        }
    }

    public static void cancelOperationToSave(Operation operation) {
        if (operation == null) {
            throw new IllegalArgumentException("Operation не может быть null");
        }
        SumResult sr = operation.getSumResult();
        if (sr != null) {
            // Keeps cash, cashless, change and commService, and puts out plus commission into both
            // the third and fourth amounts. For example, out 90 and commission 10 give 100 in
            // both.
            SumResult sumResult = new SumResult(
                    sr.getCash(), sr.getCashLess(), sr.getOut().add(sr.getCommission()),
                    sr.getOut().add(sr.getCommission()), new Sum(0), sr.getChange(), null, sr.getCommService());
            operation.setSumResult(sumResult);
            operation.setCommission(new Commission(1));
            // Sets bit 0x100 and keeps all other flags.
            operation.setFlags(operation.getFlags() | 0x100);
        }
    }

    public static void cancelOnlineOperationWithPIN(Operation operation, Pack pack) {
        if (operation == null) {
            throw new IllegalArgumentException("Operation не может быть null");
        }
        Keeper keeper = operation.getKeeper();
        if (keeper != null) {
            // A PIN issued earlier is kept, so repeating the cancel keeps the same code; a PIN is
            // generated only when none exists.
            if (operation.getPinCode() == null) {
                operation.setPinCode(PinCodeGenerator.generate());
            }
            operation.setPinCodeNominal(keeper.getSum());
            // Created after the PIN is ensured, so the card carries that code with the keeper's
            // full sum.
            pack.setCbc(new CashBackCard(operation.getPinCode(), keeper.getSum()));
            SumResult sumResult = new SumResult(
                    keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0),
                    new Sum(0), keeper.getSum(), null, null);
            operation.setSumResult(sumResult);
            Keeper change = new Keeper();
            change.addPayback(keeper.getSum(), keeper.isProtected());
            operation.setChange(change);
            // The refund is held on the operation, so the pack's own change is reset to zero.
            if (pack != null && pack.getSumResult() != null) {
                pack.getSumResult().setChange(new Sum(0));
            }
        }
    }

    /**
     * Takes the refund from the pack's SumResult rather than from the keeper. It returns false
     * when out plus commission is empty, because there is nothing to pay back, and returns true
     * after a refund and also when the operation has no Keeper.
     */
    public static boolean cancelOnlineOperationWithPINAfterReboot(Operation operation, Pack pack) {
        if (operation == null) {
            throw new IllegalArgumentException("Operation не может быть null");
        }
        Keeper keeper = operation.getKeeper();
        if (keeper != null) {
            //сумма к возврату
            SumResult sr = pack.getSumResult();
            if (sr.getOut().add(sr.getCommission()).isEmpty()) {
                return false;
            }
            if (operation.getPinCode() == null) {
                operation.setPinCode(PinCodeGenerator.generate());
            }
            operation.setPinCodeNominal(sr.getOut().add(sr.getCommission()));
            // Cash and cashless are zeroed here; only the refund, for example out 90 + commission
            // 10 = 100, is kept in the sixth position.
            SumResult sumResult = new SumResult(
                    new Sum(0), new Sum(0), new Sum(0), new Sum(0),
                    new Sum(0), sr.getOut().add(sr.getCommission()), null, null);
            operation.setSumResult(sumResult);
            Keeper change = new Keeper();
            change.addPayback(sr.getOut().add(sr.getCommission()), keeper.isProtected());
            operation.setChange(change);
        }
        return true;
    }

    public static void cancelOnlineOperationAfterReboot(Operation operation) {
        if (operation == null) {
            throw new IllegalArgumentException("Operation не может быть null");
        }
        Keeper keeper = operation.getKeeper();
        if (keeper != null) {
            if (operation.getPinCode() == null) {
                operation.setPinCode(PinCodeGenerator.generate());
            }
            // Unlike the other variants, the nominal and payback are the current result's out
            // alone, without commission, and the SumResult itself is not replaced.
            operation.setPinCodeNominal(operation.getSumResult().getOut());
            Keeper change = new Keeper();
            change.addPayback(operation.getSumResult().getOut(), keeper.isProtected());
            operation.setChange(change);
        }
    }

    public static void cancelOperationArabicWithoutPIN(Operation operation, Environment env) {
        if (operation == null) {
            throw new IllegalArgumentException("Operation не может быть null");
        }
        Keeper keeper = operation.getKeeper();
        if (keeper != null) {
            SumResult sumResult = new SumResult(
                    keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0),
                    new Sum(0), keeper.getSum(), null, null);
            operation.setSumResult(sumResult);
            Keeper change = new Keeper();
            change.addPayback(keeper.getSum(), keeper.isProtected());
            operation.setChange(change);
            // Copies the refund onto the session's current Pack, with the first amount zeroed and
            // the keeper sum in the second and sixth positions. The pack then shares the same
            // change Keeper as the operation and is marked cancelled, but no PIN is issued.
            Session.getInstance().getPack().setSumResult(new SumResult(new Sum(0), keeper.getSum(), new Sum(0), new Sum(0), new Sum(0), keeper.getSum(), null, null));
            Session.getInstance().getPack().setChange(change);
            Session.getInstance().getPack().setCancel(true);
        }
    }

    public static void cancelOperationArabic(Operation operation) {
        if (operation == null) {
            throw new IllegalArgumentException("Operation не может быть null");
        }
        Keeper keeper = operation.getKeeper();
        if (keeper != null) {
            operation.setPinCode(PinCodeGenerator.generate());
            if (operation.getSumResult() != null) {
                operation.setPinCodeNominal(operation.getSumResult().getOut().add(operation.getSumResult().getCommission()));
            }
            SumResult sumResult = new SumResult(
                    keeper.getCashSum(), keeper.getCashlessSum(), new Sum(0), new Sum(0),
                    new Sum(0), keeper.getSum(), null, null);
            operation.setSumResult(sumResult);
            Keeper change = new Keeper();
            // Uses the nominal set above, so only the part above it is paid back. For example,
            // keeper 150 with out 90 and commission 10 gives nominal 100 and payback 50.
            change.addPayback(keeper.getSum().sub(operation.getPinCodeNominal()), keeper.isProtected());
            operation.setChange(change);
        }
    }
}
