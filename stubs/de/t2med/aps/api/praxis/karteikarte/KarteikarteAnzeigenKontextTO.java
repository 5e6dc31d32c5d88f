// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.aps.api.praxis.karteikarte;

public class KarteikarteAnzeigenKontextTO extends KarteikarteKontextTO {
}
