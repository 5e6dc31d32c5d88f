// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.praxisstruktur.vorgang.kontext;

import de.t2med.common.persistable.api.RefTO;

public record ArztrolleZeileDTO(RefTO ref) {
    public RefTO getRef() {
        return ref;
    }
}
