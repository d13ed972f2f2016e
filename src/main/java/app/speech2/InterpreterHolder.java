/*
 * Keeps one SimultaneousInterpreter, created when this class is initialized, for shared use.
 */
package app.speech2;

public abstract class InterpreterHolder {
    public static final SimultaneousInterpreter INSTANCE = new SimultaneousInterpreter();
}
