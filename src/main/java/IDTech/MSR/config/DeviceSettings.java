/*
 * Holds one snapshot of audio and reader parameters, using plain getters and setters with no
 * checks between fields. ConfigLoader.loadSettings fills one of these for each profile element and
 * adds it to a queue. Any value that loader does not set keeps the constructor default.
 */
package IDTech.MSR.config;

import IDTech.MSR.uniMag.ReaderModel;
import IDTech.MSR.uniMag.SupportLevel;

public final class DeviceSettings {
	/**
	 * These fields and deviceApmBase have no constructor value and stay 0 until they are set.
	 */
	private short low;
	private short high;
	private short secondaryLow;
	private short secondaryHigh;
	private short highThreshold;
	private short lowThreshold;
	private short min;
	private short max;
	private short preAmbleFactor;
	private short directionOutputWave;
	private short powerupWhenSwipe;
	private short powerupLastBeforeCmd;
	private short forceHeadsetPlug;
	private int inputFreq;
	private int outputFreq;
	private int readRecBuffSize;
	private int recBuffSize;
	private int waveDirection;
	private int baudRate;
	private double deviceApmBase;
	/**
	 * Has one slot per ReaderModel ordinal, and every slot starts as null.
	 */
	private SupportLevel[] supportStatuses;
	private byte shuttleChannel;
	
	/**
	 * inputFreq starts at 48000 here but at 32000 in ConfigLoader. Queued items get the loader's
	 * value through setInputFreq.
	 */
	public DeviceSettings() {
		this.inputFreq = 48000;
		this.outputFreq = 48000;
		this.readRecBuffSize = 0;
		this.recBuffSize = 0;
		this.waveDirection = 0;
		this.baudRate = 9600;
		this.preAmbleFactor = 10;
		this.directionOutputWave = 0;
		this.powerupWhenSwipe = 0;
		this.powerupLastBeforeCmd = 200;
		this.forceHeadsetPlug = 0;
		this.supportStatuses = new SupportLevel[ReaderModel.values().length];
		this.shuttleChannel = (byte)0x30;
	}

	public final int getWaveDirection() {
		return this.waveDirection;
	}

	/**
	 * ConfigLoader.loadSettings does not call this setter when it builds queue items, so those
	 * items keep 0x30 unless the channel is set later.
	 */
	public final void setShuttleChannel(byte shuttleChannel) {
		this.shuttleChannel = shuttleChannel;
	}

	public final void setDeviceApmBase(double deviceApmBase) {
		this.deviceApmBase = deviceApmBase;
	}

	/**
	 * This field is an int, while directionOutputWave is a short, so each setter takes its own
	 * type.
	 */
	public final void setWaveDirection(int waveDirection) {
		this.waveDirection = waveDirection;
	}

	public final void setLow(short low) {
		this.low = low;
	}

	public final void setSupportStatuses(SupportLevel[] supportStatuses) {
		// Because the array is cloned, later changes to the caller's array do not reach this
		// object. A null argument throws NullPointerException.
		this.supportStatuses = supportStatuses.clone();
	}

	public final short getLow() {
		return this.low;
	}

	/**
	 * The default of 9600 stays unless the setter is called.
	 */
	public final void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public final void setHigh(short high) {
		this.high = high;
	}

	public final short getHigh() {
		return this.high;
	}

	public final void setOutputFreq(int outputFreq) {
		this.outputFreq = outputFreq;
	}

	public final void setSecondaryLow(short secondaryLow) {
		this.secondaryLow = secondaryLow;
	}

	public final short getSecondaryLow() {
		return this.secondaryLow;
	}

	public final void setRecBuffSize(int recBuffSize) {
		this.recBuffSize = recBuffSize;
	}

	public final void setSecondaryHigh(short secondaryHigh) {
		this.secondaryHigh = secondaryHigh;
	}

	public final short getSecondaryHigh() {
		return this.secondaryHigh;
	}

	public final void setReadRecBuffSize(int readRecBuffSize) {
		this.readRecBuffSize = readRecBuffSize;
	}

	public final void setHighThreshold(short highThreshold) {
		this.highThreshold = highThreshold;
	}

	public final short getHighThreshold() {
		return this.highThreshold;
	}

	public final void setInputFreq(int inputFreq) {
		this.inputFreq = inputFreq;
	}

	public final void setLowThreshold(short lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public final short getLowThreshold() {
		return this.lowThreshold;
	}

	public final void setMin(short min) {
		this.min = min;
	}

	public final double getDeviceApmBase() {
		return this.deviceApmBase;
	}

	public final void setMax(short max) {
		this.max = max;
	}

	public final short getMin() {
		return this.min;
	}

	public final void setPreAmbleFactor(short preAmbleFactor) {
		this.preAmbleFactor = preAmbleFactor;
	}

	public final short getMax() {
		return this.max;
	}

	public final void setDirectionOutputWave(short directionOutputWave) {
		this.directionOutputWave = directionOutputWave;
	}

	public final int getBaudRate() {
		return this.baudRate;
	}

	public final void setPowerupWhenSwipe(short powerupWhenSwipe) {
		this.powerupWhenSwipe = powerupWhenSwipe;
	}

	public final short getPreAmbleFactor() {
		return this.preAmbleFactor;
	}

	/**
	 * The default of 200 stays unless a value is set.
	 */
	public final void setPowerupLastBeforeCmd(short powerupLastBeforeCmd) {
		this.powerupLastBeforeCmd = powerupLastBeforeCmd;
	}

	public final int getOutputFreq() {
		return this.outputFreq;
	}

	public final void setForceHeadsetPlug(short forceHeadsetPlug) {
		this.forceHeadsetPlug = forceHeadsetPlug;
	}

	public final int getRecBuffSize() {
		return this.recBuffSize;
	}

	public final int getReadRecBuffSize() {
		return this.readRecBuffSize;
	}

	public final int getInputFreq() {
		return this.inputFreq;
	}

	public final short getDirectionOutputWave() {
		return this.directionOutputWave;
	}

	public final short getPowerupLastBeforeCmd() {
		return this.powerupLastBeforeCmd;
	}

	public final byte getShuttleChannel() {
		// Returns the default 0x30 unless setShuttleChannel has been called.
		return this.shuttleChannel;
	}

	public final short getForceHeadsetPlug() {
		return this.forceHeadsetPlug;
	}
}
