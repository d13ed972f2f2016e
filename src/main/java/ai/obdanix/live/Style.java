package ai.obdanix.live;

/**
 * Sixteen fixed visual styles, each carrying a lowercase text description that ends in " style".
 */
public enum Style {
  MINIMAL("minimalism style"),
  CLASSIC("classic style"),
  SPORT("sport style"),
  FUTURISTIC("futuristic style"),
  LUXURY("luxury style"),
  RETRO("retro style"),
  NATURE("nature style"),
  TECHNO("techno style"),
  NEON("neon style"),
  GEOMETRIC("geometric style"),
  ABSTRACT("abstract style"),
  GRADIENT("gradient style"),
  MONOCHROME("monochrome style"),
  ART_DECO("art deco style"),
  CARTOON("cartoon style"),
  ANIME("anime style");

  private final String description;

  /**
   * Each constant's phrase is set once here; ART_DECO, for example, gives "art deco style" from
   * getDescription.
   */
  Style(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
