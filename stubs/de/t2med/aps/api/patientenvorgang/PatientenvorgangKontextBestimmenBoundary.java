// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.patientenvorgang;

import de.t2med.aps.api.praxis.patient.PatientKopfDTO;
import de.t2med.common.persistable.api.RefTO;
import de.t2med.praxisstruktur.vorgang.kontext.ArztrolleZeileDTO;
import de.t2med.praxisstruktur.vorgang.kontext.BehandlungsortZeileDTO;
import de.t2med.praxisstruktur.vorgang.kontext.VorgangKontextDTO;
import de.t2med.standin.Praxis;

import java.util.List;
import java.util.Map;

public class PatientenvorgangKontextBestimmenBoundary {
    private final Praxis praxis;
    private volatile String fehler;

    public PatientenvorgangKontextBestimmenBoundary(Praxis praxis) {
        this.praxis = praxis;
    }

    /** Makes every call answer unsuccessfully with this text; null lets calls through again. */
    public void setFehler(String fehler) {
        this.fehler = fehler;
    }

    /**
     * Chooses among the roles that the request names: the doctor of the patient's case when the
     * request names it, else the first of them in the practice, at that role's first location.
     */
    public PatientenvorgangKontextResultDTO bestimmePatientenvorgangKontext(PatientenvorgangKontextBestimmenRequestDTO request) {
        if (fehler != null) {
            return new PatientenvorgangKontextResultDTO(null, null, fehler);
        }

        if (request.getVorgangstyp() == null) {
            return new PatientenvorgangKontextResultDTO(null, null, "Kein Vorgangstyp angegeben.");
        }

        PatientKopfDTO patient = praxis.findePatient(request.getPatientenvorgangKontextTO().patientRef());
        RefTO fallArzt = patient == null || patient.getBerechneterFall() == null ? null : patient.getBerechneterFall().arztrolleRef();
        ArztrolleZeileDTO gewaehlt = null;

        for (ArztrolleZeileDTO arztrolle : praxis.getKombinationen().keySet()) {
            if (request.getAktuelleArztrollen().contains(arztrolle.getRef()) && (gewaehlt == null || arztrolle.getRef().equals(fallArzt))) {
                gewaehlt = arztrolle;
            }
        }

        if (gewaehlt == null) {
            return new PatientenvorgangKontextResultDTO(null, null, "Keine der Arztrollen ist zulässig.");
        }

        List<BehandlungsortZeileDTO> orte = praxis.getKombinationen().get(gewaehlt);
        return new PatientenvorgangKontextResultDTO(new VorgangKontextDTO(gewaehlt, orte.getFirst()), Map.of(gewaehlt, orte), null);
    }
}
