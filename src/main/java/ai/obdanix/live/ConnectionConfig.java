/*
 * Immutable connection settings made through ConnectionConfigBuilder: the builder collects raw
 * values, and build() passes it to the private constructor, which normalizes them. Text settings
 * are trimmed, with blank ones stored as null, and the worker count is raised to at least 1. A
 * builder can be reused, and each build() reads the builder's fields as they stand at that moment.
 */
package ai.obdanix.live;

public final class ConnectionConfig {
  public static final int DEFAULT_WORKERS = 1;
  public static final int DEFAULT_CAPACITY = 10;

  private final int workers;
  private final int capacity;
  private final String protocol;
  private final String host;
  private final String path;
  private final String token;

  private ConnectionConfig(ConnectionConfigBuilder builder) {
    // A zero or negative count becomes 1, while setWorkers(4) stays 4.
    this.workers = Math.max(DEFAULT_WORKERS, builder.workers);
    this.capacity = Math.max(DEFAULT_WORKERS, builder.capacity);
    this.host = trimToNull(builder.host);
    this.path = trimToNull(builder.path);
    // The token goes through the same trim as the other text settings, so a whitespace-only token
    // is stored as null.
    this.token = trimToNull(builder.token);
    this.protocol = trimToNull(builder.protocol);
  }

  public static ConnectionConfigBuilder builder() {
    return new ConnectionConfigBuilder();
  }

  // Null when the value is null or made only of Character.isWhitespace code points.
  private static String trimToNull(String value) {
    if (value == null) {
      return null;
    }
    int i = 0;
    while (i < value.length()) {
      int codePoint = value.codePointAt(i);
      if (!Character.isWhitespace(codePoint)) {
        return value.trim();
      }
      i += Character.charCount(codePoint);
    }
    return null;
  }

  public String getProtocol() {
    return protocol;
  }

  public int getWorkers() {
    return workers;
  }

  public int getCapacity() {
    return capacity;
  }

  public String getToken() {
    return token;
  }

  public String getHost() {
    return host;
  }

  public String getPath() {
    return path;
  }

  /**
   * Setters store values unchecked and return the builder for chaining; all normalization waits
   * for build().
   */
  public static final class ConnectionConfigBuilder {
    private String host;
    private String path;
    private String token;
    private String protocol;
    /**
     * Counts that are never set start at the class defaults, 1 worker and a capacity of 10.
     */
    private int workers = DEFAULT_WORKERS;
    private int capacity = DEFAULT_CAPACITY;

    public ConnectionConfig build() {
      return new ConnectionConfig(this);
    }

    public ConnectionConfigBuilder setProtocol(String protocol) {
      this.protocol = protocol;
      return this;
    }

    public ConnectionConfigBuilder setWorkers(int workers) {
      this.workers = workers;
      return this;
    }

    public ConnectionConfigBuilder setCapacity(int capacity) {
      this.capacity = capacity;
      return this;
    }

    public ConnectionConfigBuilder setToken(String token) {
      this.token = token;
      return this;
    }

    public ConnectionConfigBuilder setHost(String host) {
      this.host = host;
      return this;
    }

    public ConnectionConfigBuilder setPath(String path) {
      this.path = path;
      return this;
    }
  }
}
