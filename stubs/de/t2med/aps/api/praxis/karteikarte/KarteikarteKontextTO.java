// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.karteikarte;

import de.t2med.common.persistable.api.RefTO;

/** The refs that place a chart read or write: patient, case, doctor role and treatment location. */
public abstract class KarteikarteKontextTO {
    private RefTO patientRef;
    private RefTO behandlungsfallRef;
    private RefTO arztrolleRef;
    private RefTO behandlungsortRef;

    public RefTO getPatientRef() {
        return patientRef;
    }

    public void setPatientRef(RefTO patientRef) {
        this.patientRef = patientRef;
    }

    public RefTO getBehandlungsfallRef() {
        return behandlungsfallRef;
    }

    public void setBehandlungsfallRef(RefTO behandlungsfallRef) {
        this.behandlungsfallRef = behandlungsfallRef;
    }

    public RefTO getArztrolleRef() {
        return arztrolleRef;
    }

    public void setArztrolleRef(RefTO arztrolleRef) {
        this.arztrolleRef = arztrolleRef;
    }

    public RefTO getBehandlungsortRef() {
        return behandlungsortRef;
    }

    public void setBehandlungsortRef(RefTO behandlungsortRef) {
        this.behandlungsortRef = behandlungsortRef;
    }
}
