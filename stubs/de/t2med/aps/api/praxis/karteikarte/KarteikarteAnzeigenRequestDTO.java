// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.karteikarte;

public class KarteikarteAnzeigenRequestDTO {
    private KarteikarteAnzeigenKontextTO kontext;

    public KarteikarteAnzeigenKontextTO getKontext() {
        return kontext;
    }

    public void setKontext(KarteikarteAnzeigenKontextTO kontext) {
        this.kontext = kontext;
    }
}
