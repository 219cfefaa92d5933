package ru.torteza.reference.point;

import java.io.Serializable;

/**
 * PAN-фильтр: списки префиксов номеров карт.
 */
public class BINList implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of stored lists.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All four arrays are null until set. They are stored and returned without copying.
	 */
	private String[] iin;
	private String[] valid;
	private String[] invalid;
	private String[] capture;

	public String[] getIin() {
		return iin;
	}

	public void setIin(String[] iin) {
		this.iin = iin;
	}

	public String[] getValid() {
		return valid;
	}

	public void setValid(String[] valid) {
		this.valid = valid;
	}

	public String[] getInvalid() {
		return invalid;
	}

	public void setInvalid(String[] invalid) {
		this.invalid = invalid;
	}

	public String[] getCapture() {
		return capture;
	}

	public void setCapture(String[] capture) {
		this.capture = capture;
	}

	@Override
	public String toString() {
		// Arrays.toString prints a null array as "null", so this never fails on unset lists.
		return "BINList[iin=" + java.util.Arrays.toString(iin) + ", valid=" + java.util.Arrays.toString(valid) + ", invalid=" + java.util.Arrays.toString(invalid) + ", capture=" + java.util.Arrays.toString(capture) + "]";
	}
}
