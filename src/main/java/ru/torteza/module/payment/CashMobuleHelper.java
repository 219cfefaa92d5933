/*
 * Static rules for payment options: getAllowDevices returns 0xFFFF for any input, and isAllowCBC
 * needs flag bit 2, plus no cash under an OR schema.
 */
package ru.torteza.module.payment;

import ru.torteza.reference.service.Service;

public class CashMobuleHelper {
	public static int getAllowDevices(Service service, boolean hasCBC) {
		return 0xFFFF;
	}
	
	public static boolean isAllowCBC(Service service, boolean hasCash) {
		if((service.getPaymentSchemaFlags()&2) >0) {
			if(!service.isPaymentSchemaOr()) return true;
			else if(!hasCash) return true;
		} 
		return false;
	}
}
