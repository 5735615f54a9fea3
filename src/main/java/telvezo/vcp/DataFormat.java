package telvezo.vcp;

/**
 * Describes what a data stream carries.
 */
public interface DataFormat {
}
