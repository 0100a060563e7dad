/*
 * Stores encrypted string values in two places: a named preference file through PrefStore, and a
 * named JSON object whose text is read through ConfigReader and written out as a system property
 * and as a file under .SystemConfig on external storage. Each value is encrypted with
 * ValueCipher.encrypt under ValueCipher.getKey() before it is stored, and decrypted with the same
 * key when read. All four methods give up on a blank name or key and swallow every Throwable, so
 * callers get null or a silent no-op rather than an exception.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ConfigReader;
import unnamed.ExternalStorage;
import unnamed.PrefStore;
import unnamed.TextCheck;
import unnamed.ValueCipher;

public class a {
    /**
     * Returns the decrypted preference value, or null for a null context, a blank file name or
     * key, a missing or blank stored value, or any failure while decrypting.
     */
    public static String a(Context context, String fileName, String key) {
        if (context != null && !TextCheck.isBlank(fileName) && !TextCheck.isBlank(key)) {
            try {
                String stored = PrefStore.getString(context, fileName, key, "");
                if (TextCheck.isBlank(stored)) {
                    return null;
                } else {
                    String decrypted = ValueCipher.decrypt(ValueCipher.getKey(), stored);
                    return decrypted;
                }
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Parses the text ConfigReader returns for name as a JSON object and decrypts the entry under
     * key. A missing key makes getString throw, and the catch turns that into null like every
     * other failure.
     */
    public static String a(String name, String key) {
        synchronized (a.class) {
            if (!TextCheck.isBlank(name) && !TextCheck.isBlank(key)) {
                try {
                    String stored = ConfigReader.read(name);
                    if (TextCheck.isBlank(stored)) {
                        return null;
                    } else {
                        JSONObject json = new JSONObject(stored);
                        String value = json.getString(key);
                        if (TextCheck.isBlank(value)) {
                            return null;
                        } else {
                            String decrypted = ValueCipher.decrypt(ValueCipher.getKey(), value);
                            return decrypted;
                        }
                    }
                } catch (Throwable e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Encrypts value and hands PrefStore.putAll a one-entry map. A null context or a blank name or
     * key leaves the store untouched.
     */
    public static void a(Context context, String fileName, String key, String value) {
        if (!TextCheck.isBlank(fileName) && !TextCheck.isBlank(key)) {
            if (context == null) {
                return;
            } else {
                try {
                    String encrypted = ValueCipher.encrypt(ValueCipher.getKey(), value);
                    Map<String, String> values = new HashMap<>();
                    values.put(key, encrypted);
                    PrefStore.putAll(context, fileName, values);
                } catch (Throwable e) {
                    ;
                }

            }
        } else {
            return;
        }
    }

    /**
     * Merges one encrypted entry into the JSON object for name and then writes out the whole
     * object. Holding the class lock from the read to the write keeps two concurrent callers from
     * dropping each other's entries.
     */
    public static void a(String name, String key, String value) {
        synchronized (a.class) {
            if (!TextCheck.isBlank(name) && !TextCheck.isBlank(key)) {
                try {
                    String stored = ConfigReader.read(name);

                    JSONObject json = new JSONObject();
                    if (TextCheck.isNotBlank(stored)) {
                        try {
                            // Stored text that cannot be parsed is replaced by an empty object, so
                            // the new entry is still written but all earlier entries are dropped.
                            json = new JSONObject(stored);
                        } catch (Exception e) {
                            json = new JSONObject();
                        }
                    }

                    String encrypted = ValueCipher.encrypt(ValueCipher.getKey(), value);
                    json.put(key, encrypted);
                    String text = json.toString();

                    try {
                        // A failure to set the property is ignored, so the external-file step
                        // still runs.
                        System.setProperty(name, text);
                    } catch (Throwable e) {
                        ;
                    }

                    if (ExternalStorage.isUsable()) {
                        String path = ".SystemConfig" + File.separator + name;

                        try {
                            // Keep a copy on external storage
                            if (ExternalStorage.isUsable()) {
                                File file = new File(Environment.getExternalStorageDirectory(), path);
                                // Creates the .SystemConfig directory under the external storage
                                // root if it is missing, because FileWriter cannot create parent
                                // directories itself.
                                file.getParentFile().mkdirs();
                                FileWriter writer = new FileWriter(file);
                                writer.write(text);
                                writer.close();
                            }
                        } catch (Exception e) {
                            ;
                        }
                    }
                } catch (Throwable e) {
                    ;
                }
            } else {
                return;
            }
        }
    }
}
