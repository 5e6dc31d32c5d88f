// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.patient;

import de.t2med.common.persistable.api.ObjectId;

/** Without a case id, the patient's computed case is taken. */
public record FindPatientKopfRequest(ObjectId patientId, ObjectId behandlungsfallId) {
}
