// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.praxisstruktur.praxiskontextauswaehlen.api;

import de.t2med.common.result.ResultDTO;
import de.t2med.praxisstruktur.vorgang.kontext.ArztrolleZeileDTO;
import de.t2med.praxisstruktur.vorgang.kontext.BehandlungsortZeileDTO;

import java.util.List;
import java.util.Map;

public record KombinationenResultDTO(Map<ArztrolleZeileDTO, List<BehandlungsortZeileDTO>> kombinationen, String messageText) implements ResultDTO {
    public Map<ArztrolleZeileDTO, List<BehandlungsortZeileDTO>> getArztrolleZeileDTOBehandlungsortMap() {
        return kombinationen;
    }
}
