// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.patient;

import de.t2med.common.persistable.api.RefTO;

import java.time.LocalDate;

/** The head of a patient record, as the patient view shows it. */
public record PatientKopfDTO(
    Long nummer,
    RefTO ref,
    BehandlungsfallDTO berechneterFall,
    String vorname,
    String nachname,
    LocalDate geburtsdatum,
    String geschlecht
) {
    public Long getNummer() {
        return nummer;
    }

    public RefTO getRef() {
        return ref;
    }

    public BehandlungsfallDTO getBerechneterFall() {
        return berechneterFall;
    }

    public String getVorname() {
        return vorname;
    }

    public String getNachname() {
        return nachname;
    }

    public LocalDate getGeburtsdatum() {
        return geburtsdatum;
    }

    public String getGeschlecht() {
        return geschlecht;
    }
}
