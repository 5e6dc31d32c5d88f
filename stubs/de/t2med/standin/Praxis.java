// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.standin;

import de.t2med.aps.api.praxis.karteikarte.KarteieintragZeileDTO;
import de.t2med.aps.api.praxis.patient.BehandlungsfallDTO;
import de.t2med.aps.api.praxis.patient.PatientKopfDTO;
import de.t2med.common.persistable.api.RefTO;
import de.t2med.praxisstruktur.vorgang.kontext.ArztrolleZeileDTO;
import de.t2med.praxisstruktur.vorgang.kontext.BehandlungsortZeileDTO;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The practice's data, in memory: two doctor roles, two treatment locations, and patients whose
 * numbers 1001, 100 and 10 all start with "10", so that one search finds several of them.
 */
public class Praxis {
    private final List<BehandlungsortZeileDTO> behandlungsorte = List.of(
        new BehandlungsortZeileDTO(RefTO.neu()),
        new BehandlungsortZeileDTO(RefTO.neu())
    );
    private final Map<ArztrolleZeileDTO, List<BehandlungsortZeileDTO>> kombinationen = new LinkedHashMap<>();
    private final List<PatientKopfDTO> patienten = new ArrayList<>();
    private final Map<RefTO, List<KarteieintragZeileDTO>> karteikarten = new ConcurrentHashMap<>();

    public Praxis() {
        ArztrolleZeileDTO hausbesuche = new ArztrolleZeileDTO(RefTO.neu());
        ArztrolleZeileDTO praxisarzt = new ArztrolleZeileDTO(RefTO.neu());
        // The first role works at the second location only, the second one at both.
        kombinationen.put(hausbesuche, List.of(behandlungsorte.get(1)));
        kombinationen.put(praxisarzt, behandlungsorte);

        patienten.add(new PatientKopfDTO(1001L, RefTO.neu(), new BehandlungsfallDTO(RefTO.neu(), praxisarzt.getRef()),
            "Erika", "Mustermann", LocalDate.of(1964, 8, 12), "W"));
        patienten.add(new PatientKopfDTO(100L, RefTO.neu(), new BehandlungsfallDTO(RefTO.neu(), hausbesuche.getRef()),
            "Max", "Muster", LocalDate.of(1950, 1, 30), "M"));
        patienten.add(new PatientKopfDTO(10L, RefTO.neu(), null, "Lena", "Beispiel", LocalDate.of(2001, 11, 3), "W"));
    }

    public List<PatientKopfDTO> getPatienten() {
        return patienten;
    }

    public PatientKopfDTO findePatient(RefTO ref) {
        return patienten.stream().filter(patient -> patient.getRef().equals(ref)).findFirst().orElse(null);
    }

    public PatientKopfDTO patient(long nummer) {
        return patienten.stream().filter(patient -> patient.getNummer() == nummer).findFirst().orElseThrow();
    }

    /** Doctor roles in order, each with the treatment locations it may work at. */
    public Map<ArztrolleZeileDTO, List<BehandlungsortZeileDTO>> getKombinationen() {
        return kombinationen;
    }

    public List<BehandlungsortZeileDTO> getBehandlungsorte() {
        return behandlungsorte;
    }

    public List<KarteieintragZeileDTO> karteikarte(RefTO patientRef) {
        return karteikarten.computeIfAbsent(patientRef, ref -> new CopyOnWriteArrayList<>());
    }
}
