package telvezo.usb;

/**
 * A source of audio samples that a recorder or streamer can take its sound from.
 */
public interface AudioEndpoint {
}
