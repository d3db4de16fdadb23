/*
 * Immutable description of a node: its UID plus an optional protocol version, product string and
 * user string. The one-argument constructor leaves all three optionals empty. Each with method
 * returns a new copy with one component replaced and leaves the original unchanged.
 */
package org.calnevan.springbidib.entities;

import java.util.Optional;

public record CalnevanDescriptor2(String uid,
        Optional<String> pVersion,
        Optional<String> prodString,
        Optional<String> userString) {
    public CalnevanDescriptor2(String uid) {
        this(uid, Optional.empty(), Optional.empty(), Optional.empty());
    }

    public CalnevanDescriptor2 withUid(String uid) {
        return new CalnevanDescriptor2(uid, this.pVersion, this.prodString, this.userString);
    }

    public CalnevanDescriptor2 withPVersion(Optional<String> pVersion) {
        return new CalnevanDescriptor2(this.uid, pVersion, this.prodString, this.userString);
    }

    public CalnevanDescriptor2 withProdString(Optional<String> prodString) {
        return new CalnevanDescriptor2(this.uid, this.pVersion, prodString, this.userString);
    }

    public CalnevanDescriptor2 withUserString(Optional<String> userString) {
        return new CalnevanDescriptor2(this.uid, this.pVersion, this.prodString, userString);
    }
}
