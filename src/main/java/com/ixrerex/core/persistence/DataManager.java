package com.ixrerex.core.persistence;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the session's models, one per class: get returns the model last put under its class, or
 * null when none was put.
 */
public class DataManager {

    private final ConcurrentHashMap<Class<?>, Object> models = new ConcurrentHashMap<>();

    public <T> T get(Class<T> modelClass) {
        // A class that was never put gives null, and cast passes null through.
        return modelClass.cast(models.get(modelClass));
    }

    public <T> void put(Class<T> modelClass, T model) {
        // ConcurrentHashMap rejects null, so putting a null model throws NullPointerException.
        models.put(modelClass, model);
    }
}
