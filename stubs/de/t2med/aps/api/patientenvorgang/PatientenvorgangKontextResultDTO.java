// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.patientenvorgang;

import de.t2med.common.result.ResultDTO;
import de.t2med.praxisstruktur.vorgang.kontext.ArztrolleZeileDTO;
import de.t2med.praxisstruktur.vorgang.kontext.BehandlungsortZeileDTO;
import de.t2med.praxisstruktur.vorgang.kontext.VorgangKontextDTO;

import java.util.List;
import java.util.Map;

/** The chosen context, and the locations that its doctor role may work at. */
public record PatientenvorgangKontextResultDTO(
    VorgangKontextDTO vorgangKontext,
    Map<ArztrolleZeileDTO, List<BehandlungsortZeileDTO>> kombinationen,
    String messageText
) implements ResultDTO {
    public VorgangKontextDTO getVorgangKontextDTO() {
        return vorgangKontext;
    }

    public Map<ArztrolleZeileDTO, List<BehandlungsortZeileDTO>> getArztrolleZeileDTOBehandlungsortMap() {
        return kombinationen;
    }
}
