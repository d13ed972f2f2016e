// Stand-in for the LAN-scan Flutter plugin (a pub package, served by no Maven registry):
// a running scan and the request it answers.
package scanner;

public final class ScanTask {
    public final EventListenerFactory listenerFactory;

    public ScanTask(EventListenerFactory listenerFactory) {
        this.listenerFactory = listenerFactory;
    }
}
