package net.majorkernelpanic.streaming.audio;

/**
 * Stand-in for the streaming library's audio quality: sampling rate, bit rate and channels.
 */
public class c {
	public final int samplingRate;
	public final int bitRate;
	public final int channels;

	public c(int samplingRate, int bitRate, int channels) {
		this.samplingRate = samplingRate;
		this.bitRate = bitRate;
		this.channels = channels;
	}
}
