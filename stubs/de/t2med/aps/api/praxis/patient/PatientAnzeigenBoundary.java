// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.patient;

import de.t2med.common.persistable.api.ObjectId;
import de.t2med.common.persistable.api.RefTO;
import de.t2med.standin.Praxis;

public class PatientAnzeigenBoundary {
    private final Praxis praxis;

    public PatientAnzeigenBoundary(Praxis praxis) {
        this.praxis = praxis;
    }

    /** Null when no patient has that id. The stand-in keeps one computed case a patient. */
    public PatientKopfDTO findPatientRefWithFall(FindPatientKopfRequest request) {
        return get(request.patientId());
    }

    public PatientKopfDTO get(ObjectId patientId) {
        return praxis.findePatient(new RefTO(patientId));
    }
}
