package app.annotation;

/** Something that annotates requests. */
public interface BaseAnnotator {
}
