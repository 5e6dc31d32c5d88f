// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.fachinformation.texteintragerstellen.api;

import de.t2med.aps.api.praxis.karteikarte.KarteieintragZeileDTO;
import de.t2med.aps.api.praxis.karteikarte.TexteintragBearbeitenKontextTO;
import de.t2med.aps.api.praxis.karteikarte.TexteintragBearbeitenRequestDTO;
import de.t2med.aps.api.praxis.karteikarte.TexteintragRequestDTO;
import de.t2med.aps.api.praxis.karteikarte.TexteintragTO;
import de.t2med.aps.api.praxis.patient.PatientKopfDTO;
import de.t2med.common.persistable.api.ObjectId;
import de.t2med.standin.Praxis;

public class TextBoundary {
    private final Praxis praxis;
    private volatile String insertFehler;

    public TextBoundary(Praxis praxis) {
        this.praxis = praxis;
    }

    /** Makes every insert answer unsuccessfully with this text; null lets inserts through again. */
    public void setInsertFehler(String insertFehler) {
        this.insertFehler = insertFehler;
    }

    public TexteintragErstellenResultDTO createEintrag(TexteintragRequestDTO request) {
        TexteintragTO texteintrag = new TexteintragTO();
        texteintrag.setKuerzel(request.getKuerzel());
        return new TexteintragErstellenResultDTO(texteintrag, null);
    }

    public TexteintragInsertResultDTO insert(TexteintragBearbeitenRequestDTO request) {
        if (insertFehler != null) {
            return new TexteintragInsertResultDTO(null, insertFehler);
        }

        TexteintragBearbeitenKontextTO kontext = request.kontext();
        TexteintragTO texteintrag = request.texteintrag();
        PatientKopfDTO patient = praxis.findePatient(kontext.getPatientRef());

        if (patient == null) {
            return new TexteintragInsertResultDTO(null, "Patient nicht gefunden.");
        }

        KarteieintragZeileDTO zeile = new KarteieintragZeileDTO(
            ObjectId.neu(),
            texteintrag.getKuerzel(),
            texteintrag.getFachinformationstyp(),
            texteintrag.getDecoratedString().text(),
            texteintrag.getInformationszeitpunkt(),
            kontext.getArztrolleRef(),
            kontext.getBehandlungsortRef()
        );
        praxis.karteikarte(patient.getRef()).add(zeile);
        System.out.println("[Host] Karteieintrag für Patient " + patient.getNummer() + ": " + zeile.kuerzel() + " | " + zeile.text()
            + " (" + zeile.objectId() + ")");
        return new TexteintragInsertResultDTO(zeile, null);
    }
}
