package snack.machine.api;

import java.util.HashMap;

import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.Snack;
import snack.machine.model.StatusSM;

/**
 * Stand-in for the snack machine library (snack.machine.*, not served by any registry here):
 * what the snack machine answers to. The kiosk takes the library as present when this type is
 * found; {@link SnackMachine} is the machine, worked through the control lines {@code snack ...}.
 */
public interface SnackMachineAPI {

	StatusSM getStatus();

	HashMap<String, Snack> getSnacks();

	ResNumCntAnswer[] dispenseSnack(int id, int count);
}
