/*
 * Node table entry pairing a message address with a UID and a version. Equality and hash code
 * compare the address bytes by content, which the default record methods would not do for an
 * array. They also ignore version, so withVersion yields an equal entry. Ordering uses only the
 * address.
 */
package org.calnevan.springbidib.entities;

import java.util.Arrays;
import java.util.Objects;

import org.calnevan.springbidib.utils.CalnevanByteUtils;

public record CalnevanNodeTabEntry(byte[] msgAddr, String uid, int version) implements Comparable<CalnevanNodeTabEntry> {
    public CalnevanNodeTabEntry withUid(String uid) {
        return new CalnevanNodeTabEntry(this.msgAddr, uid, this.version);
    }

    public CalnevanNodeTabEntry withVersion(int version) {
        return new CalnevanNodeTabEntry(this.msgAddr, this.uid, version);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(msgAddr);
        result = prime * result + Objects.hash(uid);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CalnevanNodeTabEntry other = (CalnevanNodeTabEntry) obj;
        return Arrays.equals(this.msgAddr, other.msgAddr) && Objects.equals(this.uid, other.uid);
    }

    @Override
    public String toString() {
        // CalnevanByteUtils.asString renders the address bytes, because an array's own toString
        // shows only its identity.
        return "CalnevanNodeTabEntry[msgAddr=" + CalnevanByteUtils.asString(this.msgAddr) + ", uid=" + this.uid
                + ", version=" + this.version + "]";
    }

    @Override
    public int compareTo(CalnevanNodeTabEntry o) {
        // Lexicographic over signed bytes, with a shorter prefix first: {1} sorts before {1, 0},
        // and {(byte)0x80}, which is -128, sorts before {1}.
        return Arrays.compare(this.msgAddr, o.msgAddr);
    }
}
