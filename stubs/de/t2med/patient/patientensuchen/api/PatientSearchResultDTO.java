// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.patient.patientensuchen.api;

import de.t2med.common.persistable.api.ObjectId;

public record PatientSearchResultDTO(Long nummer, ObjectId objectId) {
    public Long getNummer() {
        return nummer;
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
