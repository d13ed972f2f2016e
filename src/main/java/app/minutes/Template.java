package app.minutes;

/**
 * One meeting-minutes template: its name and its Markdown body.
 */
final class Template {
    final String name;
    final String body;

    Template(String name, String body) {
        this.name = name;
        this.body = body;
    }
}
