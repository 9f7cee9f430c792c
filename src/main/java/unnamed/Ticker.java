package unnamed;

/**
 * The ticker slot of a Displayable.
 */
public class Ticker {
}
