// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.common.persistable.api;

import java.util.UUID;

public record ObjectId(String value) {
    public static ObjectId neu() {
        return new ObjectId(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return value;
    }
}
