/*
 * Contract for one step that rewrites a shared parameter map in place.
 */
package ru.torteza.module.reinit.redirect;

import java.util.Map;

public interface Rule {
    void execute(Map<String,Object> params);
}
