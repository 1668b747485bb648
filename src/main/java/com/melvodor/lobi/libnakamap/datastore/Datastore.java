package com.melvodor.lobi.libnakamap.datastore;

import android.content.Context;

import com.melvodor.lobi.sdk.LobiCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A map of serializable values kept in one file of the app's files folder, written whole on each
 * change. Before LobiCore is set up the values live in memory and join the file once it is.
 */
final class Datastore {
    private final String fileName;
    private File file;
    private HashMap<String, Object> values = new HashMap<String, Object>();

    Datastore(String fileName) {
        this.fileName = fileName;
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> values() {
        Context context = LobiCore.sharedInstance().getContext();
        File current = context == null ? null : new File(context.getFilesDir(), fileName);
        if (current != null && !current.equals(file)) {
            HashMap<String, Object> loaded = new HashMap<String, Object>();
            if (current.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(current))) {
                    loaded = (HashMap<String, Object>) in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (file == null) {
                loaded.putAll(values);
            }
            values = loaded;
            file = current;
        }
        return values;
    }

    synchronized Object get(String key) {
        return values().get(key);
    }

    @SuppressWarnings("unchecked")
    synchronized <T> T get(String key, T defaultValue) {
        HashMap<String, Object> map = values();
        return map.containsKey(key) ? (T) map.get(key) : defaultValue;
    }

    synchronized void put(String key, Object value) {
        if (value != null && !(value instanceof Serializable)) {
            throw new IllegalArgumentException("not storable: " + value.getClass());
        }
        values().put(key, value);
        save();
    }

    synchronized void remove(String key) {
        values().remove(key);
        save();
    }

    private void save() {
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(values);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
