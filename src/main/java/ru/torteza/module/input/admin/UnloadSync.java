/*
 * Shared singleton slot used to hand over an unload job: an Unloader is stored here, and once the
 * slot is empty again, result holds the outcome. The accessors don't lock; callers synchronize on
 * the instance.
 */
package ru.torteza.module.input.admin;

public class UnloadSync {
    private static UnloadSync instance;

    public static synchronized UnloadSync getInstance() {
        if (instance == null) {
            instance = new UnloadSync();
        }
        return instance;
    }

    private Unloader unloader;
    private Object result;

    public Unloader getUnloader() {
        return unloader;
    }

    public void setUnloader(Unloader unloader) {
        this.unloader = unloader;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
