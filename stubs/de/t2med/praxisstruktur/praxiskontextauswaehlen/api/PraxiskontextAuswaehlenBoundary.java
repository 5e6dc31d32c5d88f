// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.praxisstruktur.praxiskontextauswaehlen.api;

import de.t2med.standin.Praxis;

import java.util.List;

public class PraxiskontextAuswaehlenBoundary {
    private final Praxis praxis;
    private volatile String kombinationenFehler;

    public PraxiskontextAuswaehlenBoundary(Praxis praxis) {
        this.praxis = praxis;
    }

    /** Makes the combination call answer unsuccessfully with this text; null lets it through again. */
    public void setKombinationenFehler(String kombinationenFehler) {
        this.kombinationenFehler = kombinationenFehler;
    }

    public KombinationenResultDTO getZulaessigeArztrollenUndBehandlungsorteKombinationen() {
        return kombinationenFehler != null
            ? new KombinationenResultDTO(null, kombinationenFehler)
            : new KombinationenResultDTO(praxis.getKombinationen(), null);
    }

    public ArztrollenUndBehandlungsorteResultDTO getZulaessigeArztrollenUndBehandlungsorte() {
        return new ArztrollenUndBehandlungsorteResultDTO(
            List.copyOf(praxis.getKombinationen().keySet()),
            praxis.getBehandlungsorte(),
            null
        );
    }
}
