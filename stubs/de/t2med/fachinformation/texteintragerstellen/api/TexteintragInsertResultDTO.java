// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.fachinformation.texteintragerstellen.api;

import de.t2med.aps.api.praxis.karteikarte.KarteieintragZeileDTO;
import de.t2med.common.result.ResultDTO;

public record TexteintragInsertResultDTO(KarteieintragZeileDTO zeile, String messageText) implements ResultDTO {
    public KarteieintragZeileDTO getKarteieintragZeileDTO() {
        return zeile;
    }
}
