/*
 * Stores each BPersistentObject in an app-private file named by its object id. load reads the file
 * through the object's own reader, save writes it back only when the object reports a change,
 * clean deletes it, and alreadyExist scans the file list. The object owns the byte format. This
 * class only opens and closes the streams and handles failures, falling back to defaults when a
 * read fails.
 */
package com.dalvato.sync.client.dao.file;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.BPersistentObject;
import com.dalvato.sync.client.engine.engineclient.IPersistenceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sauvegarde et récupération des paramètres de notre application dans les
 * fichiers privés du contexte.
 * 
 */
public class BPersistenceManager implements IPersistenceManager {
    /**
     * Supplies the app-private file directory; each object's id is used directly as its file name
     * there.
     */
    private Context _context;

    public BPersistenceManager(Context a_context) {
        this._context = a_context;
    }

    /**
     * Charge les paramètres (infos + status)
     * 
     */
    @Override
    public void load(BPersistentObject a_PersistentObject) {
        // Declared outside the try so the finally block can close it whichever step failed.
        DataInputStream dis = null;
        try {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("load infos for " + a_PersistentObject.getObjectId());
            }

            // Android throws FileNotFoundException when no file with this id exists yet, so a
            // first load ends in the catch with default values and a false loaded flag.
            FileInputStream instr = _context.openFileInput(a_PersistentObject.getObjectId());
            if (instr != null) {
                dis = new DataInputStream(instr);
                a_PersistentObject.readInfosFromInputStream(dis);
                instr.close();
            } else {
                if (AppConfig.DEBUG)
                    AndroidDBLogger.debug("No record found for recordStore " + a_PersistentObject.getObjectId());
            }
            a_PersistentObject.setLoadedSuccesfully(true);
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("Can not get infos for " + this.getClass().getName() + ":" + e.getMessage());
                AndroidDBLogger.debug("RecordStoreException => deleteSettings()  " + a_PersistentObject.getObjectId());
            }
            // Any failure, including one partway through readInfosFromInputStream, replaces what
            // was read with defaults, so callers never get a half-read object.
            a_PersistentObject.setDefaultValues();
            a_PersistentObject.setLoadedSuccesfully(false);
        } finally {
            // Libère les ressources
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioe) {
                    if (AppConfig.DEBUG)
                        AndroidDBLogger.debug("IOException: can not close inpuStream");
                }
            }
        }
    }

    /**
     * Sauvegarde les paramètres s'ils ont changé
     * 
     */
    @Override
    public void save(BPersistentObject a_PersistentObject) {
        FileOutputStream baos = null;
        DataOutputStream dos = null;
        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("save() " + a_PersistentObject.getObjectId());
        }
        // Unchanged objects skip the write, leaving the existing file as it is.
        if (!a_PersistentObject.hasChanged()) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("No need to save infos " + a_PersistentObject.getObjectId() + ", they haven't changed");
            }
            return;
        }
        try {
            // MODE_PRIVATE truncates an existing file, so the object's full state is rewritten
            // each time.
            baos = _context.openFileOutput(a_PersistentObject.getObjectId(), Context.MODE_PRIVATE);
            dos = new DataOutputStream(baos);
            a_PersistentObject.writeInfosToOutputStream(dos);
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("Infos saved");
            }
            // Cleared only after writeInfosToOutputStream returns; if the write throws, the flag
            // stays set and the next save tries again.
            a_PersistentObject.setHasChanged(false);
        } catch (Exception e) {
            // Errors are not rethrown; the still-set changed flag is the only trace left for the
            // caller.
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("Can not save " + a_PersistentObject.getObjectId() + ":" + e.getMessage());
                AndroidDBLogger.debug(e);
            }
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ioe) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("IOException: can not close ByteArrayOutputStream ");
                    }
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ioe) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("IOException: can not close DataOutputStream ");
                    }
                }
            }
        }
    }

    /**
     * Supprime les infos persistées.
     */
    @Override
    public void clean(BPersistentObject a_PersistentObject) {
        // Removes only the file; the object's in-memory values are left unchanged.
        _context.deleteFile(a_PersistentObject.getObjectId());
    }

    @Override
    public boolean alreadyExist(BPersistentObject a_PersistentObject) {
        // Lists the app's private files, so an object exists once it has been saved under its id.
        String[] recordStoreNames = _context.fileList();
        if (recordStoreNames != null) {
            for (int i = 0; i < recordStoreNames.length; i++) {
                // The match against the object id is exact and case-sensitive.
                if (recordStoreNames[i] != null && recordStoreNames[i].equals(a_PersistentObject.getObjectId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getSize(BPersistentObject persistentObject) {
        return 0;
    }

}
