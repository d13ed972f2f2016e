package app.typing;

import attributes.C_2;
import attributes.M_2;
import attributes.P;
import attributes.y_2;

import java.util.ArrayList;
import java.util.Iterator;

import l4.O_2;

/**
 * Two lambdas share one owner. Id 0 decides nullability from an annotation; any other id lists a
 * type's arguments as TypeEntry items.
 */
public final class TypeArgumentLambda extends W3.l_2 implements V3.b_2 {
    public final int id;
    public final u_2 owner;

    public TypeArgumentLambda(u_2 owner, int id) {
        super(1);
        this.id = id;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.id) {
            case 0: {
                W3.j_2.e(obj, "$this$extractNullability");
                m4.b_2 annotation = (m4.b_2) obj;
                if (annotation instanceof w4.g_2) {
                    w4.g_2 javaAnnotation = (w4.g_2) annotation;
                }
                boolean nullable;
                // Only y4.f_2 annotations can report nullable. Its g flag, or the owner's context
                // being TYPE_PARAMETER_BOUNDS, makes the result true.
                if (annotation instanceof y4.f_2) {
                    u_2 current = this.owner;
                    ((x4.a_2) current.c.b).t.getClass();
                    nullable = ((y4.f_2) annotation).g || current.d == u4.a_2.TYPE_PARAMETER_BOUNDS;
                } else {
                    nullable = false;
                }
                return Boolean.valueOf(nullable);
            }
            default: {
                TypeEntry typeEntry = (TypeEntry) obj;
                W3.j_2.e(typeEntry, "it");
                u4.u_2 qualifiers = typeEntry.context;
                e5.c_2 type = typeEntry.type;
                u_2 current = this.owner;
                boolean enabled = current.e;
                ArrayList list = null;
                // When owner.e is set and the type resolves to a z4.f_2, null is returned and no
                // arguments are listed.
                if (enabled) {
                    b5.r_2 flexible;
                    z4.f_2 raw;
                    if (type != null && (flexible = c5.g_2.g(type)) != null && flexible instanceof z4.f_2) {
                        raw = (z4.f_2) flexible;
                    } else {
                        raw = null;
                    }
                    if (raw != null) {
                        return list;
                    }
                }
                if (type != null) {
                    // The simple type is taken from c5.g_2.h first, then from the flexible form
                    // through c5.g_2.N. If that also fails, h is tried again and must be non-null.
                    C_2 simpleType = c5.g_2.h(type);
                    if (simpleType == null) {
                        b5.r_2 flexible = c5.g_2.g(type);
                        if (flexible != null) {
                            simpleType = c5.g_2.N(flexible);
                            if (simpleType == null) {
                                simpleType = c5.g_2.h(type);
                                W3.j_2.b(simpleType);
                            }
                        } else {
                            simpleType = c5.g_2.h(type);
                            W3.j_2.b(simpleType);
                        }
                    }
                    M_2 constructor = c5.g_2.W(simpleType);
                    // A type without a constructor yields null, not an empty list.
                    if (constructor != null) {
                        Iterable parameters = constructor.k();
                        W3.j_2.d(parameters, "this.parameters");
                        // Only y_2 types are handled; anything else throws
                        // IllegalArgumentException naming the type and its class.
                        if (!(type instanceof y_2)) {
                            StringBuilder builder = new StringBuilder("ClassicTypeSystemContext couldn't handle: ")
                                    .append(type).append(", ");
                            Class typeClass = type.getClass();
                            String message = A5.p_2.e(W3.u_2.a, typeClass, builder);
                            throw new IllegalArgumentException(message.toString());
                        }
                        Iterable arguments = ((y_2) type).n0();
                        Iterator parameterIterator = parameters.iterator();
                        Iterator argumentIterator = arguments.iterator();
                        // Parameters and arguments are paired by position, stopping at the shorter
                        // list. Example: 2 parameters and 3 arguments give 2 entries.
                        list = new ArrayList<>(Math.min(I3.p_2.J(parameters), I3.p_2.J(arguments)));
                        while (parameterIterator.hasNext() && argumentIterator.hasNext()) {
                            Object next = parameterIterator.next();
                            P argument = (P) argumentIterator.next();
                            O_2 parameter = (O_2) next;
                            TypeEntry item;
                            // These arguments get a null type and keep the outer qualifiers. Other
                            // arguments get qualifiers computed from the outer ones and the
                            // argument's annotations.
                            if (c5.g_2.K(argument)) {
                                item = new TypeEntry(null, qualifiers, parameter);
                            } else {
                                y_2 argumentType = c5.g_2.r(argument);
                                item = new TypeEntry(argumentType, ((x4.a_2) current.c.b).q.b(qualifiers, argumentType.getAnnotations()), parameter);
                            }
                            list.add(item);
                        }
                    }
                }
                // Null when type is null or has no constructor; otherwise a list, possibly empty.
                return list;
            }
        }
    }
}
