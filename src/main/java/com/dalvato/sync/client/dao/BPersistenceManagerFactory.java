package com.dalvato.sync.client.dao;

import android.content.Context;

import com.dalvato.sync.client.dao.file.BPersistenceManager;
import com.dalvato.sync.client.engine.engineclient.IPersistenceManager;

/**
 * Création de l'objet permettant de persister les paramètres
 * 
 */
public class BPersistenceManagerFactory {

    /**
     * Constructeur (Factory)
     */
    public static final IPersistenceManager createInstance(Context a_oContext) {
        // Each call returns a new manager bound to the given context. Nothing is cached.
        return new BPersistenceManager(a_oContext);
    }
}
