package telvezo.vcp;

/**
 * Receives what a control stream is sent.
 */
public interface ControlCallback {
}
