// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.fachinformation.texteintragerstellen.api;

import de.t2med.aps.api.praxis.karteikarte.TexteintragTO;
import de.t2med.common.result.ResultDTO;

public record TexteintragErstellenResultDTO(TexteintragTO texteintragTO, String messageText) implements ResultDTO {
    public TexteintragTO getTexteintragTO() {
        return texteintragTO;
    }
}
