package renbefen.model;

/**
 * When a condition is checked or an effect takes place.
 */
public enum RefTimePoint { start, overall, end }
