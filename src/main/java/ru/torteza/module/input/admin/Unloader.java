/*
 * Callback that takes operations and returns those it actually unloaded, and may throw
 * IOException.
 */
package ru.torteza.module.input.admin;

import java.io.IOException;

import ru.torteza.operation.Operation;

public interface Unloader {
    Operation[] onUnload(Operation[] operations) throws IOException;
}
