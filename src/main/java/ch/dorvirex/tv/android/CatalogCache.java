/*
 * Keeps one catalog file for each source URL and profile pair under the app cache directory, so an
 * entry list can be reloaded without fetching it again. save writes the list as JSON, compresses
 * it with fast GZIP and cuts the compressed bytes into blocks that Sealer encrypts with AES-GCM.
 * load runs the reverse chain through Opener and GZIPInputStream. Both sides take the key from the
 * same KeySource, so a file only reads back with the key it was written with. Any failure while
 * reading removes the file and reports a miss, and Hit.stale lets the caller decide whether a hit
 * is too old.
 */
package ch.dorvirex.tv.android;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hält den vollen Katalog pro Quelle auf dem Ger&auml;t.
 *
 * <p>Der Katalog liegt nicht offen auf der Platte: Er wird komprimiert und blockweise
 * mit AES-GCM verschl&uuml;sselt. Den Schl&uuml;ssel liefert die {@link KeySource}.
 * Eine Datei, die sich nicht lesen l&auml;sst, wird verworfen.</p>
 */
final class CatalogCache {
    /** Nach dieser Zeit gilt der Katalog als veraltet. */
    static final long MAX_AGE_MS = 6 * 60 * 60 * 1000L;
    /**
     * Written as "v"; load rejects any file whose number differs, so changing it discards every
     * cached catalog on its next read.
     */
    private static final int VERSION = 1;

    /** Klartextgröße eines Blocks; ein gesiegelter Block hat höchstens {@code CHUNK+16} Bytes. */
    private static final int CHUNK = 64 * 1024;

    /**
     * Created on first save; load and clear both cope with it being absent.
     */
    private final File dir;
    private final KeySource keys;

    /** Zum Verschlüsseln und Entschlüsseln holt der Cache den Schlüssel hier ab. */
    interface KeySource { byte[] get() throws Exception; }

    CatalogCache(Context context, KeySource keys) {
        this.dir = new File(context.getCacheDir(), "catalog");
        this.keys = keys;
    }

    /**
     * Result of load: the entries together with the write time read from the "t" field.
     */
    static final class Hit {
        final List<Entry> entries;
        final long savedAt;
        Hit(List<Entry> entries, long savedAt) { this.entries = entries; this.savedAt = savedAt; }
        /**
         * Example: a catalog saved seven hours ago gives a difference above six hours, so stale is
         * true; a file without "t" keeps savedAt 0 and is always stale.
         */
        boolean stale() { return System.currentTimeMillis() - savedAt > MAX_AGE_MS; }
    }

    /**
     * The same URL and profile pair always maps to the same file, so a new save replaces the
     * earlier catalog for that pair.
     */
    private File file(String sourceUrl, String profile) {
        return new File(dir, Source.hash(sourceUrl + "|" + profile) + ".bin");
    }

    /**
     * Speichert den Katalog. Geschrieben wird in eine tempor&auml;re Datei, die danach
     * umbenannt wird; bei einem Fehler werden beide Dateien gel&ouml;scht.
     */
    void save(String sourceUrl, String profile, List<Entry> entries) {
        File target = file(sourceUrl, profile);
        File tmp = new File(dir, target.getName() + ".tmp");
        try {
            // The directory is made on first use; if it cannot be created, nothing is written and
            // the call returns quietly.
            if (dir.isDirectory() || dir.mkdirs()) {
                byte[] key = keys.get();
                // Closing the writer closes the whole chain, which writes the GZIP trailer and
                // makes Sealer encrypt the last partial block, so the rename must come after this
                // block.
                try (JsonWriter w = new JsonWriter(new BufferedWriter(new OutputStreamWriter(
                        new FastGzip(new Sealer(new FileOutputStream(tmp), key)),
                        StandardCharsets.UTF_8), 64 * 1024))) {
                    // Header fields come before the array, but load accepts them in any order.
                    w.beginObject().name("v").value(VERSION).name("t").value(System.currentTimeMillis()).name("entries").beginArray();
                    for (Entry e : entries) {
                        w.beginObject()
                                .name("id").value(e.id)
                                .name("name").value(e.name)
                                .name("group").value(e.group)
                                .name("url").value(e.url)
                                .name("kind").value(e.kind)
                                .name("image").value(e.image)
                                .name("subtitle").value(e.subtitle)
                                .name("number").value(e.number)
                                .name("sourceNumber").value(e.sourceNumber)
                                .endObject();
                    }
                    w.endArray().endObject();
                }
                // Only a finished file is renamed, so a half-written tmp never replaces a catalog;
                // if the rename fails, the old target stays and tmp is dropped.
                if (!tmp.renameTo(target)) tmp.delete();
            }
        } catch (Throwable t) {
            // Any failure, including one from KeySource, removes both files, so the next load
            // reports a miss instead of reading an older or partial catalog.
            tmp.delete();
            target.delete();
        }
    }

    /** Baut einen bereits initialisierten AES-GCM-Chiffrierer für den Block. */
    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Encryption appends a 128-bit tag and decryption checks it, which is why a sealed block
        // is 16 bytes longer than its plaintext.
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    /**
     * Verschl&uuml;sselt den GZIP-Datenstrom blockweise. Jeder Block bekommt einen
     * zuf&auml;lligen 12-Byte-IV und einen GCM-Prüfcode; vor jedem Block steht seine
     * L&auml;nge, danach der IV.
     */
    private static final class Sealer extends OutputStream {
        private final DataOutputStream out;
        private final byte[] key;
        /**
         * Plaintext is gathered here until it holds CHUNK bytes; used counts the filled part.
         */
        private final byte[] chunk = new byte[CHUNK];
        private final SecureRandom rnd = new SecureRandom();
        private int used;

        Sealer(OutputStream out, byte[] key) {
            this.out = new DataOutputStream(new BufferedOutputStream(out, CHUNK));
            this.key = key;
        }

        @Override public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }

        @Override public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                // Copies only as much as fits and seals a full buffer at once, so a 100 KiB write
                // becomes one 64 KiB block plus 36 KiB left waiting.
                int n = Math.min(len, CHUNK - used);
                System.arraycopy(b, off, chunk, used, n);
                used += n; off += n; len -= n;
                if (used == CHUNK) seal();
            }
        }

        private void seal() throws IOException {
            if (used == 0) return;
            try {
                // Each block draws a fresh random IV, as GCM needs a new IV for every encryption
                // under the same key.
                byte[] iv = new byte[12];
                rnd.nextBytes(iv);
                byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(chunk, 0, used);
                // Record layout: 4-byte big-endian length, 12-byte IV, then ciphertext with tag;
                // for example, a last block of 1000 bytes is stored with length 1016.
                out.writeInt(sealed.length);
                out.write(iv);
                out.write(sealed);
                used = 0;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Cipher errors are wrapped because OutputStream methods may only throw
                // IOException.
                throw new IOException(e);
            }
        }

        @Override public void close() throws IOException {
            // The trailing partial block is sealed before flushing, and finally still closes the
            // file if sealing fails.
            try { seal(); out.flush(); } finally { out.close(); }
        }
    }

    /** Gegenstück zu {@link Sealer}: prüft und entschlüsselt Block für Block. */
    private static final class Opener extends InputStream {
        private final DataInputStream in;
        private final byte[] key;
        /**
         * Holds the decrypted plaintext of the current block, and at is the read position inside
         * it; starting empty makes the first read fetch a block.
         */
        private byte[] block = new byte[0];
        private int at;

        Opener(InputStream in, byte[] key) {
            this.in = new DataInputStream(new BufferedInputStream(in, CHUNK));
            this.key = key;
        }

        private boolean next() throws IOException {
            final int len;
            // End of file at a block boundary ends the stream normally.
            try { len = in.readInt(); } catch (EOFException eof) { return false; }
            // The bounds follow the writer: at least the 16-byte tag and at most a full block plus
            // tag. Anything else is rejected before a buffer is allocated.
            if (len < 16 || len > CHUNK + 16) throw new IOException("Ungültiger Block.");
            byte[] iv = new byte[12];
            in.readFully(iv);
            byte[] sealed = new byte[len];
            // readFully throws on a truncated block, and load turns that into dropping the file.
            in.readFully(sealed);
            try {
                // GCM prüft den Code mit; stimmt er nicht, wirft doFinal
                // und der Lader verwirft die Datei.
                block = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(sealed);
                at = 0;
                return true;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking turns the signed byte into 0 to 255, so -1 stays reserved for end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            // Loops because a block of length 16 decrypts to zero bytes; returns at most the rest
            // of the current block, so a read can be shorter than len.
            while (at >= block.length) {
                if (!next()) return -1;
            }
            int n = Math.min(len, block.length - at);
            System.arraycopy(block, at, b, off, n);
            at += n;
            return n;
        }

        @Override public void close() throws IOException { in.close(); }
    }

    /** GZIP mit {@code BEST_SPEED} statt der Standard-Kompression. */
    private static final class FastGzip extends GZIPOutputStream {
        /**
         * def is the compressor inherited from DeflaterOutputStream; the level is set after super,
         * so it applies to the data written from then on.
         */
        FastGzip(OutputStream out) throws IOException { super(out, 16 * 1024); def.setLevel(Deflater.BEST_SPEED); }
    }

    /** Liest den Katalog mit dem Schlüssel der {@link KeySource}; jeder Block wird dabei geprüft. */
    Hit load(String sourceUrl, String profile) {
        File file = file(sourceUrl, profile);
        // A missing file is a plain miss and needs no cleanup.
        if (!file.isFile()) return null;
        try {
            // Opener checks each block's tag as it decrypts it, so a wrong key or an altered file
            // fails while the JSON is being parsed.
            try (FileInputStream raw = new FileInputStream(file);
                 JsonReader r = new JsonReader(new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(new Opener(raw, keys.get()), 16 * 1024),
                    StandardCharsets.UTF_8), 64 * 1024))) {
                r.beginObject();
                int version = 0;
                long at = 0;
                List<Entry> entries = null;
                while (r.hasNext()) {
                    String name = r.nextName();
                    // Unknown names are skipped, so extra fields in a file do not break reading.
                    if (name.equals("v")) version = r.nextInt();
                    else if (name.equals("t")) at = r.nextLong();
                    else if (name.equals("entries")) {
                        entries = new ArrayList<>();
                        r.beginArray();
                        while (r.hasNext()) entries.add(entry(r));
                        r.endArray();
                    } else r.skipValue();
                }
                r.endObject();
                // An empty catalog counts as unreadable, so callers never get a Hit without
                // entries.
                if (version != VERSION || entries == null || entries.isEmpty()) throw new IOException();
                return new Hit(entries, at);
            }
        } catch (Throwable t) {
            // Unlesbare, leere oder fremde Version: Datei verwerfen.
            file.delete();
            // Once the file is removed, the caller sees the same null as for a missing file.
            return null;
        }
    }

    private static Entry entry(JsonReader r) throws IOException {
        r.beginObject();
        String id = "", name = "", group = "", url = "", kind = "", image = "", subtitle = "";
        int number = 0, sourceNumber = 0;
        while (r.hasNext()) {
            String field = r.nextName();
            // A JSON null is skipped, so the field keeps its default of an empty string or 0.
            if (r.peek() == JsonToken.NULL) { r.skipValue(); continue; }
            switch (field) {
                case "id": id = r.nextString(); break;
                case "name": name = r.nextString(); break;
                case "group": group = r.nextString(); break;
                case "url": url = r.nextString(); break;
                case "kind": kind = r.nextString(); break;
                case "image": image = r.nextString(); break;
                case "subtitle": subtitle = r.nextString(); break;
                case "number": number = r.nextInt(); break;
                case "sourceNumber": sourceNumber = r.nextInt(); break;
                default: r.skipValue();
            }
        }
        r.endObject();
        // sourceNumber is restored here; the Entry constructor may still empty an image that
        // Source.isWeb rejects.
        return new Entry(id, name, group, url, kind, image, subtitle).withNumber(number).withSourceNumber(sourceNumber);
    }

    void clear() {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory does not exist, and then there is nothing to
        // delete.
        if (files != null) for (File f : files) f.delete();
    }
}
