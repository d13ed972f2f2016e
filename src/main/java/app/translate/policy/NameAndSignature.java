package app.translate.policy;

import lang.Checks;
import names.MemberName;
import text.MessageFormatter;

public final class NameAndSignature {
    public final MemberName name;
    public final String signature;

    public NameAndSignature(MemberName name, String signature) {
        // Only the signature is checked here; the name is not.
        Checks.checkParameter(signature, "signature");
        this.name = name;
        this.signature = signature;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NameAndSignature)) {
            return false;
        }
        NameAndSignature other = (NameAndSignature) obj;
        if (!Checks.equal(this.name, other.name)) {
            return false;
        }
        if (!Checks.equal(this.signature, other.signature)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Built from both fields that equals compares, so equal instances hash alike.
        return this.signature.hashCode() + (this.name.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // Produces, for example, "NameAndSignature(name=n, signature=s)".
        return MessageFormatter.concat(new StringBuilder("NameAndSignature(name=").append(this.name).append(", signature="), this.signature, ')');
    }
}
