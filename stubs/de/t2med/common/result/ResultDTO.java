// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.common.result;

/** A service answer: successful unless it carries a message text. */
public interface ResultDTO {
    String messageText();

    default boolean isSuccessful() {
        return messageText() == null;
    }

    default String getMessageText() {
        return messageText();
    }
}
