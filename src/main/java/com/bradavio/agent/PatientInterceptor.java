/*
 * Turns host patient and chart objects into the JSON that the monitor file holds, reading every
 * field through a public no-argument getter found at run time, so no host class is needed at
 * compile time. Chart rows become a snapshot with an entry count. createPayload wraps that
 * snapshot with the patient fields and a timestamp. writeToFile then replaces the file with the
 * serialized result. Every read yields null instead of throwing. The static last-seen fields carry
 * state between calls and are not locked here, so callers must take the class lock themselves.
 */
package com.bradavio.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

/**
 * Keeps the monitor file of the currently open patient and what was last written to it. The
 * host's patient and chart objects are read by reflection, like everything DataInjector touches.
 */
public class PatientInterceptor {
    /**
     * Resolved once, when the class loads, so a later change to java.io.tmpdir does not move the
     * file; the agent's log file is placed beside this path, and the tests read and delete it
     * directly.
     */
    public static final String FILE_PATH = Path.of(System.getProperty("java.io.tmpdir"), "patient-monitor.json").toString();

    // Guarded by PatientInterceptor.class: DataInjector reads and writes them under that lock.
    public static long lastSeenPatientId = -1;
    public static String lastSeenFirstName;
    public static String lastSeenLastName;
    public static int lastSeenKarteikarteEntryCount;

    /**
     * Always a two-element array, first name then last name. Either element is null when its
     * getter is missing, fails or returns null. A null patient gives {null, null}, because the
     * NullPointerException from getClass is caught in read.
     */
    public static String[] tryReadNames(Object patient) {
        return new String[] { readText(patient, "getVorname"), readText(patient, "getNachname") };
    }

    public static String tryReadDob(Object patient) {
        Object dob = read(patient, "getGeburtsdatum");

        // A LocalDate prints as ISO yyyy-MM-dd.
        if (dob instanceof LocalDate date) {
            return date.toString();
        }

        // A java.util.Date is formatted to the same pattern in the JVM's default time zone, with a
        // new SimpleDateFormat on each call because that class is not thread-safe. Any other type,
        // a String included, gives null.
        return dob instanceof Date date ? new SimpleDateFormat("yyyy-MM-dd").format(date) : null;
    }

    public static String tryReadGender(Object patient) {
        // The getter's value goes through toString, so an enum value gives its name unless
        // toString is overridden.
        return readText(patient, "getGeschlecht");
    }

    /**
     * The rows list itself must not be null, or the loop throws. Null elements inside it are
     * skipped and not counted, so three rows with one null give entryCount 2.
     */
    public static JsonObject buildKarteikarteSnapshotFromRows(List<Object> rows) {
        JsonArray entries = new JsonArray();

        for (Object row : rows) {
            if (row == null) {
                continue;
            }

            JsonObject entry = new JsonObject();
            // Each field goes through readText: a missing getter stores a JSON null under the key
            // rather than leaving the key out, an id object is stored as its toString, and a Date
            // as an ISO instant.
            entry.addProperty("objectId", readText(row, "getObjectId"));
            entry.addProperty("kuerzel", readText(row, "getKuerzel"));
            entry.addProperty("text", readText(row, "getText"));
            entry.addProperty("datum", readText(row, "getDatum"));
            entries.add(entry);
        }

        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("entryCount", entries.size());
        snapshot.add("entries", entries);
        return snapshot;
    }

    public static int readExportedEntryCount(JsonObject snapshot) {
        // Gives 0 when there is no snapshot, no entryCount key, or a JSON null there. Otherwise
        // getAsInt converts the value, so a string "3" gives 3, while a non-numeric value throws.
        return snapshot == null || !snapshot.has("entryCount") || snapshot.get("entryCount").isJsonNull()
            ? 0
            : snapshot.get("entryCount").getAsInt();
    }

    public static JsonObject createPayload(
        long patientId,
        String firstName,
        String lastName,
        String dob,
        String gender,
        Object patient,
        JsonObject karteikarte,
        String exportMode,
        String status
    ) {
        JsonObject payload = new JsonObject();
        payload.addProperty("patientId", patientId);
        payload.addProperty("firstName", firstName);
        payload.addProperty("lastName", lastName);
        payload.addProperty("dob", dob);
        payload.addProperty("gender", gender);
        // Gson's add stores a null snapshot as JSON null, so the key is always present.
        payload.add("karteikarte", karteikarte);
        payload.addProperty("exportMode", exportMode);
        payload.addProperty("status", status);
        // Stamped when the payload is built, as an ISO-8601 UTC instant, not when the file is
        // written.
        payload.addProperty("exportedAt", Instant.now().toString());
        return payload;
    }

    /** Throws when the write fails, so that callers keep their last-seen state unchanged. */
    public static void writeToFile(String json) throws IOException {
        // Made absolute so that getParent is non-null even for a relative temp directory.
        Path file = Path.of(FILE_PATH).toAbsolutePath();
        Files.createDirectories(file.getParent());
        // writeString with no options creates or truncates, so each call replaces the whole
        // previous payload.
        Files.writeString(file, json, StandardCharsets.UTF_8);
    }

    private static String readText(Object target, String getter) {
        Object value = read(target, getter);

        // Dates are written as ISO instants rather than in Date's own toString form.
        if (value instanceof Date date) {
            return date.toInstant().toString();
        }

        // A null value stays null, so the JSON gets null rather than the text "null".
        return value == null ? null : value.toString();
    }

    /** A missing getter or any failure gives null: the monitor must never break the host. */
    private static Object read(Object target, String getter) {
        try {
            // getMethod sees only public methods, inherited ones included, and only the
            // no-argument form. An exception thrown inside the getter arrives wrapped in
            // InvocationTargetException and is caught with the rest.
            return target.getClass().getMethod(getter).invoke(target);
        } catch (Exception e) {
            return null;
        }
    }
}
