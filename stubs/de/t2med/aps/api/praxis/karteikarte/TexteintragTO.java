// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.karteikarte;

import de.t2med.common.decoratedstring.DecoratedStringTO;

import java.util.Date;

public class TexteintragTO {
    private String kuerzel;
    private Fachinformationstyp fachinformationstyp;
    private Date informationszeitpunkt;
    private DecoratedStringTO decoratedString;

    public String getKuerzel() {
        return kuerzel;
    }

    public void setKuerzel(String kuerzel) {
        this.kuerzel = kuerzel;
    }

    public Fachinformationstyp getFachinformationstyp() {
        return fachinformationstyp;
    }

    /** With kuerzelUebernehmen, the entry's Kuerzel becomes the type's title, short or long. */
    public void setFachinformationstypTO(Fachinformationstyp fachinformationstyp, boolean kuerzelUebernehmen, boolean abgekuerzt) {
        this.fachinformationstyp = fachinformationstyp;

        if (kuerzelUebernehmen) {
            kuerzel = fachinformationstyp.getTitel(abgekuerzt);
        }
    }

    public Date getInformationszeitpunkt() {
        return informationszeitpunkt;
    }

    public void setInformationszeitpunkt(Date informationszeitpunkt) {
        this.informationszeitpunkt = informationszeitpunkt;
    }

    public DecoratedStringTO getDecoratedString() {
        return decoratedString;
    }

    public void setDecoratedString(DecoratedStringTO decoratedString) {
        this.decoratedString = decoratedString;
    }
}
