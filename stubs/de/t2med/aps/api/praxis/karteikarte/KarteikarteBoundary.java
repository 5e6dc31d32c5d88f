// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.karteikarte;

import de.t2med.standin.Praxis;

import java.util.List;

public class KarteikarteBoundary {
    private final Praxis praxis;

    public KarteikarteBoundary(Praxis praxis) {
        this.praxis = praxis;
    }

    public List<KarteieintragZeileDTO> all(KarteikarteAnzeigenRequestDTO request) {
        return List.copyOf(praxis.karteikarte(request.getKontext().getPatientRef()));
    }
}
