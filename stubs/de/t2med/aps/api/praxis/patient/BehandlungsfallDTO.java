// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.patient;

import de.t2med.common.persistable.api.RefTO;

/** A patient's case, led by one doctor role. */
public record BehandlungsfallDTO(RefTO ref, RefTO arztrolleRef) {
    public RefTO getRef() {
        return ref;
    }
}
