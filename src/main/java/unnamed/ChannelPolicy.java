package unnamed;

/**
 * The billing policy of the game's channel; it keeps the base behaviour.
 */
public class ChannelPolicy extends SmsStore {
}
