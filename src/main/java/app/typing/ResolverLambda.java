package app.typing;

import A5.y_2;

import I3.A_2;

import X4.B_2;

import c4.D_2;

import com.daltenix.eyeEar.data.ChatBodyRequest;
import com.daltenix.eyeEar.data.KeyResult;
import com.daltenix.eyeEar.data.NetChatBody;
import com.daltenix.eyeEar.data.OverseasConfigModel;
import com.daltenix.eyeEar.data.TranslateBody;
import com.daltenix.eyeEar.interfaces.IResultCallback;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import l4.L_2;

import n5.Z_2;

import o4.M_2;

import org.json.JSONObject;

/**
 * One function class serves several lambdas. id picks the body, and receiver and argument are cast
 * to match it, so a mismatched id and capture fails with ClassCastException.
 */
public final class ResolverLambda extends W3.l_2 implements V3.b_2 {
    public final int id;
    public final Object receiver;
    public final Object argument;

    public ResolverLambda(Object receiver, Object argument, int id) {
        super(1);
        this.id = id;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object obj) {
        // Ids 0 to 10 select the cases below; any other id runs the default branch.
        switch (this.id) {
            case 0: {
                int intValue = ((Number) obj).intValue();
                v_2 overrides = (v_2) this.receiver;
                h_2 qualifiers;
                // An entry in the receiver's map wins over the defaults. The receiver may be null,
                // and then only the defaults are used.
                if (overrides != null) {
                    qualifiers = (h_2) overrides.a.get(intValue);
                    if (qualifiers != null) {
                        return qualifiers;
                    }
                }
                h_2[] defaults = (h_2[]) this.argument;
                // An index outside the defaults yields h_2.e instead of throwing. Example: with 3
                // defaults, both -1 and 3 give h_2.e.
                if (intValue >= 0 && intValue <= defaults.length - 1) {
                    qualifiers = defaults[intValue];
                } else {
                    qualifiers = h_2.e;
                }
                return qualifiers;
            }
            case 1: {
                Throwable cause = (Throwable) obj;
                ((r_2) this.receiver).invoke(cause);
                p5.c_2 channel = (p5.c_2) ((D4.c_2) this.argument).d;
                channel.h(cause, false);
                H3.p_2 handled;
                H3.p_2 unit;
                // Completes each queued update exceptionally.
                do {
                    Object element = channel.e();
                    boolean failed = element instanceof p5.i_2;
                    handled = null;
                    if (failed) {
                        element = null;
                    }
                    unit = H3.p_2.a;
                    if (element != null) {
                        Z_2 deferred = ((O.Z_2) element).b;
                        // A null cause is replaced by a CancellationException, so waiting updates
                        // still complete with an error.
                        Throwable error = cause == null
                                ? new CancellationException("DataStore scope was cancelled before updateData could complete")
                                : cause;
                        deferred.J(new n5.p_2(error, false));
                        handled = unit;
                    }
                } while (handled != null);
                return unit;
            }
            case 2: {
                String str = (String) obj;
                V3.b_2 callback = (V3.b_2) this.receiver;
                W3.j_2.e(str, "json");
                // The "data:" marker of a stream line is stripped before parsing.
                boolean prefixed = m5.o_2.O(str, "data:", false);
                String fallback = "";
                String json;
                if (prefixed) {
                    json = m5.g_2.l0(m5.o_2.M(str, "data:", "")).toString();
                } else {
                    json = m5.g_2.l0(str).toString();
                }
                // An empty payload is passed to the callback as is.
                if (json.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String qid = ((ChatBodyRequest) this.argument).qid;
                        // Adds or overwrites "qid" from the request, using "" when qid is null.
                        jsonObject.put("qid", qid != null ? qid : fallback);
                        String result = jsonObject.toString();
                        W3.j_2.d(result, "JSONObject(tempJson).app\u2026             }.toString()");
                        callback.invoke(result);
                    } catch (Exception exception) {
                        // If the text is not a JSON object, the callback still receives the
                        // stripped text, unmodified.
                        exception.printStackTrace();
                        callback.invoke(json);
                    }
                } else {
                    callback.invoke(json);
                }
                return H3.p_2.a;
            }
            case 3: {
                String str = (String) obj;
                IResultCallback resultCallback = (IResultCallback) this.receiver;
                W3.j_2.e(str, "json");
                boolean prefixed = m5.o_2.O(str, "data:", false);
                String fallback = "";
                String json;
                if (prefixed) {
                    json = m5.g_2.l0(m5.o_2.M(str, "data:", "")).toString();
                } else {
                    json = m5.g_2.l0(str).toString();
                }
                // "[DONE]" and empty payloads are dropped, so resultCallback is not called for
                // them.
                if (!W3.j_2.a(json, "[DONE]") && json.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String requestId = ((NetChatBody) this.argument).requestId;
                        // Here "qid" is filled from requestId rather than from a qid field.
                        jsonObject.put("qid", requestId != null ? requestId : fallback);
                        resultCallback.onSuccess(jsonObject.toString());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        resultCallback.onSuccess(json);
                    }
                }
                return H3.p_2.a;
            }
            case 4: {
                q2.a_2 request = (q2.a_2) obj;
                W3.j_2.e(request, "$this$post");
                OverseasConfigModel overseasConfigModel = (OverseasConfigModel) this.receiver;
                String ak = overseasConfigModel.getAk();
                // ak and sn go in the query string; the body is the Gson JSON of the captured
                // NetChatBody.
                request.a.addQueryParameter("ak", ak);
                String sn = overseasConfigModel.getSn();
                request.a.addQueryParameter("sn", sn);
                request.c(new Gson().toJson((NetChatBody) this.argument));
                return H3.p_2.a;
            }
            case 5: {
                q2.a_2 request = (q2.a_2) obj;
                W3.j_2.e(request, "$this$post");
                OverseasConfigModel overseasConfigModel = (OverseasConfigModel) this.receiver;
                String ak = overseasConfigModel.getAk();
                request.a.addQueryParameter("ak", ak);
                String sn = overseasConfigModel.getSn();
                request.a.addQueryParameter("sn", sn);
                // Same as case 4, but any argument type is serialized.
                request.c(new Gson().toJson(this.argument));
                return H3.p_2.a;
            }
            case 6: {
                q2.a_2 request = (q2.a_2) obj;
                W3.j_2.e(request, "$this$post");
                // Each receiver map entry is added through request.a before the body is set. A
                // null value throws NullPointerException on toString.
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.receiver).entrySet()) {
                    request.a(((String) entry.getKey()).toString(), entry.getValue().toString());
                }
                // The argument is used as the body text, unchanged.
                request.c((String) this.argument);
                return H3.p_2.a;
            }
            case 7: {
                q2.a_2 request = (q2.a_2) obj;
                W3.j_2.e(request, "$this$post");
                String.valueOf(System.currentTimeMillis());
                String translateKey = ((KeyResult) this.receiver).getTranslateKey().toString();
                W3.j_2.e(translateKey, "value");
                // The translate key is sent as a header rather than as a query parameter.
                request.c.header("Ocp-Apim-Subscription-Key", translateKey);
                Gson gson = new Gson();
                String text = ((TranslateBody) this.argument).text;
                // The body is Gson output of a structure holding only the request's text, under
                // the key "text".
                request.c(gson.toJson(D_2.t(A_2.K(new H3.h_2("text", text)))));
                return H3.p_2.a;
            }
            case 8: {
                K4.f_2 name = (K4.f_2) obj;
                W3.j_2.e(name, "name");
                D4.c_2 members = (D4.c_2) this.receiver;
                // A name missing from members.c yields null, meaning no descriptor.
                F4.t_2 member = (F4.t_2) ((LinkedHashMap) members.c).get(name);
                o4.s_2 descriptor;
                if (member != null) {
                    Z4.k_2 owner = (Z4.k_2) this.argument;
                    X4.k_2 context = owner.l;
                    descriptor = o4.s_2.n0(context.a.a, owner, name, (a5.i_2) members.d, new Z4.a_2(context.a.a, new B_2(owner, member, 1)), L_2.u);
                } else {
                    descriptor = null;
                }
                return descriptor;
            }
            case 9: {
                K4.f_2 accessorName = (K4.f_2) obj;
                y4.n_2 scope = (y4.n_2) this.argument;
                W3.j_2.e(accessorName, "accessorName");
                o4.o_2 property = (M_2) this.receiver;
                // A matching accessor name returns the property alone; otherwise the two scope
                // lookups are combined.
                return W3.j_2.a(property.getName(), accessorName) ? D_2.t(property) : I3.n_2.h0(y4.n_2.v(scope, accessorName), y4.n_2.w(scope, accessorName));
            }
            case 10: {
                K4.f_2 name = (K4.f_2) obj;
                D4.d_2 context = (D4.d_2) this.argument;
                W3.j_2.e(name, "name");
                y4.n_2 scope = (y4.n_2) this.receiver;
                a5.i_2 nestedNames = scope.r;
                l4.e_2 owner = scope.n;
                // Sources are tried in order: nested names, then scope.s, then scope.t. The first
                // set that contains the name decides, and a miss inside it yields null without
                // trying the later sources.
                boolean contains = ((Set) nestedNames.invoke()).contains(name);
                l4.e_2 result = null;
                if (contains) {
                    q4.b_2 finder = ((x4.a_2) context.b).b;
                    K4.b_2 ownerId = R4.e_2.f(owner);
                    W3.j_2.b(ownerId);
                    K4.b_2 classId = ownerId.d(name);
                    finder.getClass();
                    K4.c_2 packageFqName = classId.g();
                    W3.j_2.d(packageFqName, "classId.packageFqName");
                    String relativeName = m5.o_2.L(classId.h().b(), '.', '$');
                    // The package prefix is left out when packageFqName.d() is true. Example:
                    // package p and relative name Outer$Inner give "p.Outer$Inner".
                    String className = !packageFqName.d() ? packageFqName.b() + "." + relativeName : relativeName;
                    Class<?> loaded = r2.e_2.t(finder.a, className);
                    r4.p_2 javaClass;
                    if (loaded != null) {
                        javaClass = new r4.p_2(loaded);
                    } else {
                        javaClass = null;
                    }
                    // A class that cannot be loaded leaves result null.
                    if (javaClass != null) {
                        y4.i_2 created = new y4.i_2(context, owner, javaClass, null);
                        ((x4.a_2) context.b).s.getClass();
                        result = created;
                    }
                } else if (((Set) scope.s.invoke()).contains(name)) {
                    J3.c_2 builder = new J3.c_2(10);
                    ((S4.a_2) ((x4.a_2) context.b).x).getClass();
                    W3.j_2.e(context, "<this>");
                    W3.j_2.e(owner, "thisDescriptor");
                    W3.j_2.e(name, "name");
                    I3.e_2 generated = D_2.b(builder);
                    int size = generated.b();
                    // Zero generated classes yields null, more than one throws, and exactly one is
                    // returned.
                    if (size != 0) {
                        if (size != 1) {
                            throw new IllegalStateException(("Multiple classes with same name are generated: " + generated)
                                    .toString());
                        }
                        result = (l4.e_2) I3.n_2.k0(generated);
                    }
                } else {
                    r4.v_2 javaMember = (r4.v_2) ((Map) scope.t.invoke()).get(name);
                    // A name absent from scope.t yields null.
                    if (javaMember != null) {
                        x4.a_2 components = (x4.a_2) context.b;
                        a5.o_2 storageManager = components.a;
                        y4.m_2 computation = new y4.m_2(scope, 2);
                        a5.l_2 lockedStorage = (a5.l_2) storageManager;
                        lockedStorage.getClass();
                        a5.i_2 lazyValue = new a5.i_2(lockedStorage, computation);
                        result = o4.s_2.n0(components.a, scope.n, name, lazyValue, r2.d_2.x(context, javaMember), components.j.c(javaMember));
                    }
                }
                return result;
            }
            default: {
                // Resolves the class for a request. A javaClass carried by the request is loaded
                // by its own name; otherwise the finder searches by a classId built from the
                // package fragment and request.a.
                y4.q request = (y4.q) obj;
                D4.d_2 context = (D4.d_2) this.argument;
                x4.a_2 components = (x4.a_2) context.b;
                W3.j_2.e(request, "request");
                y4.u_2 scope = (y4.u_2) this.receiver;
                o4.D_2 packageFragment = scope.o;
                K4.b_2 classId = new K4.b_2(packageFragment.e, request.a);
                r4.p_2 javaClass = request.b;
                l4.e_2 result = null;
                y_2 lookup;
                if (javaClass != null) {
                    q4.b_2 finder = components.c;
                    finder.getClass();
                    String className = javaClass.c().b();
                    Class<?> loaded = r2.e_2.t(finder.a, className);
                    if (loaded != null) {
                        q4.c_2 classFile = r2.f_2.h(loaded);
                        if (classFile != null) {
                            lookup = new y_2(3, classFile);
                        } else {
                            lookup = null;
                        }
                    } else {
                        lookup = null;
                    }
                } else {
                    lookup = components.c.b(classId);
                }
                q4.c_2 binaryClass;
                if (lookup != null) {
                    binaryClass = (q4.c_2) lookup.b;
                } else {
                    binaryClass = null;
                }
                K4.b_2 binaryClassId;
                if (binaryClass != null) {
                    binaryClassId = r4.e_2.a(binaryClass.a);
                } else {
                    binaryClassId = null;
                }
                // Continues only when no binary class id was found, or when
                // binaryClassId.b.e().d() holds and binaryClassId.c is false. Otherwise result
                // stays null.
                if (binaryClassId == null || binaryClassId.b.e().d() && !binaryClassId.c) {
                    r2.f_2 found;
                    if (binaryClass != null) {
                        // A binary class whose kind is not CLASS gives y4.t_2, which ends with a
                        // null result.
                        if ((E4.a_2) binaryClass.b.d != E4.a_2.CLASS) {
                            found = y4.t_2.a;
                        } else {
                            D4.f_2 deserialization = ((x4.a_2) scope.b.b).d;
                            deserialization.getClass();
                            X4.d_2 classData = deserialization.f(binaryClass);
                            l4.e_2 descriptor;
                            // When no class data or descriptor comes back, y4.s_2 is used, which
                            // falls through to loading the Java class.
                            if (classData == null) {
                                descriptor = null;
                            } else {
                                descriptor = deserialization.c().t.a(r4.e_2.a(binaryClass.a), classData);
                            }
                            if (descriptor != null) {
                                found = new y4.r_2(descriptor);
                            } else {
                                found = y4.s_2.a;
                            }
                        }
                    } else {
                        found = y4.s_2.a;
                    }
                    if (found instanceof y4.r_2) {
                        result = ((y4.r_2) found).a;
                    } else if (!(found instanceof y4.t_2)) {
                        // Any outcome other than these three types is unexpected and throws.
                        if (!(found instanceof y4.s_2)) {
                            throw new B5.r_2(0);
                        }
                        // Without a javaClass from the request, one is loaded by binary name from
                        // classId.
                        if (javaClass == null) {
                            q4.b_2 finder = components.b;
                            finder.getClass();
                            K4.c_2 packageFqName = classId.g();
                            W3.j_2.d(packageFqName, "classId.packageFqName");
                            String relativeName = m5.o_2.L(classId.h().b(), '.', '$');
                            String className = !packageFqName.d() ? packageFqName.b() + "." + relativeName : relativeName;
                            Class<?> loaded = r2.e_2.t(finder.a, className);
                            if (loaded != null) {
                                javaClass = new r4.p_2(loaded);
                            } else {
                                javaClass = null;
                            }
                        }
                        K4.c_2 fqName;
                        if (javaClass != null) {
                            fqName = javaClass.c();
                        } else {
                            fqName = null;
                        }
                        // A loaded class is accepted only when its package equals this fragment's
                        // package; otherwise result stays null.
                        if (fqName != null && !fqName.d() && fqName.e().equals(packageFragment.e)) {
                            y4.i_2 created = new y4.i_2(context, packageFragment, javaClass, null);
                            components.s.getClass();
                            result = created;
                        }
                    }
                }
                return result;
            }
        }
    }
}
