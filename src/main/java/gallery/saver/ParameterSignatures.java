package gallery.saver;

import kotlin.reflect.jvm.internal.impl.load.kotlin.MemberSignature;

/** The signature under which a method parameter's annotations are kept: the method's, with "@index". */
final class ParameterSignatures {
    private ParameterSignatures() {
    }

    static MemberSignature of(MemberSignature methodSignature, int index) {
        return MemberSignature.Companion.fromMethodSignatureAndParameterIndex(methodSignature, index);
    }
}
