// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.patient.patientensuchen.api;

import de.t2med.aps.api.praxis.patient.PatientKopfDTO;
import de.t2med.standin.Praxis;

import java.util.ArrayList;
import java.util.List;

public class PatientenSuchenBoundary {
    private final Praxis praxis;

    public PatientenSuchenBoundary(Praxis praxis) {
        this.praxis = praxis;
    }

    public List<PatientSearchResultDTO> find(PatientSearchRequestDTO request) {
        List<PatientSearchResultDTO> treffer = new ArrayList<>();

        for (PatientKopfDTO patient : praxis.getPatienten()) {
            String nummer = String.valueOf(patient.getNummer());

            if (request.praefixsuche() ? nummer.startsWith(request.suchtext()) : nummer.equals(request.suchtext())) {
                treffer.add(new PatientSearchResultDTO(patient.getNummer(), patient.getRef().objectId()));
            }
        }

        return treffer;
    }
}
