// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.karteikarte;

import de.t2med.patient.vorgang.Vorgangstyp;

import java.util.List;

/** The kinds of chart entry; a type without a default Vorgangstyp leaves the choice to the caller, and one may have no title. */
public enum Fachinformationstyp {
    ANAMNESE("A", "karteikarte.fachinformation.anamnese", "Anamnese", Vorgangstyp.BEHANDLUNG),
    BEFUND("B", "karteikarte.fachinformation.befund", "Befund", Vorgangstyp.BEHANDLUNG),
    BEFUND_KOERPERMASS("BK", "karteikarte.fachinformation.befund.koerpermass", "Körpermaße", null),
    FREITEXT("F", "karteikarte.fachinformation.freitext", null, Vorgangstyp.BEHANDLUNG);

    private final String kurzname;
    private final String qualifizierterName;
    private final String titel;
    private final Vorgangstyp standardErstellenVorgangstyp;

    Fachinformationstyp(String kurzname, String qualifizierterName, String titel, Vorgangstyp standardErstellenVorgangstyp) {
        this.kurzname = kurzname;
        this.qualifizierterName = qualifizierterName;
        this.titel = titel;
        this.standardErstellenVorgangstyp = standardErstellenVorgangstyp;
    }

    public static Fachinformationstyp findByQualifiedName(String qualifiedName) {
        for (Fachinformationstyp typ : values()) {
            if (typ.qualifizierterName.equals(qualifiedName)) {
                return typ;
            }
        }

        return null;
    }

    public static List<Fachinformationstyp> alleFachinformationstypen() {
        return List.of(values());
    }

    public String getKurzname() {
        return kurzname;
    }

    public String getQualifizierterName() {
        return qualifizierterName;
    }

    public String getTitel(boolean abgekuerzt) {
        return abgekuerzt ? kurzname : titel;
    }

    public Vorgangstyp getStandardErstellenVorgangstyp() {
        return standardErstellenVorgangstyp;
    }
}
