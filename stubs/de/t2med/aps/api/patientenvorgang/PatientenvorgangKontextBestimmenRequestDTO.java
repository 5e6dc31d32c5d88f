// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.patientenvorgang;

import de.t2med.common.persistable.api.RefTO;
import de.t2med.patient.vorgang.PatientenvorgangKontextTO;
import de.t2med.patient.vorgang.Vorgangstyp;

import java.util.Set;

public class PatientenvorgangKontextBestimmenRequestDTO {
    private PatientenvorgangKontextTO patientenvorgangKontextTO;
    private Vorgangstyp vorgangstyp;
    private Set<RefTO> aktuelleArztrollen = Set.of();

    public PatientenvorgangKontextTO getPatientenvorgangKontextTO() {
        return patientenvorgangKontextTO;
    }

    public void setPatientenvorgangKontextTO(PatientenvorgangKontextTO patientenvorgangKontextTO) {
        this.patientenvorgangKontextTO = patientenvorgangKontextTO;
    }

    public Vorgangstyp getVorgangstyp() {
        return vorgangstyp;
    }

    public void setVorgangstyp(Vorgangstyp vorgangstyp) {
        this.vorgangstyp = vorgangstyp;
    }

    public Set<RefTO> getAktuelleArztrollen() {
        return aktuelleArztrollen;
    }

    public void setAktuelleArztrollen(Set<RefTO> aktuelleArztrollen) {
        this.aktuelleArztrollen = aktuelleArztrollen;
    }
}
