package ru.torteza.cards.v2.module.conf;

import java.util.Map;

/**
 * Something configured from the card module's conf.xml that also carries additional parameters by
 * operation type.
 */
public interface Configureable {
	/**
	 * Each AdditionParams also carries its own type.
	 */
	Map<String, AdditionParams> getAdditionParams();
}
