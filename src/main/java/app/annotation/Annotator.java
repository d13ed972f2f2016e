/*
 * Contract for components that turn an AnnotationRequest into an Annotation2 and hand back a
 * collection of annotations.
 */
package app.annotation;

import java.util.Collection;

import model.Annotation2;
import requests.AnnotationRequest;

public abstract interface Annotator extends BaseAnnotator {

    public abstract Annotation2 annotate(AnnotationRequest request);

    public abstract Collection getAnnotations();
}
