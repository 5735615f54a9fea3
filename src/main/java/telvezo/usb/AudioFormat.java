/*
 * Describes PCM audio as a sample rate, a channel count, bytes per sample and sub-sampling.
 */
package telvezo.usb;

/**
 * The PCM layout of an audio source.
 */
public interface AudioFormat {
	int getSampleRate();

	int getChannels();

	int getBytesPerSample();

	int getSubSampling();
}
