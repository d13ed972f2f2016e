/*
 * Immutable service settings (key, endpoint, model, voice, region and language), produced only by
 * ServiceConfigBuilder.build(), which passes the builder to the private constructor. The
 * constructor trims every text setting, storing blank ones as null, and raises the worker count to
 * at least 1. Setters only store raw values and return the builder, so nothing is checked until
 * build(). A reused builder yields a config from its current fields each time.
 */
package ai.obdanix.live;

public final class ServiceConfig {
  public static final int DEFAULT_WORKERS = 1;
  public static final int DEFAULT_CAPACITY = 10;

  private final int workers;
  private final int capacity;
  private final String apiKey;
  private final String endpoint;
  private final String model;
  private final String voice;
  private final String region;
  private final String language;

  private ServiceConfig(ServiceConfigBuilder builder) {
    // Worker counts of 0 or below become 1, while setWorkers(3) keeps 3.
    this.workers = Math.max(DEFAULT_WORKERS, builder.workers);
    this.capacity = Math.max(DEFAULT_WORKERS, builder.capacity);
    // An apiKey of "  " is stored as null and " k1 " becomes "k1", so callers must handle null
    // from each text getter.
    this.apiKey = trimToNull(builder.apiKey);
    this.endpoint = trimToNull(builder.endpoint);
    this.model = trimToNull(builder.model);
    this.voice = trimToNull(builder.voice);
    this.region = trimToNull(builder.region);
    this.language = trimToNull(builder.language);
  }

  public static ServiceConfigBuilder builder() {
    return new ServiceConfigBuilder();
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
      // Steps by charCount so a supplementary character, stored as two chars, is tested once as a
      // single code point.
      i += Character.charCount(codePoint);
    }
    return null;
  }

  public String getLanguage() {
    return language;
  }

  public String getVoice() {
    return voice;
  }

  public int getWorkers() {
    return workers;
  }

  public int getCapacity() {
    return capacity;
  }

  public String getModel() {
    return model;
  }

  public String getRegion() {
    return region;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getEndpoint() {
    return endpoint;
  }

  /**
   * Setters accept any value and return the builder, so calls can be chained and the builder
   * reused for several configs.
   */
  public static final class ServiceConfigBuilder {
    private String apiKey;
    private String endpoint;
    private String model;
    private String voice;
    private String region;
    private String language;
    /**
     * Counts that are never set start at the class defaults, 1 worker and a capacity of 10.
     */
    private int workers = DEFAULT_WORKERS;
    private int capacity = DEFAULT_CAPACITY;

    public ServiceConfig build() {
      return new ServiceConfig(this);
    }

    public ServiceConfigBuilder setLanguage(String language) {
      this.language = language;
      return this;
    }

    public ServiceConfigBuilder setVoice(String voice) {
      this.voice = voice;
      return this;
    }

    public ServiceConfigBuilder setWorkers(int workers) {
      this.workers = workers;
      return this;
    }

    public ServiceConfigBuilder setCapacity(int capacity) {
      this.capacity = capacity;
      return this;
    }

    public ServiceConfigBuilder setModel(String model) {
      this.model = model;
      return this;
    }

    public ServiceConfigBuilder setRegion(String region) {
      this.region = region;
      return this;
    }

    public ServiceConfigBuilder setApiKey(String apiKey) {
      this.apiKey = apiKey;
      return this;
    }

    public ServiceConfigBuilder setEndpoint(String endpoint) {
      this.endpoint = endpoint;
      return this;
    }
  }
}
