/*
 * Inserts a text entry into a patient's chart in the host application, reaching every host class
 * and service only by reflection. It then refreshes the on-disk monitor snapshot if that patient
 * is the one being tracked. injectEntry runs a fixed sequence: get the injector strategy, resolve
 * the entry type, find the patient head by number, and work out the allowed doctor roles and
 * treatment locations. It then settles a workflow context, fills a text-entry template and inserts
 * it. Host classes are loaded by name through loadClass, and every call goes through the invoke
 * helpers, which unwrap reflective wrappers so that host exceptions surface directly. The monitor
 * refresh shares static fields with PatientInterceptor under that class's lock, and it never lets
 * its own failures escape.
 */
package com.bradavio.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DataInjector {
    /**
     * Fully qualified host class names, resolved only when a step needs them; a missing class
     * surfaces as ClassNotFoundException from loadClass at the first step that loads it.
     */
    private static final String INJECTOR_CLASS = "de.t2med.common.client.toolkit.inject.Injector";
    private static final String TEXT_BOUNDARY_CLASS = "de.t2med.fachinformation.texteintragerstellen.api.TextBoundary";
    private static final String TEXTEINTRAG_REQUEST_DTO_CLASS = "de.t2med.aps.api.praxis.karteikarte.TexteintragRequestDTO";
    private static final String TEXTEINTRAG_TO_CLASS = "de.t2med.aps.api.praxis.karteikarte.TexteintragTO";
    private static final String TEXTEINTRAG_BEARBEITEN_KONTEXT_TO_CLASS = "de.t2med.aps.api.praxis.karteikarte.TexteintragBearbeitenKontextTO";
    private static final String TEXTEINTRAG_BEARBEITEN_REQUEST_DTO_CLASS = "de.t2med.aps.api.praxis.karteikarte.TexteintragBearbeitenRequestDTO";
    private static final String DECORATED_STRING_TO_CLASS = "de.t2med.common.decoratedstring.DecoratedStringTO";
    private static final String FACHINFORMATIONSTYP_CLASS = "de.t2med.aps.api.praxis.karteikarte.Fachinformationstyp";
    private static final String KARTEIKARTE_BOUNDARY_CLASS = "de.t2med.aps.api.praxis.karteikarte.KarteikarteBoundary";
    private static final String KARTEIKARTE_ANZEIGEN_REQUEST_DTO_CLASS = "de.t2med.aps.api.praxis.karteikarte.KarteikarteAnzeigenRequestDTO";
    private static final String KARTEIKARTE_ANZEIGEN_KONTEXT_TO_CLASS = "de.t2med.aps.api.praxis.karteikarte.KarteikarteAnzeigenKontextTO";
    private static final String PATIENTEN_SUCHEN_BOUNDARY_CLASS = "de.t2med.patient.patientensuchen.api.PatientenSuchenBoundary";
    private static final String PATIENT_SEARCH_REQUEST_DTO_CLASS = "de.t2med.patient.patientensuchen.api.PatientSearchRequestDTO";
    private static final String PATIENT_ANZEIGEN_BOUNDARY_CLASS = "de.t2med.aps.api.praxis.patient.PatientAnzeigenBoundary";
    private static final String FIND_PATIENT_KOPF_REQUEST_CLASS = "de.t2med.aps.api.praxis.patient.FindPatientKopfRequest";
    private static final String PRAXISKONTEXT_BOUNDARY_CLASS = "de.t2med.praxisstruktur.praxiskontextauswaehlen.api.PraxiskontextAuswaehlenBoundary";
    private static final String PATIENTENVORGANG_KONTEXT_TO_CLASS = "de.t2med.patient.vorgang.PatientenvorgangKontextTO";
    private static final String PATIENTENVORGANG_KONTEXT_BESTIMMEN_BOUNDARY_CLASS = "de.t2med.aps.api.patientenvorgang.PatientenvorgangKontextBestimmenBoundary";
    private static final String PATIENTENVORGANG_KONTEXT_BESTIMMEN_REQUEST_DTO_CLASS = "de.t2med.aps.api.patientenvorgang.PatientenvorgangKontextBestimmenRequestDTO";
    private static final String VORGANG_KONTEXT_DTO_CLASS = "de.t2med.praxisstruktur.vorgang.kontext.VorgangKontextDTO";
    private static final String REF_TO_CLASS = "de.t2med.common.persistable.api.RefTO";
    private static final String OBJECT_ID_CLASS = "de.t2med.common.persistable.api.ObjectId";

    /**
     * Runs the whole insert and rethrows any failure to the caller, except failures in the final
     * monitor refresh, which are only logged. The steps depend on each other in this order: the
     * patient head supplies the refs that the workflow context and the insert need, and the
     * workflow context supplies the doctor-role and location refs. The template is created only
     * after all lookups succeed, so a bad type, patient or context never reaches createEintrag.
     */
    public static void injectEntry(long patientId, String entryType, String contentText) throws Exception {
        // Checked before any reflection, so null, "" or "   " fails at once without touching host
        // services.
        if (contentText == null || contentText.isBlank()) {
            throw new IllegalArgumentException("Content text must not be empty.");
        }

        log("Attempting to inject Kartei entry for patient number " + patientId + " as type '" + entryType + "'.");

        Object injectorStrategy = getInjectorStrategy();
        ResolvedEntryType resolvedEntryType = resolveEntryType(entryType);
        Object patient = resolvePatient(injectorStrategy, patientId);
        AllowedContext allowedContext = resolveAllowedContext(injectorStrategy);
        Object vorgangKontext = resolveVorgangKontext(injectorStrategy, patient, resolvedEntryType, allowedContext);
        Object textBoundary = getService(injectorStrategy, TEXT_BOUNDARY_CLASS);
        Object texteintrag = createTextEntry(textBoundary, resolvedEntryType, contentText);
        Object insertResult = insertTextEntry(textBoundary, patient, vorgangKontext, texteintrag);
        // The insert result may carry no row; the log then shows "unknown". A row whose id is null
        // logs as "null", because String.valueOf turns a null into that text.
        Object insertedRow = invoke(insertResult, "getKarteieintragZeileDTO");
        String objectId = insertedRow == null ? "unknown" : String.valueOf(invoke(insertedRow, "getObjectId"));

        log("Successfully inserted " + resolvedEntryType.title + " entry for patient number " + patientId + " (objectId=" + objectId + ").");
        // Runs only after a successful insert, so the snapshot it writes already contains the new
        // entry.
        refreshMonitorSnapshotIfCurrentPatient(injectorStrategy, patientId, patient, vorgangKontext);
    }

    /**
     * Reaches the injector through its static getInstance and then asks it for its strategy, which
     * every later getService call uses. A null strategy means the host has not set it up yet, and
     * the whole injection stops here.
     */
    private static Object getInjectorStrategy() throws Exception {
        Class<?> injectorClass = loadClass(INJECTOR_CLASS);
        Object injector = invokeStatic(injectorClass, "getInstance");
        Object injectorStrategy = invoke(injector, "getInjectorStrategy");

        if (injectorStrategy == null) {
            throw new IllegalStateException("T2med injector has not been initialized yet.");
        }

        return injectorStrategy;
    }

    /**
     * Looks the service up by its Class object through getBean(Class). A null bean becomes an
     * IllegalStateException that names the class, rather than a later NullPointerException inside
     * invoke.
     */
    private static Object getService(Object injectorStrategy, String serviceClassName) throws Exception {
        Class<?> serviceClass = loadClass(serviceClassName);
        Object service = invoke(injectorStrategy, "getBean", new Class<?>[] { Class.class }, serviceClass);

        if (service == null) {
            throw new IllegalStateException("Could not resolve service " + serviceClassName + " from the T2med injector.");
        }

        return service;
    }

    /**
     * Turns the caller's type string into a type constant plus its title and default workflow
     * type. For example, null or "  " becomes "anamnese". The title is read through
     * getTitel(false), and the unnormalized requested string is what appears in the error message
     * and serves as the fallback title.
     */
    private static ResolvedEntryType resolveEntryType(String entryType) throws Exception {
        Class<?> fachinformationstypClass = loadClass(FACHINFORMATIONSTYP_CLASS);
        String requestedType = entryType == null || entryType.isBlank() ? "anamnese" : entryType;
        Object fachinformationstyp = tryResolveFachinformationstyp(fachinformationstypClass, requestedType);

        if (fachinformationstyp == null) {
            throw new IllegalArgumentException(
                "Unsupported entry type '" + requestedType + "'. Example: anamnese, befund, befund_koerpermass."
            );
        }

        String title = Objects.toString(invoke(fachinformationstyp, "getTitel", new Class<?>[] { boolean.class }, Boolean.FALSE), null);
        Object vorgangstyp = invoke(fachinformationstyp, "getStandardErstellenVorgangstyp");
        // If the type has no title or a blank one, its requested name is used as the title instead.
        return new ResolvedEntryType(fachinformationstyp, title == null || title.isBlank() ? requestedType : title, vorgangstyp);
    }

    /**
     * Tries three lookups in order and returns the first hit, or null if all miss. First, a public
     * static field whose name is the normalized input, e.g. "befund koerpermass" gives
     * "BEFUND_KOERPERMASS". Second, findByQualifiedName with the raw input. Third, a scan of
     * alleFachinformationstypen comparing normalized short name, qualified name and title.
     */
    @SuppressWarnings("unchecked")
    private static Object tryResolveFachinformationstyp(Class<?> fachinformationstypClass, String entryType) throws Exception {
        String normalizedType = normalizeEntryType(entryType);

        try {
            // getField sees only public fields, inherited ones included, and get(null) reads the
            // field as static. Any other case falls through to the lookups below.
            Field field = fachinformationstypClass.getField(normalizedType);
            return field.get(null);
        } catch (NoSuchFieldException ignored) {
        }

        // No constant with that name: try the qualified name, then match short name, qualified name or title
        Object byQualifiedName = invokeStatic(fachinformationstypClass, "findByQualifiedName", new Class<?>[] { String.class }, entryType);

        if (byQualifiedName != null) {
            return byQualifiedName;
        }

        List<Object> allTypes = (List<Object>) invokeStatic(fachinformationstypClass, "alleFachinformationstypen");

        // Candidates are checked in list order, so if two types normalize to the same name, the
        // earlier one in the list wins. Null entries are skipped, and null names count as "",
        // which normalizes to "" and cannot match a non-empty request.
        for (Object candidate : allTypes) {
            if (candidate == null) {
                continue;
            }

            String kurzname = Objects.toString(invoke(candidate, "getKurzname"), "");
            String qualifiedName = Objects.toString(invoke(candidate, "getQualifizierterName"), "");
            String title = Objects.toString(invoke(candidate, "getTitel", new Class<?>[] { boolean.class }, Boolean.FALSE), "");

            if (
                normalizedType.equals(normalizeEntryType(kurzname)) ||
                normalizedType.equals(normalizeEntryType(qualifiedName)) ||
                normalizedType.equals(normalizeEntryType(title))
            ) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Finds the patient by chart number in two lookups. A search by the number as text yields
     * candidates, and the exact match supplies an object id. That id then loads the patient head,
     * which must carry the same number. Every miss or mismatch throws, so a wrong patient is never
     * returned.
     */
    @SuppressWarnings("unchecked")
    private static Object resolvePatient(Object injectorStrategy, long patientNumber) throws Exception {
        Object patientSearchBoundary = getService(injectorStrategy, PATIENTEN_SUCHEN_BOUNDARY_CLASS);
        Class<?> patientSearchRequestDtoClass = loadClass(PATIENT_SEARCH_REQUEST_DTO_CLASS);
        // The number is passed as its decimal string; the boolean argument is passed through as
        // true.
        Object searchRequest = patientSearchRequestDtoClass
            .getConstructor(String.class, boolean.class)
            .newInstance(String.valueOf(patientNumber), Boolean.TRUE);

        List<Object> searchResults = (List<Object>) invoke(
            patientSearchBoundary,
            "find",
            new Class<?>[] { patientSearchRequestDtoClass },
            searchRequest
        );

        if (searchResults == null || searchResults.isEmpty()) {
            throw new IllegalArgumentException("Patient with number " + patientNumber + " was not found.");
        }

        Object matchedSearchResult = null;

        // The search may return more than the exact patient. Searching 12 might also return 120 or
        // 112, and only the first result whose getNummer is a Number equal to 12 is kept. Results
        // with a non-numeric or null number are skipped.
        for (Object result : searchResults) {
            Object nummer = invoke(result, "getNummer");

            if (nummer instanceof Number && ((Number) nummer).longValue() == patientNumber) {
                matchedSearchResult = result;
                break;
            }
        }

        if (matchedSearchResult == null) {
            throw new IllegalArgumentException("Patient search did not return an exact match for number " + patientNumber + ".");
        }

        Object patientObjectId = invoke(matchedSearchResult, "getObjectId");
        Object patientBoundary = getService(injectorStrategy, PATIENT_ANZEIGEN_BOUNDARY_CLASS);
        Class<?> findPatientKopfRequestClass = loadClass(FIND_PATIENT_KOPF_REQUEST_CLASS);
        Class<?> objectIdClass = loadClass(OBJECT_ID_CLASS);
        // The second ObjectId argument is left null; only the patient's object id is supplied.
        Object patientHeadRequest = findPatientKopfRequestClass
            .getConstructor(objectIdClass, objectIdClass)
            .newInstance(patientObjectId, null);

        Object patientHead = invoke(
            patientBoundary,
            "findPatientRefWithFall",
            new Class<?>[] { findPatientKopfRequestClass },
            patientHeadRequest
        );

        // If findPatientRefWithFall yields nothing, the plain get(ObjectId) lookup is tried before
        // giving up.
        if (patientHead == null) {
            patientHead = invoke(
                patientBoundary,
                "get",
                new Class<?>[] { objectIdClass },
                patientObjectId
            );
        }

        if (patientHead == null) {
            throw new IllegalStateException("Could not load patient head for number " + patientNumber + ".");
        }

        Object resolvedNumber = invoke(patientHead, "getNummer");

        // The number is checked again on the loaded head, so a head whose number differs from the
        // search match is rejected.
        if (!(resolvedNumber instanceof Number) || ((Number) resolvedNumber).longValue() != patientNumber) {
            throw new IllegalStateException("Resolved patient head does not match requested patient number " + patientNumber + ".");
        }

        return patientHead;
    }

    /**
     * Yields the doctor roles and treatment locations the current practice context allows. The
     * combination map is preferred because it pairs each role with its own locations, so the
     * chosen role and location belong together. If that call fails, or its map yields no usable
     * pair, the separate role and location lists are used instead. Only this second call is
     * required to succeed; a failure there throws.
     */
    private static AllowedContext resolveAllowedContext(Object injectorStrategy) throws Exception {
        Object praxiskontextBoundary = getService(injectorStrategy, PRAXISKONTEXT_BOUNDARY_CLASS);
        Object combinationResult = invoke(praxiskontextBoundary, "getZulaessigeArztrollenUndBehandlungsorteKombinationen");

        if (combinationResult != null && isSuccessfulResult(combinationResult)) {
            @SuppressWarnings("unchecked")
            Map<Object, List<Object>> combinationMap = (Map<Object, List<Object>>) invoke(
                combinationResult,
                "getArztrolleZeileDTOBehandlungsortMap"
            );

            AllowedContext fromCombinations = AllowedContext.fromCombinations(combinationMap);
            if (fromCombinations != null) {
                return fromCombinations;
            }
        }

        Object result = invoke(praxiskontextBoundary, "getZulaessigeArztrollenUndBehandlungsorte");
        assertSuccessful(result, "resolve practice context");

        @SuppressWarnings("unchecked")
        List<Object> arztrollen = (List<Object>) invoke(result, "getArztrollen");
        @SuppressWarnings("unchecked")
        List<Object> behandlungsorte = (List<Object>) invoke(result, "getBehandlungsorte");

        if (arztrollen == null || arztrollen.isEmpty()) {
            throw new IllegalStateException("No doctor roles are available in the current practice context.");
        }

        if (behandlungsorte == null || behandlungsorte.isEmpty()) {
            throw new IllegalStateException("No treatment locations are available in the current practice context.");
        }

        // The LinkedHashSet keeps the roles' order and drops duplicate refs; this set is what the
        // patient-specific context lookup receives as the current roles.
        Set<Object> arztrollenRefs = new LinkedHashSet<>();

        for (Object arztrolle : arztrollen) {
            arztrollenRefs.add(invoke(arztrolle, "getRef"));
        }

        // In this fallback, the first role and the first location are paired without checking that
        // they go together; both lists were checked for emptiness above.
        return new AllowedContext(arztrollenRefs, arztrollen.getFirst(), behandlungsorte.getFirst());
    }

    /**
     * Yields the workflow context that later supplies the doctor-role and location refs. A
     * patient-specific lookup is tried only when the entry type has a default workflow type and at
     * least one role ref exists; otherwise, or when that lookup returns null, the first allowed
     * pair is used.
     */
    private static Object resolveVorgangKontext(
        Object injectorStrategy,
        Object patient,
        ResolvedEntryType entryType,
        AllowedContext allowedContext
    ) throws Exception {
        Object patientRef = invoke(patient, "getRef");
        Object fall = invoke(patient, "getBerechneterFall");
        // A patient with no computed case yields a null case ref; that null is passed on to the
        // context and insert requests as is.
        Object behandlungsfallRef = fall == null ? null : invoke(fall, "getRef");

        if (entryType.vorgangstyp != null && !allowedContext.arztrollenRefs.isEmpty()) {
            Object vorgangKontext = tryResolvePatientSpecificVorgangKontext(
                injectorStrategy,
                patientRef,
                behandlungsfallRef,
                entryType.vorgangstyp,
                allowedContext.arztrollenRefs
            );

            if (vorgangKontext != null) {
                return vorgangKontext;
            }
        }

        // Fall back to the first allowed doctor role and treatment location
        Class<?> vorgangKontextDtoClass = loadClass(VORGANG_KONTEXT_DTO_CLASS);
        // getConstructor needs exact declared parameter types, so this only finds a constructor
        // declared with the runtime classes of the chosen role and location objects.
        return vorgangKontextDtoClass
            .getConstructor(allowedContext.arztrolle.getClass(), allowedContext.behandlungsort.getClass())
            .newInstance(allowedContext.arztrolle, allowedContext.behandlungsort);
    }

    /**
     * Asks the host which workflow context fits this patient, case, workflow type and set of
     * current roles. An unsuccessful or null result returns null so the caller can fall back. A
     * successful one yields either its own context DTO or one built from the first pair in its
     * combination map, or null if that map has no usable pair. Reflection errors such as a missing
     * method are not caught here and end the injection.
     */
    @SuppressWarnings("unchecked")
    private static Object tryResolvePatientSpecificVorgangKontext(
        Object injectorStrategy,
        Object patientRef,
        Object behandlungsfallRef,
        Object vorgangstyp,
        Set<Object> aktuelleArztrollen
    ) throws Exception {
        Object kontextBoundary = getService(injectorStrategy, PATIENTENVORGANG_KONTEXT_BESTIMMEN_BOUNDARY_CLASS);
        Class<?> patientenvorgangKontextToClass = loadClass(PATIENTENVORGANG_KONTEXT_TO_CLASS);
        Class<?> patientenvorgangKontextBestimmenRequestClass = loadClass(PATIENTENVORGANG_KONTEXT_BESTIMMEN_REQUEST_DTO_CLASS);
        Class<?> refToClass = loadClass(REF_TO_CLASS);
        Object patientenvorgangKontext = patientenvorgangKontextToClass
            .getConstructor(refToClass, refToClass)
            .newInstance(patientRef, behandlungsfallRef);

        Object request = patientenvorgangKontextBestimmenRequestClass.getConstructor().newInstance();
        invoke(request, "setPatientenvorgangKontextTO", new Class<?>[] { patientenvorgangKontextToClass }, patientenvorgangKontext);
        // The setter is looked up by the runtime class of the workflow type, so it must be
        // declared with exactly that class.
        invoke(request, "setVorgangstyp", new Class<?>[] { vorgangstyp.getClass() }, vorgangstyp);
        // The parameter type must be declared as Set itself, since getMethod does not match
        // supertypes or subtypes of the declared type.
        invoke(request, "setAktuelleArztrollen", new Class<?>[] { Set.class }, aktuelleArztrollen);

        Object result = invoke(
            kontextBoundary,
            "bestimmePatientenvorgangKontext",
            new Class<?>[] { patientenvorgangKontextBestimmenRequestClass },
            request
        );

        if (result == null || !isSuccessfulResult(result)) {
            log("Patient-specific context resolution failed, falling back to the current practice context.");
            return null;
        }

        Object vorgangKontext = invoke(result, "getVorgangKontextDTO");

        if (vorgangKontext != null) {
            return vorgangKontext;
        }

        Map<Object, List<Object>> combinationMap = (Map<Object, List<Object>>) invoke(result, "getArztrolleZeileDTOBehandlungsortMap");
        AllowedContext allowedContext = AllowedContext.fromCombinations(combinationMap);

        if (allowedContext == null) {
            return null;
        }

        Class<?> vorgangKontextDtoClass = loadClass(VORGANG_KONTEXT_DTO_CLASS);
        return vorgangKontextDtoClass
            .getConstructor(allowedContext.arztrolle.getClass(), allowedContext.behandlungsort.getClass())
            .newInstance(allowedContext.arztrolle, allowedContext.behandlungsort);
    }

    /**
     * Gets a fresh template from the text boundary, sending an empty kuerzel. It then sets the
     * entry type with both flags false, stamps the current time, and wraps the content in a
     * DecoratedStringTO. The result is returned but not saved; insertTextEntry does that.
     */
    private static Object createTextEntry(Object textBoundary, ResolvedEntryType entryType, String contentText) throws Exception {
        Class<?> texteintragRequestDtoClass = loadClass(TEXTEINTRAG_REQUEST_DTO_CLASS);
        Object request = texteintragRequestDtoClass.getConstructor().newInstance();
        invoke(request, "setKuerzel", new Class<?>[] { String.class }, "");

        Object result = invoke(textBoundary, "createEintrag", new Class<?>[] { texteintragRequestDtoClass }, request);
        assertSuccessful(result, "create text entry template");

        Object texteintrag = invoke(result, "getTexteintragTO");
        if (texteintrag == null) {
            throw new IllegalStateException("TextBoundary.createEintrag returned no TexteintragTO.");
        }

        Class<?> fachinformationstypClass = loadClass(FACHINFORMATIONSTYP_CLASS);
        invoke(
            texteintrag,
            "setFachinformationstypTO",
            new Class<?>[] { fachinformationstypClass, boolean.class, boolean.class },
            entryType.fachinformationstyp,
            Boolean.FALSE,
            Boolean.FALSE
        );
        // The time is the JVM's current clock when the entry is built, not any time supplied by
        // the caller.
        invoke(texteintrag, "setInformationszeitpunkt", new Class<?>[] { Date.class }, new Date());

        Class<?> decoratedStringClass = loadClass(DECORATED_STRING_TO_CLASS);
        Object decoratedString = decoratedStringClass.getConstructor(String.class).newInstance(contentText);
        invoke(texteintrag, "setDecoratedString", new Class<?>[] { decoratedStringClass }, decoratedString);

        // Read only after the type and content are set. A non-blank kuerzel present at that point
        // is kept; a null or blank one is replaced by the resolved title, e.g. the requested name
        // when the type had no title.
        String kuerzel = Objects.toString(invoke(texteintrag, "getKuerzel"), "");
        if (kuerzel.isBlank()) {
            invoke(texteintrag, "setKuerzel", new Class<?>[] { String.class }, entryType.title);
        }

        return texteintrag;
    }

    /**
     * Wraps the entry in an edit request whose context names patient, case, doctor role and
     * treatment location, and saves it. The case ref may be null, but the role and location refs
     * must come from the workflow context. The successful result is returned so the caller can
     * read the inserted row.
     */
    private static Object insertTextEntry(
        Object textBoundary,
        Object patient,
        Object vorgangKontext,
        Object texteintrag
    ) throws Exception {
        Class<?> texteintragBearbeitenKontextClass = loadClass(TEXTEINTRAG_BEARBEITEN_KONTEXT_TO_CLASS);
        Class<?> texteintragBearbeitenRequestClass = loadClass(TEXTEINTRAG_BEARBEITEN_REQUEST_DTO_CLASS);
        Class<?> texteintragToClass = loadClass(TEXTEINTRAG_TO_CLASS);
        Class<?> refToClass = loadClass(REF_TO_CLASS);

        Object patientRef = invoke(patient, "getRef");
        Object fall = invoke(patient, "getBerechneterFall");
        Object behandlungsfallRef = fall == null ? null : invoke(fall, "getRef");
        Object arztrolleRef = invoke(vorgangKontext, "getArztrolleZeileRefTO");
        Object behandlungsortRef = invoke(vorgangKontext, "getBehandlungsortZeileRefTO");

        // Checked before anything is sent, so an incomplete context fails here instead of inside
        // the host's insert.
        if (arztrolleRef == null || behandlungsortRef == null) {
            throw new IllegalStateException("Resolved workflow context is missing doctor role or treatment location.");
        }

        Object kontext = texteintragBearbeitenKontextClass.getConstructor().newInstance();
        invoke(kontext, "setPatientRef", new Class<?>[] { refToClass }, patientRef);
        invoke(kontext, "setBehandlungsfallRef", new Class<?>[] { refToClass }, behandlungsfallRef);
        invoke(kontext, "setArztrolleRef", new Class<?>[] { refToClass }, arztrolleRef);
        invoke(kontext, "setBehandlungsortRef", new Class<?>[] { refToClass }, behandlungsortRef);

        Object request = texteintragBearbeitenRequestClass
            .getConstructor(texteintragBearbeitenKontextClass, texteintragToClass)
            .newInstance(kontext, texteintrag);

        Object result = invoke(textBoundary, "insert", new Class<?>[] { texteintragBearbeitenRequestClass }, request);
        assertSuccessful(result, "insert text entry");
        return result;
    }

    /**
     * Only touches the monitor when this patient is the tracked one. It reloads the chart rows,
     * rebuilds the payload with the "full" and "complete" markers, and writes it to the monitor
     * file. Any exception is logged and swallowed, so an insert that already succeeded is never
     * reported as failed.
     */
    private static void refreshMonitorSnapshotIfCurrentPatient(
        Object injectorStrategy,
        long patientId,
        Object patient,
        Object vorgangKontext
    ) {
        if (!shouldRefreshMonitorForPatient(patientId)) {
            return;
        }

        try {
            JsonObject snapshot = fetchKarteikarteSnapshot(injectorStrategy, patient, vorgangKontext);
            String[] names = PatientInterceptor.tryReadNames(patient);
            // Missing name parts stay null: a one-element array gives a first name and no last
            // name, and an empty one gives neither.
            String firstName = names.length > 0 ? names[0] : null;
            String lastName = names.length > 1 ? names[1] : null;
            String dob = PatientInterceptor.tryReadDob(patient);
            String gender = PatientInterceptor.tryReadGender(patient);
            JsonObject payload = PatientInterceptor.createPayload(
                patientId,
                firstName,
                lastName,
                dob,
                gender,
                patient,
                snapshot,
                "full",
                "complete"
            );

            // The file is written before the static fields change. If writing throws, the fields
            // keep their previous values.
            PatientInterceptor.writeToFile(payload.toString());

            // The four fields are set together under the class lock, so code that takes the same
            // lock never sees a new patient id with an old entry count.
            synchronized (PatientInterceptor.class) {
                PatientInterceptor.lastSeenPatientId = patientId;
                PatientInterceptor.lastSeenFirstName = firstName;
                PatientInterceptor.lastSeenLastName = lastName;
                PatientInterceptor.lastSeenKarteikarteEntryCount = PatientInterceptor.readExportedEntryCount(snapshot);
            }

            log("Refreshed monitor snapshot for currently open patient number " + patientId + ".");
        } catch (Exception e) {
            log("Monitor refresh after insert failed for patient number " + patientId + ": " + e.getMessage());
        }
    }

    /**
     * The in-memory id is checked first under the lock. Only if it differs is the monitor file
     * read, outside the lock, so a patient still named in the file also qualifies.
     */
    private static boolean shouldRefreshMonitorForPatient(long patientId) {
        synchronized (PatientInterceptor.class) {
            if (PatientInterceptor.lastSeenPatientId == patientId) {
                return true;
            }
        }

        Long patientIdFromFile = readPatientIdFromMonitorFile();
        return patientIdFromFile != null && patientIdFromFile.longValue() == patientId;
    }

    /**
     * Lists all chart rows for the patient in the given workflow context and turns them into
     * snapshot JSON. A null row list is treated as empty, so the snapshot builder always gets a
     * list.
     */
    private static JsonObject fetchKarteikarteSnapshot(
        Object injectorStrategy,
        Object patient,
        Object vorgangKontext
    ) throws Exception {
        Object karteikarteBoundary = getService(injectorStrategy, KARTEIKARTE_BOUNDARY_CLASS);
        Class<?> karteikarteRequestClass = loadClass(KARTEIKARTE_ANZEIGEN_REQUEST_DTO_CLASS);
        Object request = createKarteikarteRequest(patient, vorgangKontext);

        @SuppressWarnings("unchecked")
        List<Object> rows = (List<Object>) invoke(
            karteikarteBoundary,
            "all",
            new Class<?>[] { karteikarteRequestClass },
            request
        );

        return PatientInterceptor.buildKarteikarteSnapshotFromRows(rows == null ? List.of() : rows);
    }

    /**
     * Builds the same four-ref context as insertTextEntry, on the chart-display request type, so
     * the listed rows match the context the entry was inserted under.
     */
    private static Object createKarteikarteRequest(
        Object patient,
        Object vorgangKontext
    ) throws Exception {
        Class<?> karteikarteRequestClass = loadClass(KARTEIKARTE_ANZEIGEN_REQUEST_DTO_CLASS);
        Class<?> karteikarteKontextClass = loadClass(KARTEIKARTE_ANZEIGEN_KONTEXT_TO_CLASS);
        Class<?> refToClass = loadClass(REF_TO_CLASS);

        Object patientRef = invoke(patient, "getRef");
        Object fall = invoke(patient, "getBerechneterFall");
        Object behandlungsfallRef = fall == null ? null : invoke(fall, "getRef");
        Object arztrolleRef = invoke(vorgangKontext, "getArztrolleZeileRefTO");
        Object behandlungsortRef = invoke(vorgangKontext, "getBehandlungsortZeileRefTO");

        if (arztrolleRef == null || behandlungsortRef == null) {
            throw new IllegalStateException("Resolved workflow context is missing doctor role or treatment location.");
        }

        Object kontext = karteikarteKontextClass.getConstructor().newInstance();
        invoke(kontext, "setPatientRef", new Class<?>[] { refToClass }, patientRef);
        invoke(kontext, "setBehandlungsfallRef", new Class<?>[] { refToClass }, behandlungsfallRef);
        invoke(kontext, "setArztrolleRef", new Class<?>[] { refToClass }, arztrolleRef);
        invoke(kontext, "setBehandlungsortRef", new Class<?>[] { refToClass }, behandlungsortRef);

        Object request = karteikarteRequestClass.getConstructor().newInstance();
        invoke(request, "setKontext", new Class<?>[] { karteikarteKontextClass }, kontext);
        return request;
    }

    /**
     * Returns null in every case where no id can be read: no file, content that is not a JSON
     * object, a missing or JSON-null patientId, or any read or parse error, including a
     * non-numeric id. For example, {"patientId": 42} gives 42 and {"patientId": null} gives null.
     */
    private static Long readPatientIdFromMonitorFile() {
        File patientFile = new File(PatientInterceptor.FILE_PATH);
        if (!patientFile.isFile()) {
            return null;
        }

        try {
            String json = Files.readString(patientFile.toPath(), StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                return null;
            }

            JsonObject payload = parsed.getAsJsonObject();
            if (!payload.has("patientId") || payload.get("patientId").isJsonNull()) {
                return null;
            }

            return payload.get("patientId").getAsLong();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Success means the result's isSuccessful returns a Boolean true. A non-Boolean return counts
     * as failure. A result class with no isSuccessful method throws NoSuchMethodException here
     * rather than counting as failure.
     */
    private static boolean isSuccessfulResult(Object result) throws Exception {
        if (result == null) {
            return false;
        }

        Object successful = invoke(result, "isSuccessful");
        return successful instanceof Boolean && ((Boolean) successful).booleanValue();
    }

    /**
     * The message combines the action and the host's reason, e.g. "insert text entry failed: "
     * followed by the result's message text.
     */
    private static void assertSuccessful(Object result, String action) throws Exception {
        if (isSuccessfulResult(result)) {
            return;
        }

        throw new IllegalStateException(action + " failed: " + describeResult(result));
    }

    /**
     * Prefers the host's non-blank message text and otherwise uses toString. Any error while
     * reading the message, such as a missing getMessageText, is ignored so that building the error
     * text cannot itself throw.
     */
    private static String describeResult(Object result) {
        if (result == null) {
            return "no result returned";
        }

        try {
            Object messageText = invoke(result, "getMessageText");
            if (messageText instanceof String && !((String) messageText).isBlank()) {
                return (String) messageText;
            }
        } catch (Exception ignored) {
        }

        return result.toString();
    }

    private static Object invoke(Object target, String methodName) throws Exception {
        return invoke(target, methodName, new Class<?>[0]);
    }

    /**
     * getMethod finds only public methods, inherited ones included, on the target's runtime class,
     * and the parameter types must equal the declared ones exactly. A null target throws
     * NullPointerException.
     */
    private static Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object... args) throws Exception {
        Method method = target.getClass().getMethod(methodName, parameterTypes);
        return invoke(method, target, args);
    }

    /**
     * The same lookup rules as the instance variant; the method is called with a null receiver, so
     * it must be static.
     */
    private static Object invokeStatic(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args) throws Exception {
        Method method = clazz.getMethod(methodName, parameterTypes);
        return invoke(method, null, args);
    }

    private static Object invokeStatic(Class<?> clazz, String methodName) throws Exception {
        return invokeStatic(clazz, methodName, new Class<?>[0]);
    }

    /**
     * Unwraps InvocationTargetException so callers see the host's own exception or error, e.g. an
     * IllegalArgumentException thrown by a host method arrives as itself. A cause that is neither,
     * or a missing cause, rethrows the wrapper unchanged.
     */
    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();

            if (cause instanceof Exception) {
                throw (Exception) cause;
            }

            if (cause instanceof Error) {
                throw (Error) cause;
            }

            throw e;
        }
    }

    /**
     * Tries the thread's context class loader first, initializing the class, because host classes
     * may be visible there but not to this class's own loader. A miss falls back to Class.forName
     * with the caller's loader, whose ClassNotFoundException then propagates.
     */
    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        if (contextClassLoader != null) {
            try {
                return Class.forName(className, true, contextClassLoader);
            } catch (ClassNotFoundException ignored) {
            }
        }

        return Class.forName(className);
    }

    /**
     * Makes names comparable regardless of case, spacing and punctuation: trim, upper-case in
     * Locale.ROOT, turn each run of characters outside A-Z and 0-9 into one underscore, then strip
     * leading and trailing underscores. For example, " befund-koerpermass " gives
     * "BEFUND_KOERPERMASS" and "Körper" gives "K_RPER". Null gives "".
     */
    private static String normalizeEntryType(String entryType) {
        if (entryType == null) {
            return "";
        }

        String normalized = entryType.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_");
        return normalized.replaceAll("^_+|_+$", "");
    }

    /**
     * Each message goes both to standard output and to the agent class's log, each time with the
     * same "[DataInjector]" prefix.
     */
    private static void log(String message) {
        System.out.println("[DataInjector] " + message);
        T2medAgent.log("[DataInjector] " + message);
    }

    /**
     * Holds the resolved type constant, a title that falls back to the requested name when missing or blank,
     * and the type's default workflow type, which may be null.
     */
    private static final class ResolvedEntryType {
        private final Object fachinformationstyp;
        private final String title;
        private final Object vorgangstyp;

        private ResolvedEntryType(Object fachinformationstyp, String title, Object vorgangstyp) {
            this.fachinformationstyp = fachinformationstyp;
            this.title = title;
            this.vorgangstyp = vorgangstyp;
        }
    }

    /**
     * Holds the refs of every allowed doctor role and one chosen role and location pair. The ref
     * set feeds the patient-specific context lookup, and the pair is the fallback used to build a
     * context DTO directly.
     */
    private static final class AllowedContext {
        private final Set<Object> arztrollenRefs;
        private final Object arztrolle;
        private final Object behandlungsort;

        private AllowedContext(Set<Object> arztrollenRefs, Object arztrolle, Object behandlungsort) {
            this.arztrollenRefs = arztrollenRefs;
            this.arztrolle = arztrolle;
            this.behandlungsort = behandlungsort;
        }

        /**
         * Returns null for a null or empty map. Null role keys are skipped; the refs of all other
         * roles are collected in the map's iteration order. Only the first non-null role's
         * location list is consulted. With {r1: [], r2: [o2]}, r1 is chosen, its list is empty,
         * and the result is null even though r2 has a location.
         */
        private static AllowedContext fromCombinations(Map<Object, List<Object>> combinations) throws Exception {
            if (combinations == null || combinations.isEmpty()) {
                return null;
            }

            Set<Object> arztrollenRefs = new LinkedHashSet<>();
            Object firstArztrolle = null;
            Object firstBehandlungsort = null;

            for (Map.Entry<Object, List<Object>> entry : combinations.entrySet()) {
                Object arztrolle = entry.getKey();

                if (arztrolle == null) {
                    continue;
                }

                arztrollenRefs.add(invoke(arztrolle, "getRef"));

                if (firstArztrolle == null) {
                    firstArztrolle = arztrolle;
                    List<Object> behandlungsorte = entry.getValue();

                    if (behandlungsorte != null && !behandlungsorte.isEmpty()) {
                        firstBehandlungsort = behandlungsorte.getFirst();
                    }
                }
            }

            if (firstArztrolle == null || firstBehandlungsort == null) {
                return null;
            }

            return new AllowedContext(arztrollenRefs, firstArztrolle, firstBehandlungsort);
        }
    }
}
