package net.majorkernelpanic.streaming.audio;

/**
 * Stand-in for the streaming library's audio quality: sampling rate, bit rate and channels.
 */
public class AudioQuality {
	public final int samplingRate;
	public final int bitRate;
	public final int channels;

	public AudioQuality(int samplingRate, int bitRate, int channels) {
		this.samplingRate = samplingRate;
		this.bitRate = bitRate;
		this.channels = channels;
	}
}
