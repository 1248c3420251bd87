/*
 * Keeps the stored access and a per-scope viewing history as files in a "vault" folder of the
 * no-backup storage. Each record is JSON text encrypted with AES-GCM under one random 256-bit key,
 * which lives in the same folder. seal and open handle the record layout, and cipher reads the key
 * through cacheKey on every call. write writes a temporary file and renames it, and forget deletes
 * everything except the key.
 */
package ch.dorvirex.tv.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stored access and viewing history, sealed with AES-GCM. The key is made once with SecureRandom
 * and kept beside the records in the app's no-backup storage; CatalogCache seals with it too.
 */
final class Vault {
    private final File dir;

    Vault(Context context) { dir = new File(context.getNoBackupFilesDir(), "vault"); }

    /** The same key on every start; made on first use. */
    synchronized byte[] cacheKey() throws Exception {
        File file = new File(dir, "key");
        // An existing key file is read whole and returned as it is.
        if (file.isFile()) return Files.readAllBytes(file.toPath());
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        write(file, key);
        return key;
    }

    /** The stored source, or null when none is stored. A record that cannot be opened throws. */
    Source load() throws Exception {
        // Null comes only from a missing file. A record sealed with another key, or one that was
        // altered, fails the GCM tag check in doFinal and throws.
        byte[] plain = open("source");
        return plain == null ? null : Source.from(new JSONObject(new String(plain, StandardCharsets.UTF_8)));
    }

    /**
     * Each save replaces the whole record.
     */
    void save(Source source) throws Exception { seal("source", source.json().toString()); }

    /** The viewing history of one source scope, newest first; empty when none is stored. */
    List<Entry> history(String scope) throws Exception {
        List<Entry> entries = new ArrayList<>();
        byte[] plain = open(historyName(scope));
        // A missing record gives an empty, mutable list.
        if (plain == null) return entries;
        JSONArray items = new JSONArray(new String(plain, StandardCharsets.UTF_8));
        for (int i = 0; i < items.length(); i++) entries.add(Entry.from(items.getJSONObject(i)));
        return entries;
    }

    /**
     * The whole history is sealed again as one record, in list order.
     */
    void saveHistory(String scope, List<Entry> entries) throws Exception {
        JSONArray items = new JSONArray();
        for (Entry entry : entries) items.put(entry.json());
        seal(historyName(scope), items.toString());
    }

    /** Removes the stored access and every history; the key stays. */
    void forget() {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist yet. The key is kept so records
        // cached with it stay readable.
        if (files != null) for (File file : files) if (!file.getName().equals("key")) file.delete();
    }

    /**
     * The scope is hashed with Source.hash, so the file name does not carry the scope text.
     */
    private static String historyName(String scope) { return "history-" + Source.hash(scope); }

    /** Record layout: a 12-byte IV, then the ciphertext with its 16-byte tag. */
    private void seal(String name, String text) throws Exception {
        // Every seal draws a fresh random IV; GCM must never reuse an IV with the same key.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        // copyOf grows the IV array, and the ciphertext is copied in after it. Example: 100 bytes
        // of text give 116 sealed bytes, so the record is 128 bytes.
        byte[] record = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, record, iv.length, sealed.length);
        write(new File(dir, name), record);
    }

    private byte[] open(String name) throws Exception {
        File file = new File(dir, name);
        if (!file.isFile()) return null;
        byte[] record = Files.readAllBytes(file.toPath());
        // The first 12 bytes are the IV, and the rest is ciphertext plus tag, which doFinal
        // checks.
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(record, 12)).doFinal(record, 12, record.length - 12);
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A tag length of 128 bits matches the 16-byte tag in the record layout.
        cipher.init(mode, new SecretKeySpec(cacheKey(), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /** Written to a temporary file first and renamed, so a record is never left half written. */
    private void write(File file, byte[] data) throws IOException {
        // The folder is created on the first write; if that fails, IOException is thrown.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Speicher nicht verfügbar.");
        File tmp = new File(dir, file.getName() + ".tmp");
        // The stream is closed before the rename, so the renamed file holds all the bytes.
        try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(data); }
        // A failed rename removes the temporary file and throws, and the old record stays as it
        // was.
        if (!tmp.renameTo(file)) { tmp.delete(); throw new IOException("Speicher nicht verfügbar."); }
    }
}
