/*
 * Packs several one-argument callbacks into one Function1 whose invoke switches on id, each branch
 * casting the captured receiver and argument to the types it needs. Branch 0 picks type qualifiers
 * for an index; branch 1 drains a DataStore actor's queue when its scope ends; branches 2 and 3
 * normalize streamed chat lines and add a qid; branches 4 to 7 fill in POST requests with query
 * parameters, headers and JSON bodies; branches 8, 10 and the default resolve enum entry, nested
 * or package classes for kotlin-reflect, and 9 gathers accessor candidates. Private library state
 * is read through field, declared and the lookup-result helpers, which turn reflection failures
 * into IllegalStateException.
 */
package app.typing;

import app.bridge.LibraryAccess;

import androidx.datastore.core.Message;
import androidx.datastore.core.SimpleActor;

import com.daltenix.eyeEar.data.ChatBodyRequest;
import com.daltenix.eyeEar.data.KeyResult;
import com.daltenix.eyeEar.data.NetChatBody;
import com.daltenix.eyeEar.data.OverseasConfigModel;
import com.daltenix.eyeEar.data.TranslateBody;
import com.daltenix.eyeEar.interfaces.IResultCallback;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.builders.ListBuilder;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.EnumEntrySyntheticClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.ReflectJavaClassFinder;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.ReflectJavaClassFinderKt;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.components.ReflectKotlinClass;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectClassUtilKt;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectJavaClass;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.JavaResolverComponents;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaAnnotationsKt;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.descriptors.LazyJavaClassDescriptor;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.descriptors.LazyJavaClassMemberScope;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.descriptors.LazyJavaPackageFragment;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.descriptors.LazyJavaPackageScope;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.descriptors.LazyJavaScope;
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaClass;
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaField;
import kotlin.reflect.jvm.internal.impl.load.java.typeEnhancement.JavaTypeQualifiers;
import kotlin.reflect.jvm.internal.impl.load.java.typeEnhancement.TypeEnhancementInfo;
import kotlin.reflect.jvm.internal.impl.load.kotlin.DeserializedDescriptorResolver;
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinClassFinder;
import kotlin.reflect.jvm.internal.impl.load.kotlin.header.KotlinClassHeader;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.MetadataVersion;
import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.ClassData;
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.DeserializationContext;
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.DeserializedAnnotations;
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.DeserializedClassDescriptor;
import kotlin.reflect.jvm.internal.impl.storage.NotNullLazyValue;
import kotlin.reflect.jvm.internal.impl.storage.StorageManager;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelResult;

import org.json.JSONObject;

public final class ResolverLambda extends Lambda implements Function1 {
    /**
     * Selects the branch in invoke. receiver and argument are cast per branch, so a pair that does
     * not match the id throws ClassCastException only when invoke runs.
     */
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
        switch (this.id) {
            case 0: {
                // obj is a position index; a qualifier set stored for it in the receiver's
                // overrides wins over the default array in argument, and a null overrides object
                // goes straight to the defaults.
                int intValue = ((Number) obj).intValue();
                TypeEnhancementInfo overrides = (TypeEnhancementInfo) this.receiver;
                JavaTypeQualifiers qualifiers;
                if (overrides != null) {
                    // getMap is keyed by index; an index with no override gives null and falls
                    // through to the defaults.
                    qualifiers = overrides.getMap().get(intValue);
                    if (qualifiers != null) {
                        return qualifiers;
                    }
                }
                JavaTypeQualifiers[] defaults = (JavaTypeQualifiers[]) this.argument;
                // An index outside the defaults yields NONE instead of throwing. Example: with 3
                // defaults, both -1 and 3 give NONE.
                if (intValue >= 0 && intValue <= defaults.length - 1) {
                    qualifiers = defaults[intValue];
                } else {
                    qualifiers = JavaTypeQualifiers.Companion.getNONE();
                }
                return qualifiers;
            }
            case 1: {
                // Order matters: the receiver callback sees the cause first, closing the queue
                // then stops new updates from being accepted, and only after that are the updates
                // still queued drained, so none is left waiting on its ack.
                Throwable cause = (Throwable) obj;
                ((Function1) this.receiver).invoke(cause);
                // messageQueue is private in SimpleActor, so it is read through field.
                Channel channel = (Channel) field((SimpleActor) this.argument, "messageQueue");
                channel.close(cause);
                Unit handled;
                Unit unit;
                // Completes each queued update exceptionally.
                do {
                    // tryReceive on the closed channel gives a Failed result once the queue is
                    // empty, which sets element to null and ends the loop.
                    Object element = LibraryAccess.libraryCall(channel, "tryReceive-PtdJZtk");
                    boolean failed = element instanceof ChannelResult.Failed;
                    handled = null;
                    if (failed) {
                        element = null;
                    }
                    unit = Unit.INSTANCE;
                    if (element != null) {
                        CompletableDeferred deferred = ((Message.Update) element).getAck();
                        // A null cause still fails the ack, with a CancellationException, so
                        // awaiting callers never see success for an update that did not run.
                        Throwable error = cause == null
                                ? new CancellationException("DataStore scope was cancelled before updateData could complete")
                                : cause;
                        deferred.completeExceptionally(error);
                        // A non-null handled means one update was failed, so the loop tries the
                        // next one.
                        handled = unit;
                    }
                } while (handled != null);
                return unit;
            }
            case 2: {
                // Takes one streamed line, removes every "data:" occurrence, not just the leading
                // one, and trims it. Example: data: {"a":1} becomes {"a":1}, which then gets a qid
                // key from the ChatBodyRequest, a null qid replaced by the fallback, before the
                // callback receives the serialized object.
                String str = (String) obj;
                Function1 callback = (Function1) this.receiver;
                Intrinsics.checkNotNullParameter(str, "json");
                boolean prefixed = StringsKt.startsWith(str, "data:", false);
                String fallback = "";
                String json;
                if (prefixed) {
                    json = StringsKt.trim((CharSequence) StringsKt.replace(str, "data:", "", false)).toString();
                } else {
                    json = StringsKt.trim((CharSequence) str).toString();
                }
                // An empty line after trimming reaches the callback as is, without parsing.
                if (json.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String qid = ((ChatBodyRequest) this.argument).qid;
                        jsonObject.put("qid", qid != null ? qid : fallback);
                        String result = jsonObject.toString();
                        Intrinsics.checkNotNullExpressionValue(result, "JSONObject(tempJson).app\u2026             }.toString()");
                        callback.invoke(result);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        callback.invoke(json);
                    }
                } else {
                    callback.invoke(json);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                // Works like the branch above but for a NetChatBody, whose requestId becomes the
                // qid, and an IResultCallback.
                String str = (String) obj;
                IResultCallback resultCallback = (IResultCallback) this.receiver;
                Intrinsics.checkNotNullParameter(str, "json");
                boolean prefixed = StringsKt.startsWith(str, "data:", false);
                String fallback = "";
                String json;
                if (prefixed) {
                    json = StringsKt.trim((CharSequence) StringsKt.replace(str, "data:", "", false)).toString();
                } else {
                    json = StringsKt.trim((CharSequence) str).toString();
                }
                // The [DONE] marker and empty lines are dropped, so onSuccess never sees them.
                if (!Intrinsics.areEqual(json, "[DONE]") && json.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String requestId = ((NetChatBody) this.argument).getRequestId();
                        jsonObject.put("qid", requestId != null ? requestId : fallback);
                        resultCallback.onSuccess(jsonObject.toString());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        resultCallback.onSuccess(json);
                    }
                }
                return Unit.INSTANCE;
            }
            case 4: {
                PostRequest request = (PostRequest) obj;
                Intrinsics.checkNotNullParameter(request, "$this$post");
                OverseasConfigModel overseasConfigModel = (OverseasConfigModel) this.receiver;
                // ak and sn are added as query parameters before the body, which is the
                // NetChatBody serialized to JSON by Gson.
                String ak = overseasConfigModel.getAk();
                request.url.addQueryParameter("ak", ak);
                String sn = overseasConfigModel.getSn();
                request.url.addQueryParameter("sn", sn);
                request.body(new Gson().toJson((NetChatBody) this.argument));
                return Unit.INSTANCE;
            }
            case 5: {
                PostRequest request = (PostRequest) obj;
                Intrinsics.checkNotNullParameter(request, "$this$post");
                // Same request setup as the branch above, except that any argument object is
                // serialized.
                OverseasConfigModel overseasConfigModel = (OverseasConfigModel) this.receiver;
                String ak = overseasConfigModel.getAk();
                request.url.addQueryParameter("ak", ak);
                String sn = overseasConfigModel.getSn();
                request.url.addQueryParameter("sn", sn);
                request.body(new Gson().toJson(this.argument));
                return Unit.INSTANCE;
            }
            case 6: {
                PostRequest request = (PostRequest) obj;
                Intrinsics.checkNotNullParameter(request, "$this$post");
                // Each receiver map entry is added as a header before the body is set. A
                // null value throws NullPointerException on toString.
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.receiver).entrySet()) {
                    request.header(((String) entry.getKey()).toString(), entry.getValue().toString());
                }
                // The argument is used directly as the body string, with no serialization.
                request.body((String) this.argument);
                return Unit.INSTANCE;
            }
            case 7: {
                PostRequest request = (PostRequest) obj;
                Intrinsics.checkNotNullParameter(request, "$this$post");
                String.valueOf(System.currentTimeMillis());
                // toString on the key throws NullPointerException when getTranslateKey returns
                // null, before any header is set.
                String translateKey = ((KeyResult) this.receiver).getTranslateKey().toString();
                Intrinsics.checkNotNullParameter(translateKey, "value");
                request.request.header("Ocp-Apim-Subscription-Key", translateKey);
                Gson gson = new Gson();
                String text = ((TranslateBody) this.argument).text;
                // The body is a one-element JSON array holding an object with one text field; text
                // hello gives [{"text":"hello"}].
                request.body(gson.toJson(CollectionsKt.listOf(MapsKt.mapOf(new Pair("text", text)))));
                return Unit.INSTANCE;
            }
            case 8: {
                // Looks the name up in the enum entry protos of the deserialized class in
                // argument; a hit builds a synthetic enum entry class whose annotations come from
                // the entry proto and whose member names are the lazy enumMemberNames value shared
                // through the members object.
                Name name = (Name) obj;
                Intrinsics.checkNotNullParameter(name, "name");
                Object members = this.receiver;
                // A name missing from the enum entry protos yields null, meaning no descriptor.
                ProtoBuf.EnumEntry member = (ProtoBuf.EnumEntry) ((LinkedHashMap) field(members, "enumEntryProtos")).get(name);
                EnumEntrySyntheticClassDescriptor descriptor;
                if (member != null) {
                    DeserializedClassDescriptor owner = (DeserializedClassDescriptor) this.argument;
                    DeserializationContext context = owner.getC();
                    descriptor = EnumEntrySyntheticClassDescriptor.create(context.getComponents().getStorageManager(), owner, name, (NotNullLazyValue) field(members, "enumMemberNames"), new DeserializedAnnotations(context.getComponents().getStorageManager(), new EnumEntryAnnotations(owner, member)), SourceElement.NO_SOURCE);
                } else {
                    descriptor = null;
                }
                return descriptor;
            }
            case 9: {
                // When the accessor name equals the function's own name, a list of just that
                // function is returned; otherwise methods declared in the scope under that name
                // come first, followed by those found in supertypes.
                Name accessorName = (Name) obj;
                LazyJavaClassMemberScope scope = (LazyJavaClassMemberScope) this.argument;
                Intrinsics.checkNotNullParameter(accessorName, "accessorName");
                SimpleFunctionDescriptor property = (SimpleFunctionDescriptor) this.receiver;
                return Intrinsics.areEqual(property.getName(), accessorName) ? CollectionsKt.listOf(property) : CollectionsKt.plus((Collection) LibraryAccess.libraryCall(scope, "searchMethodsByNameWithoutBuiltinMagic", accessorName), (Iterable) LibraryAccess.libraryCall(scope, "searchMethodsInSupertypesWithoutBuiltinMagic", accessorName));
            }
            case 10: {
                // Returns the descriptor of a nested class called name inside the scope's owner,
                // or null.
                Name name = (Name) obj;
                LazyJavaResolverContext context = (LazyJavaResolverContext) this.argument;
                Intrinsics.checkNotNullParameter(name, "name");
                LazyJavaClassMemberScope scope = (LazyJavaClassMemberScope) this.receiver;
                NotNullLazyValue nestedNames = (NotNullLazyValue) field(scope, "nestedClassIndex");
                ClassDescriptor owner = (ClassDescriptor) field(scope, "ownerDescriptor");
                // Sources are tried in order: nested names, then generated names, then enum entries. The first
                // set that contains the name decides, and a miss inside it yields null without
                // trying the later sources.
                boolean contains = ((Set) nestedNames.invoke()).contains(name);
                ClassDescriptor result = null;
                if (contains) {
                    // The finder's class loader is asked for the nested class by its binary name,
                    // with nesting dots turned into $.
                    ReflectJavaClassFinder finder = (ReflectJavaClassFinder) context.getComponents().getFinder();
                    ClassId ownerId = DescriptorUtilsKt.getClassId(owner);
                    // An owner with no class id throws NullPointerException here.
                    Intrinsics.checkNotNull(ownerId);
                    ClassId classId = ownerId.createNestedClassId(name);
                    finder.getClass();
                    FqName packageFqName = classId.getPackageFqName();
                    Intrinsics.checkNotNullExpressionValue(packageFqName, "classId.packageFqName");
                    String relativeName = StringsKt.replace(classId.getRelativeClassName().asString(), '.', '$', false);
                    // The package prefix is left out when packageFqName is the root. Example:
                    // package p and relative name Outer$Inner give "p.Outer$Inner".
                    String className = !packageFqName.isRoot() ? packageFqName.asString() + "." + relativeName : relativeName;
                    Class<?> loaded = ReflectJavaClassFinderKt.tryLoadClass((ClassLoader) field(finder, "classLoader"), className);
                    ReflectJavaClass javaClass;
                    // A class the loader cannot find leaves result null, with no fallback to the
                    // later sources.
                    if (loaded != null) {
                        javaClass = new ReflectJavaClass(loaded);
                    } else {
                        javaClass = null;
                    }
                    if (javaClass != null) {
                        LazyJavaClassDescriptor created = new LazyJavaClassDescriptor(context, owner, javaClass, null);
                        context.getComponents().getJavaClassesTracker().getClass();
                        result = created;
                    }
                } else if (((Set) ((NotNullLazyValue) field(scope, "generatedNestedClassNames")).invoke()).contains(name)) {
                    // Only the size of the built list matters: none leaves result null, one
                    // becomes the result, and more throws IllegalStateException listing them.
                    ListBuilder builder = new ListBuilder(10);
                    context.getComponents().getSyntheticPartsProvider().getClass();
                    Intrinsics.checkNotNullParameter(context, "<this>");
                    Intrinsics.checkNotNullParameter(owner, "thisDescriptor");
                    Intrinsics.checkNotNullParameter(name, "name");
                    List generated = builder.build();
                    int size = generated.size();
                    if (size != 0) {
                        if (size != 1) {
                            throw new IllegalStateException(("Multiple classes with same name are generated: " + generated)
                                    .toString());
                        }
                        result = (ClassDescriptor) CollectionsKt.single(generated);
                    }
                } else {
                    // The enum entry index maps names to Java fields; it is consulted only when
                    // the name is neither nested nor generated.
                    JavaField javaMember = (JavaField) ((Map) ((NotNullLazyValue) field(scope, "enumEntryIndex")).invoke()).get(name);
                    // A name absent from the enum entries yields null.
                    if (javaMember != null) {
                        JavaResolverComponents components = context.getComponents();
                        StorageManager storageManager = components.getStorageManager();
                        // Member names for the entry are computed from the scope by MemberNames,
                        // on first use of the lazy value.
                        MemberNames computation = new MemberNames(scope);
                        StorageManager lockedStorage = storageManager;
                        lockedStorage.getClass();
                        NotNullLazyValue lazyValue = lockedStorage.createLazyValue(computation);
                        // The descriptor's annotations and source element both come from the Java
                        // field for the entry.
                        result = EnumEntrySyntheticClassDescriptor.create(components.getStorageManager(), (ClassDescriptor) field(scope, "ownerDescriptor"), name, lazyValue, LazyJavaAnnotationsKt.resolveAnnotations(context, javaMember), components.getSourceElementFactory().source(javaMember));
                    }
                }
                return result;
            }
            default: {
                // Resolves a class request in a Java package scope: it looks for a Kotlin binary
                // class, deserializes a descriptor when that class is a real top-level class, and
                // otherwise falls back to wrapping the Java class.
                Object request = obj;
                LazyJavaResolverContext context = (LazyJavaResolverContext) this.argument;
                JavaResolverComponents components = context.getComponents();
                Intrinsics.checkNotNullParameter(request, "request");
                LazyJavaPackageScope scope = (LazyJavaPackageScope) this.receiver;
                LazyJavaPackageFragment packageFragment = (LazyJavaPackageFragment) field(scope, "ownerDescriptor");
                ClassId classId = new ClassId(packageFragment.getFqName(), (Name) LibraryAccess.libraryCall(request, "getName"));
                JavaClass javaClass = (JavaClass) LibraryAccess.libraryCall(request, "getJavaClass");
                ClassDescriptor result = null;
                KotlinClassFinder.Result.KotlinClass lookup;
                // A JavaClass in the request is reloaded by its fully qualified name; without one,
                // the Kotlin class finder searches by classId using the scope's metadata version.
                if (javaClass != null) {
                    KotlinClassFinder finder = components.getKotlinClassFinder();
                    finder.getClass();
                    String className = javaClass.getFqName().asString();
                    Class<?> loaded = ReflectJavaClassFinderKt.tryLoadClass((ClassLoader) field(finder, "classLoader"), className);
                    if (loaded != null) {
                        // A loaded class for which create returns null gives no lookup result.
                        ReflectKotlinClass classFile = ReflectKotlinClass.Factory.create(loaded);
                        if (classFile != null) {
                            lookup = new KotlinClassFinder.Result.KotlinClass(classFile, null);
                        } else {
                            lookup = null;
                        }
                    } else {
                        lookup = null;
                    }
                } else {
                    lookup = (KotlinClassFinder.Result.KotlinClass) components.getKotlinClassFinder().findKotlinClassOrContent(classId, (MetadataVersion) LibraryAccess.libraryCall(scope, "getMetadataVersion"));
                }
                ReflectKotlinClass binaryClass;
                if (lookup != null) {
                    binaryClass = (ReflectKotlinClass) lookup.getKotlinJvmBinaryClass();
                } else {
                    binaryClass = null;
                }
                ClassId binaryClassId;
                if (binaryClass != null) {
                    binaryClassId = ReflectClassUtilKt.getClassId(binaryClass.getKlass());
                } else {
                    // Without a binary class the id stays null, which passes the top-level check
                    // below.
                    binaryClassId = null;
                }
                // Continues only when no binary class id was found, or when it is a top-level,
                // non-local class. Otherwise result
                // stays null.
                if (binaryClassId == null || binaryClassId.getRelativeClassName().parent().isRoot() && !binaryClassId.isLocal()) {
                    Object found;
                    if (binaryClass != null) {
                        // A binary class whose kind is not CLASS gives SyntheticClass, which ends with a
                        // null result.
                        if (binaryClass.getClassHeader().getKind() != KotlinClassHeader.Kind.CLASS) {
                            found = lookupResult("SyntheticClass");
                        } else {
                            // c is private to LazyJavaScope, so declared reads it from that class
                            // instead of the scope's runtime class.
                            DeserializedDescriptorResolver deserialization = ((LazyJavaResolverContext) declared(LazyJavaScope.class, scope, "c")).getComponents().getDeserializedDescriptorResolver();
                            deserialization.getClass();
                            ClassData classData = deserialization.readClassData$descriptors_jvm(binaryClass);
                            ClassDescriptor descriptor;
                            // When no class data or descriptor comes back, NotFound is used, which
                            // falls through to loading the Java class.
                            if (classData == null) {
                                descriptor = null;
                            } else {
                                descriptor = deserialization.getComponents().getClassDeserializer().deserializeClass(ReflectClassUtilKt.getClassId(binaryClass.getKlass()), classData);
                            }
                            if (descriptor != null) {
                                found = foundResult(descriptor);
                            } else {
                                found = lookupResult("NotFound");
                            }
                        }
                    } else {
                        // No binary class at all counts as NotFound, so the Java class fallback
                        // still runs.
                        found = lookupResult("NotFound");
                    }
                    // Found yields its descriptor, SyntheticClass leaves null, NotFound goes on to
                    // the Java class, and any other value throws NoWhenBranchMatchedException.
                    if (lookupClass("Found").isInstance(found)) {
                        result = (ClassDescriptor) LibraryAccess.libraryCall(found, "getDescriptor");
                    } else if (!lookupClass("SyntheticClass").isInstance(found)) {
                        if (!lookupClass("NotFound").isInstance(found)) {
                            throw new kotlin.NoWhenBranchMatchedException();
                        }
                        // Without a JavaClass from the request, one is loaded by the binary name
                        // built from classId, as for nested classes.
                        if (javaClass == null) {
                            ReflectJavaClassFinder finder = (ReflectJavaClassFinder) components.getFinder();
                            finder.getClass();
                            FqName packageFqName = classId.getPackageFqName();
                            Intrinsics.checkNotNullExpressionValue(packageFqName, "classId.packageFqName");
                            String relativeName = StringsKt.replace(classId.getRelativeClassName().asString(), '.', '$', false);
                            String className = !packageFqName.isRoot() ? packageFqName.asString() + "." + relativeName : relativeName;
                            Class<?> loaded = ReflectJavaClassFinderKt.tryLoadClass((ClassLoader) field(finder, "classLoader"), className);
                            if (loaded != null) {
                                javaClass = new ReflectJavaClass(loaded);
                            } else {
                                javaClass = null;
                            }
                        }
                        FqName fqName;
                        if (javaClass != null) {
                            // A null fqName, as when no Java class could be loaded, leaves result
                            // null.
                            fqName = javaClass.getFqName();
                        } else {
                            fqName = null;
                        }
                        // The Java class is wrapped only when it sits directly in this package:
                        // p.A in package p qualifies, while p.q.A and a root-level name do not.
                        if (fqName != null && !fqName.isRoot() && fqName.parent().equals(packageFragment.getFqName())) {
                            LazyJavaClassDescriptor created = new LazyJavaClassDescriptor(context, packageFragment, javaClass, null);
                            components.getJavaClassesTracker().getClass();
                            result = created;
                        }
                    }
                }
                return result;
            }
        }
    }

    // Reads a field the served kotlin-reflect or DataStore class keeps private.
    private static Object field(Object target, String name) {
        try {
            // LibraryAccess.libraryField supplies the Field; an access failure is rethrown as
            // IllegalStateException.
            return LibraryAccess.libraryField(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // Reads a private field declared by a superclass of the target's class.
    private static Object declared(Class owner, Object target, String name) {
        try {
            // getDeclaredField finds only fields declared on owner itself, hence the explicit
            // class; setAccessible opens the private field, and any reflection failure becomes
            // IllegalStateException.
            java.lang.reflect.Field declared = owner.getDeclaredField(name);
            declared.setAccessible(true);
            return declared.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // The package scope's lookup outcomes (Found, NotFound, SyntheticClass) are nested in a class
    // the served kotlin-reflect keeps private.
    private static Class lookupClass(String kind) {
        try {
            // Example: kind Found loads LazyJavaPackageScope$KotlinClassLookupResult$Found; a name
            // that does not exist throws IllegalStateException.
            return Class.forName(LazyJavaPackageScope.class.getName() + "$KotlinClassLookupResult$" + kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object lookupResult(String kind) {
        try {
            // NotFound and SyntheticClass are singletons taken from their static INSTANCE field.
            return lookupClass(kind).getField("INSTANCE").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object foundResult(ClassDescriptor descriptor) {
        try {
            // Found carries a descriptor, so it is built through its public constructor that takes
            // a ClassDescriptor.
            return lookupClass("Found").getConstructor(ClassDescriptor.class).newInstance(descriptor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
