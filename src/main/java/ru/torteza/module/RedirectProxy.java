/*
 * Callback for redirecting to a module given by an int code, with named parameters.
 */
package ru.torteza.module;

import java.util.Map;

public interface RedirectProxy {
	void redirect(int module,  Map<String,Object> params);
}
