// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.common.client.toolkit.inject;

/** The host's global entry to its services; the host hands it a strategy once they exist. */
public class Injector {
    private static final Injector INSTANCE = new Injector();

    private volatile InjectorStrategy injectorStrategy;

    public static Injector getInstance() {
        return INSTANCE;
    }

    public InjectorStrategy getInjectorStrategy() {
        return injectorStrategy;
    }

    public void setInjectorStrategy(InjectorStrategy injectorStrategy) {
        this.injectorStrategy = injectorStrategy;
    }
}
