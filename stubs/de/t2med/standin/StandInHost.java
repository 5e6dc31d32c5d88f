// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.standin;

import de.t2med.aps.api.patientenvorgang.PatientenvorgangKontextBestimmenBoundary;
import de.t2med.aps.api.praxis.karteikarte.KarteikarteBoundary;
import de.t2med.aps.api.praxis.patient.PatientAnzeigenBoundary;
import de.t2med.common.client.toolkit.inject.Injector;
import de.t2med.common.client.toolkit.inject.InjectorStrategy;
import de.t2med.fachinformation.texteintragerstellen.api.TextBoundary;
import de.t2med.patient.patientensuchen.api.PatientenSuchenBoundary;
import de.t2med.praxisstruktur.praxiskontextauswaehlen.api.PraxiskontextAuswaehlenBoundary;

/** Does the host's part for the agent: creates the services, hands them to the Injector, keeps running. */
public class StandInHost {
    public static void main(String[] args) throws InterruptedException {
        starte(new Praxis());
        System.out.println("[Host] Stand-in host running; the agent serves POST /inject.");
        Thread.currentThread().join();
    }

    public static InjectorStrategy starte(Praxis praxis) {
        InjectorStrategy strategy = new InjectorStrategy();
        strategy.register(TextBoundary.class, new TextBoundary(praxis));
        strategy.register(KarteikarteBoundary.class, new KarteikarteBoundary(praxis));
        strategy.register(PatientenSuchenBoundary.class, new PatientenSuchenBoundary(praxis));
        strategy.register(PatientAnzeigenBoundary.class, new PatientAnzeigenBoundary(praxis));
        strategy.register(PraxiskontextAuswaehlenBoundary.class, new PraxiskontextAuswaehlenBoundary(praxis));
        strategy.register(PatientenvorgangKontextBestimmenBoundary.class, new PatientenvorgangKontextBestimmenBoundary(praxis));
        Injector.getInstance().setInjectorStrategy(strategy);
        return strategy;
    }
}
