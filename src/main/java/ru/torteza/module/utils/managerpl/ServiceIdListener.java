/*
 * Serializable callback interface taking the new service id as an int.
 */
package ru.torteza.module.utils.managerpl;

import java.io.Serializable;

public interface ServiceIdListener extends Serializable {
	public void onServiceIdChange(int serviceId);
}
