// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.patient.patientensuchen.api;

/** With praefixsuche, a patient matches when its number starts with the text; otherwise it must equal it. */
public record PatientSearchRequestDTO(String suchtext, boolean praefixsuche) {
}
