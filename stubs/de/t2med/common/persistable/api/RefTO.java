// Stand-in of the host client (the practice-management desktop program), which can't be had here.
package de.t2med.common.persistable.api;

/** A reference to a stored object; two refs to the same object are equal. */
public record RefTO(ObjectId objectId) {
    public static RefTO neu() {
        return new RefTO(ObjectId.neu());
    }
}
