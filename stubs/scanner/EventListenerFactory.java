// Stand-in for the LAN-scan Flutter plugin (a pub package, served by no Maven registry):
// the pending scan request: the method result to answer and whether only reachable hosts count.
package scanner;

public final class EventListenerFactory {
    public final Object result;
    public final Object reachableOnly;

    public EventListenerFactory(Object result, Object reachableOnly) {
        this.result = result;
        this.reachableOnly = reachableOnly;
    }
}
