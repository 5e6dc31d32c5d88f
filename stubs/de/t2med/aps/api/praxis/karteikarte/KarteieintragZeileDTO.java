// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.karteikarte;

import de.t2med.common.persistable.api.ObjectId;
import de.t2med.common.persistable.api.RefTO;

import java.util.Date;

/** One row of a patient's chart. */
public record KarteieintragZeileDTO(
    ObjectId objectId,
    String kuerzel,
    Fachinformationstyp fachinformationstyp,
    String text,
    Date datum,
    RefTO arztrolleRef,
    RefTO behandlungsortRef
) {
    public ObjectId getObjectId() {
        return objectId;
    }

    public String getKuerzel() {
        return kuerzel;
    }

    public String getText() {
        return text;
    }

    public Date getDatum() {
        return datum;
    }
}
