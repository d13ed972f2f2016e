package model;

/** An annotation an Annotator produced. */
public final class Annotation2 {
}
