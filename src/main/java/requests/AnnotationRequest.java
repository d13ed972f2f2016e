package requests;

/** A request for an annotation. */
public final class AnnotationRequest {
}
