/*
 * Runs the agent's HTTP endpoint end to end. The server starts once on a free loopback port.
 * Before each test, a new Praxis and host are started, the monitor file is deleted and
 * lastSeenPatientId is reset. Requests go out through java.net.http. Assertions read charts
 * directly from the Praxis and the monitor JSON from disk, so they check what was stored, not only
 * the replies. The server, the monitor path and the last-seen state are shared by all tests, so
 * running tests in parallel would let them see each other's writes.
 */
package com.bradavio.agent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.t2med.aps.api.patientenvorgang.PatientenvorgangKontextBestimmenBoundary;
import de.t2med.aps.api.praxis.karteikarte.KarteieintragZeileDTO;
import de.t2med.common.client.toolkit.inject.InjectorStrategy;
import de.t2med.common.persistable.api.RefTO;
import de.t2med.fachinformation.texteintragerstellen.api.TextBoundary;
import de.t2med.praxisstruktur.praxiskontextauswaehlen.api.PraxiskontextAuswaehlenBoundary;
import de.t2med.standin.Praxis;
import de.t2med.standin.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static de.t2med.aps.api.praxis.karteikarte.Fachinformationstyp.ANAMNESE;
import static de.t2med.aps.api.praxis.karteikarte.Fachinformationstyp.BEFUND;
import static de.t2med.aps.api.praxis.karteikarte.Fachinformationstyp.BEFUND_KOERPERMASS;
import static de.t2med.aps.api.praxis.karteikarte.Fachinformationstyp.FREITEXT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Drives the agent's endpoint, which runs DataInjector against the stand-in host as its main class sets it up. */
class InjectEntryTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final Path MONITOR = Path.of(PatientInterceptor.FILE_PATH);
    private static int port;

    private Praxis praxis;
    private InjectorStrategy host;

    @BeforeAll
    static void startAgent() throws Exception {
        // Binding port 0 lets the system pick a free loopback port. The socket is closed again so
        // that premain can bind the same number.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // premain reads only its argument string, so no Instrumentation is passed. The server is
        // never stopped and lives until the test JVM exits.
        T2medAgent.premain(String.valueOf(port), null);
    }

    @BeforeEach
    void startHost() throws Exception {
        praxis = new Praxis();
        // A fresh Praxis gives every test empty charts. The returned host is kept so that tests
        // can reach its beans and make them fail.
        host = StandInHost.starte(praxis);
        // A monitor file left by an earlier test would name a patient and change which injection
        // rewrites it.
        Files.deleteIfExists(MONITOR);
        synchronized (PatientInterceptor.class) {
            // Reset under the class lock the agent's code uses, so no earlier test's patient
            // counts as last seen.
            PatientInterceptor.lastSeenPatientId = -1;
        }
    }

    @Test
    void injectsEntryIntoThatPatientsChartOnly() throws Exception {
        assertEquals(200, inject(1001, "befund", "Blutdruck 120/80").statusCode());
        // The search for "10" also finds 1001 and 100 first: only the exact number gets the entry.
        assertEquals(200, inject(10, "anamnese", "Kopfschmerzen seit gestern").statusCode());

        // Type befund stores its title "Befund" as the Kuerzel, together with the text and the
        // type.
        KarteieintragZeileDTO row = chart(1001).getFirst();
        assertEquals(List.of("Befund", "Blutdruck 120/80", BEFUND), List.of(row.kuerzel(), row.text(), row.fachinformationstyp()));
        // Exactly one row proves that the second request, whose search also lists 1001, did not
        // write here.
        assertEquals(1, chart(1001).size());
        assertEquals(List.of("Kopfschmerzen seit gestern"), chart(10).stream().map(KarteieintragZeileDTO::text).toList());
        assertTrue(chart(100).isEmpty());
    }

    @Test
    void refreshesMonitorFileOnlyForTheRecordedOrLastSeenPatient() throws Exception {
        // The file names 1001 as the recorded patient, so injecting for 1001 must rewrite it with
        // the full payload.
        Files.writeString(MONITOR, "{\"patientId\":1001}");
        assertEquals(200, inject(1001, "befund", "Puls 72").statusCode());

        JsonObject payload = JsonParser.parseString(Files.readString(MONITOR)).getAsJsonObject();
        assertEquals("Erika Mustermann 1964-08-12 W", payload.get("firstName").getAsString() + " " + payload.get("lastName").getAsString()
            + " " + payload.get("dob").getAsString() + " " + payload.get("gender").getAsString());
        JsonObject snapshot = payload.getAsJsonObject("karteikarte");
        // The chart was empty, so the snapshot holds only the new entry.
        assertEquals(1, snapshot.get("entryCount").getAsInt());
        assertEquals("Puls 72", snapshot.getAsJsonArray("entries").get(0).getAsJsonObject().get("text").getAsString());

        // Patient 100 is not the recorded patient, so the file must stay unchanged, byte for byte.
        String before = Files.readString(MONITOR);
        assertEquals(200, inject(100, "befund", "Gewicht 80 kg").statusCode());
        assertEquals(before, Files.readString(MONITOR));

        // Without the file, the patient last seen in memory is refreshed.
        Files.delete(MONITOR);
        assertEquals(200, inject(1001, "anamnese", "Schwindel").statusCode());
        // Count 2 means the earlier "Puls 72" and the new "Schwindel" entries, which shows that
        // the first refresh left 1001 as the last-seen patient.
        assertEquals(2, JsonParser.parseString(Files.readString(MONITOR)).getAsJsonObject()
            .getAsJsonObject("karteikarte").get("entryCount").getAsInt());
    }

    @Test
    void refusesEmptyContentAndUnknownPatientsWithoutStoring() throws Exception {
        // Whitespace-only content counts as empty and is refused with 400, with the message as the
        // body.
        HttpResponse<String> empty = inject(1001, "befund", " ");
        assertEquals(List.of(400, "Content text must not be empty."), List.of(empty.statusCode(), empty.body()));

        // "1" finds 1001, 100 and 10, none of them exactly; "5" finds nobody.
        HttpResponse<String> noExactMatch = inject(1, "befund", "x");
        assertEquals(List.of(400, "Patient search did not return an exact match for number 1."),
            List.of(noExactMatch.statusCode(), noExactMatch.body()));
        HttpResponse<String> notFound = inject(5, "befund", "x");
        assertEquals(List.of(400, "Patient with number 5 was not found."), List.of(notFound.statusCode(), notFound.body()));

        // A string patientId is refused by the agent itself, before any patient lookup.
        assertEquals(400, post("{\"patientId\":\"eins\",\"content\":\"x\"}").statusCode());
        // None of the refused requests stored anything in any chart.
        assertTrue(praxis.getPatienten().stream().allMatch(patient -> chart(patient.getNummer()).isEmpty()));
    }

    @Test
    void resolvesEntryTypeByConstantQualifiedNameTitleOrDefault() throws Exception {
        // The constant name, with a space in place of the underscore, resolves to
        // BEFUND_KOERPERMASS. The qualified name on the next line resolves to BEFUND, and the
        // title after it to BEFUND_KOERPERMASS. A blank type falls back to ANAMNESE, as the list
        // below shows.
        assertEquals(200, inject(1001, "befund koerpermass", "Größe 170 cm").statusCode());
        assertEquals(200, inject(1001, "karteikarte.fachinformation.befund", "Leber tastbar").statusCode());
        assertEquals(200, inject(1001, "Körpermaße", "Gewicht 64 kg").statusCode());
        assertEquals(200, inject(1001, " ", "Husten").statusCode());
        // A type without a title is stored under the requested name.
        assertEquals(200, inject(1001, "freitext", "Notiz").statusCode());

        HttpResponse<String> unknown = inject(1001, "Labor", "Hb 13");
        assertEquals(400, unknown.statusCode());
        // The error message quotes the unknown name, and the refused request adds no row, so six
        // requests leave five rows.
        assertTrue(unknown.body().contains("'Labor'"), unknown.body());
        assertEquals(List.of(BEFUND_KOERPERMASS, BEFUND, BEFUND_KOERPERMASS, ANAMNESE, FREITEXT),
            chart(1001).stream().map(KarteieintragZeileDTO::fachinformationstyp).toList());
        assertEquals("freitext", chart(1001).getLast().kuerzel());
    }

    @Test
    void fallsBackToTheFirstAllowedPairThenToTheSeparateLists() throws Exception {
        // Role refs come in the key order of the combination map and location refs in list order,
        // so the indices in the expected rows below point into these lists.
        List<RefTO> rollen = praxis.getKombinationen().keySet().stream().map(rolle -> rolle.getRef()).toList();
        List<RefTO> orte = praxis.getBehandlungsorte().stream().map(ort -> ort.getRef()).toList();

        // Patient 1001's case is led by the second role: the patient-specific context takes it.
        assertEquals(200, inject(1001, "befund", "a").statusCode());
        // No default Vorgangstyp: the first role with its first location from the combinations.
        assertEquals(200, inject(1001, "befund koerpermass", "b").statusCode());
        // With the context lookup failing, the same first-pair choice as for "b" applies, so row
        // "c" equals row "b".
        host.getBean(PatientenvorgangKontextBestimmenBoundary.class).setFehler("Kein Kontext");
        assertEquals(200, inject(1001, "befund", "c").statusCode());
        // The combinations too unsuccessful: the first role and the first location of the lists.
        host.getBean(PraxiskontextAuswaehlenBoundary.class).setKombinationenFehler("Keine Kombinationen");
        assertEquals(200, inject(1001, "befund", "d").statusCode());

        // Rows in injection order. "a" gets role 1 with location 0. "b" and "c" get role 0 with
        // its first combination location, which is location 1 in the list. "d" gets role 0 with
        // location 0.
        assertEquals(
            List.of(
                List.of(rollen.get(1), orte.get(0)),
                List.of(rollen.get(0), orte.get(1)),
                List.of(rollen.get(0), orte.get(1)),
                List.of(rollen.get(0), orte.get(0))
            ),
            chart(1001).stream().map(row -> List.of(row.arztrolleRef(), row.behandlungsortRef())).toList()
        );
    }

    @Test
    void reportsAnUnsuccessfulInsertWithTheHostsMessage() throws Exception {
        host.getBean(TextBoundary.class).setInsertFehler("Karteikarte ist gesperrt.");

        HttpResponse<String> response = inject(1001, "befund", "Puls 72");
        // A failed insert is not an IllegalArgumentException, so the agent answers 500 with the
        // host's message, prefixed by the failing step.
        assertEquals(List.of(500, "insert text entry failed: Karteikarte ist gesperrt."), List.of(response.statusCode(), response.body()));
        // Nothing reaches the chart after a failed insert.
        assertTrue(chart(1001).isEmpty());
    }

    private List<KarteieintragZeileDTO> chart(long patientNumber) {
        // Reads rows straight from the Praxis, bypassing the agent, to check what was really
        // stored.
        return praxis.karteikarte(praxis.patient(patientNumber).getRef());
    }

    private static HttpResponse<String> inject(long patientId, String entryType, String content) throws Exception {
        // Built with Gson, so quotes and other special characters in the text are JSON-escaped.
        JsonObject body = new JsonObject();
        body.addProperty("patientId", patientId);
        body.addProperty("entryType", entryType);
        body.addProperty("content", content);
        return post(body.toString());
    }

    private static HttpResponse<String> post(String body) throws Exception {
        // Takes raw text, so tests can post bodies that inject would never build, such as a string
        // patientId.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/inject"))
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
        // send blocks for the whole response, and a 400 or 500 status does not throw, so tests can
        // assert on it.
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
