// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.patient.vorgang;

import de.t2med.common.persistable.api.RefTO;

public record PatientenvorgangKontextTO(RefTO patientRef, RefTO behandlungsfallRef) {
}
