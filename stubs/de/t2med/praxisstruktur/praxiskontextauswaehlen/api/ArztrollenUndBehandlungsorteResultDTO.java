// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.praxisstruktur.praxiskontextauswaehlen.api;

import de.t2med.common.result.ResultDTO;
import de.t2med.praxisstruktur.vorgang.kontext.ArztrolleZeileDTO;
import de.t2med.praxisstruktur.vorgang.kontext.BehandlungsortZeileDTO;

import java.util.List;

public record ArztrollenUndBehandlungsorteResultDTO(
    List<ArztrolleZeileDTO> arztrollen,
    List<BehandlungsortZeileDTO> behandlungsorte,
    String messageText
) implements ResultDTO {
    public List<ArztrolleZeileDTO> getArztrollen() {
        return arztrollen;
    }

    public List<BehandlungsortZeileDTO> getBehandlungsorte() {
        return behandlungsorte;
    }
}
