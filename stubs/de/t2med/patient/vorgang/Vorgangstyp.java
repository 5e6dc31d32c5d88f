// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.patient.vorgang;

public enum Vorgangstyp {
    BEHANDLUNG
}
