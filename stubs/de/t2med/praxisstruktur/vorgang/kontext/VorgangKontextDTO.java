// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.praxisstruktur.vorgang.kontext;

import de.t2med.common.persistable.api.RefTO;

/** The doctor role and treatment location that a new chart entry is made under. */
public record VorgangKontextDTO(ArztrolleZeileDTO arztrolle, BehandlungsortZeileDTO behandlungsort) {
    public RefTO getArztrolleZeileRefTO() {
        return arztrolle.getRef();
    }

    public RefTO getBehandlungsortZeileRefTO() {
        return behandlungsort.getRef();
    }
}
