/*
 * Holds one set of audio settings, tagged with a manufacturer and model, and renders them as an
 * XML fragment or a text listing. The settings are the frequencies, buffer sizes, baud rate,
 * amplitude base, thresholds, sample counts and preamble factor. An AutoConfigurator fills one in
 * as its search advances, and AudioRecordThread can read buffer sizes from a fixed instance. Each
 * numeric getter and setter is synchronized on the instance, so a value set on one thread is seen
 * by readers on another. The manufacturer and model setters, toXml and toString are not
 * synchronized.
 */
package com.dalravik.modem.autoconfig;

import java.io.Serializable;

public final class AutoConfigResult implements Serializable{

	/**
	 * Hertz; selectInputFrequency stores each newly chosen input frequency here.
	 */
	private int inputFrequency;
	private int outputFrequency;
	/**
	 * Record buffer size given to AudioRecord; selectReadBufferSize derives readBufferSize from
	 * it.
	 */
	private int audioRecordBufferSize;
	private int readBufferSize;
        private int baudRate;
        /**
         * Filled by selectAmplitudeBase from the configurator's amplitude list.
         */
        private int amplitudeBase;
	private String manufacturer     = "";
	private String model                = "";
	/**
	 * Defaults are -1 for input direction and 1 for output direction until their setters run.
	 */
	private short inputWaveDirection    = -1;
	private short outputWaveDirection   = 1;
	private short startLowThreshold;
	private short startHighThreshold;
	private short endLowThreshold;
	private short endHighThreshold;
	private short dataLowThreshold;
	private short dataHighThreshold;
        private short minSampleCount;
        private short maxSampleCount;
	/**
	 * Defaults to 2 until setPreambleFactor runs.
	 */
	private short preambleFactor        = 2;

	/**
	 * Only manufacturer and model are set here; other fields keep zero or the defaults above.
	 */
	public AutoConfigResult(String manufacturer, String model){
		
		this.manufacturer = manufacturer;
		this.model        = model;
	}
	
	public final synchronized int getInputFrequency(){
		
		return inputFrequency;
	}
	
	public final synchronized void setInputFrequency(int inputFreq){
		inputFrequency = inputFreq;
	}
	
	public final void setManufacturer(String man){
		manufacturer = man;
	}
	
	public final synchronized void setInputWaveDirection(short waveDir){
		inputWaveDirection = waveDir;
	}
	
	public final synchronized int getOutputFrequency(){
		return outputFrequency;
	}
	
	public final synchronized void setOutputFrequency(int freq){
		outputFrequency = freq;
	}
	
	public final void setModel(String mod){
		model = mod;
	}
	
	public final synchronized void setOutputWaveDirection(short dir){
		outputWaveDirection = dir;
	}
	
	public final synchronized int getAudioRecordBufferSize(){
		return audioRecordBufferSize;
	}
	
	public final synchronized void setAudioRecordBufferSize(int size){
		audioRecordBufferSize = size;
	}
	
	public final synchronized void setStartLowThreshold(short threshold){
		startLowThreshold = threshold;
	}

	public final synchronized int getReadBufferSize(){
		return readBufferSize;
	}
	
	public final synchronized void setReadBufferSize(int size){
		readBufferSize = size;
	}
	
	public final synchronized void setStartHighThreshold(short threshold){
		startHighThreshold = threshold;
	}
	
        public final synchronized int getBaudRate(){
		return baudRate;
	}
	
	public final synchronized void setBaudRate(int bRate){
		baudRate = bRate;
	}
        
	public final synchronized void setEndLowThreshold(short threshold){
		endLowThreshold = threshold;
	}
        
        public final synchronized int getAmplitudeBase(){
		return amplitudeBase;
	}
	
	public final synchronized void setAmplitudeBase(int ampBase){
		amplitudeBase = ampBase;
	}
	
	public final synchronized void setEndHighThreshold(short threshold){
		endHighThreshold = threshold;
	}
	
	public final synchronized short getInputWaveDirection(){
		return inputWaveDirection;
	}
	
	public final synchronized void setDataLowThreshold(short threshold){
		dataLowThreshold = threshold;
	}
	
	public final synchronized short getOutputWaveDirection(){
		return outputWaveDirection;
	}
	
	public final synchronized void setDataHighThreshold(short threshold){
		dataHighThreshold = threshold;
	}
	
	public final synchronized short getStartLowThreshold(){
		return startLowThreshold;
	}

        public final synchronized void setMinSampleCount(short minSampleCount){
            this.minSampleCount = minSampleCount;
        }
        
	public final synchronized short getStartHighThreshold(){
		return startHighThreshold;
	}
        
        public final synchronized void setMaxSampleCount(short maxSampleCount){
            this.maxSampleCount = maxSampleCount;
        }
	
	public final synchronized short getEndLowThreshold(){
		return endLowThreshold;
	}
        
        public final synchronized void setPreambleFactor(short preambleFactor){
            this.preambleFactor = preambleFactor;
        }
	
	public final synchronized short getEndHighThreshold(){
		return endHighThreshold;
	}

	public final synchronized short getDataLowThreshold(){
		return dataLowThreshold;
	}
	
	public final synchronized short getDataHighThreshold(){
		return dataHighThreshold;		
	}
        
        public final synchronized short getMinSampleCount(){
            
            return minSampleCount;    
        }
        
        public final synchronized short getMaxSampleCount(){
            
            return maxSampleCount;
        }
        
        public final synchronized short getPreambleFactor(){
            
            return preambleFactor;
        }
	
	/**
	 * Writes one element per setting inside an autoConfigResult element whose single-quoted
	 * attributes hold manufacturer and model.
	 */
	public final String toXml(){
		StringBuffer buffer = (new StringBuffer()).append("<autoConfigResult manufacturer='" + manufacturer + "' model='" + model + "'>\n");
		buffer.append("<directionOutputWave>" + outputWaveDirection + "</directionOutputWave>\n");
		buffer.append("<InputFreq>" + inputFrequency + "</InputFreq>\n");
		buffer.append("<OutputFreq>" + outputFrequency + "</OutputFreq>\n");
		buffer.append("<WaveDirct>" + inputWaveDirection + "</WaveDirct>\n");
		// RecBuffSize carries readBufferSize, and the next tag, ReadRecBuffSize, carries
		// audioRecordBufferSize; keep this pairing when editing either.
		buffer.append("<RecBuffSize>" + readBufferSize + "</RecBuffSize>\n");
		buffer.append("<ReadRecBuffSize>" + audioRecordBufferSize + "</ReadRecBuffSize>\n");
		// _Low and _High hold the start thresholds; __Low and __High below hold the end
		// thresholds.
		buffer.append("<_Low>" + startLowThreshold + "</_Low>\n");
		buffer.append("<_High>" + startHighThreshold + "</_High>\n");
		buffer.append("<__Low>" + endLowThreshold + "</__Low>\n");
		buffer.append("<__High>" + endHighThreshold + "</__High>\n");
		// highThreshold and lowThreshold hold the data thresholds, high first.
		buffer.append("<highThreshold>" + dataHighThreshold + "</highThreshold>\n");
		buffer.append("<lowThreshold>" + dataLowThreshold + "</lowThreshold>\n");
                // device_Apm_Base carries amplitudeBase.
                buffer.append("<device_Apm_Base>" + amplitudeBase + "</device_Apm_Base>\n");
                buffer.append("<min>" + minSampleCount + "</min>\n");
                buffer.append("<max>" + maxSampleCount + "</max>\n");
                buffer.append("<baudRate>" + baudRate + "</baudRate>\n");
                buffer.append("<preAmbleFactor>" + preambleFactor + "</preAmbleFactor>\n");
		buffer.append("</autoConfigResult>\n");

		return buffer.toString();
	}
	
	@Override
	public final String toString(){
		// Writes one name [value] line per setting, leaving out manufacturer and model, starting
		// with outputFrequency.
		StringBuffer buffer = (new StringBuffer()).append("outputFrequency [" + outputFrequency + "]\n");
		buffer.append("inputFrequency  [" + inputFrequency + "]\n");
                buffer.append("baudRate        [" + baudRate + "]\n");
		buffer.append("audioRecordBufferSize [" + audioRecordBufferSize + "]\n");
		buffer.append("readBufferSize        [" + readBufferSize + "]\n");
                buffer.append("amplitudeBase       [" + amplitudeBase + "]\n");
		buffer.append("inputWaveDirection  [" + inputWaveDirection + "]\n");
		buffer.append("outputWaveDirection [" + outputWaveDirection + "]\n");
		buffer.append("startLowThreshold   [" + startLowThreshold + "]\n");
		buffer.append("startHighThreshold  [" + startHighThreshold + "]\n");
		buffer.append("endLowThreshold     [" + endLowThreshold + "]\n");
		buffer.append("endHighThreshold    [" + endHighThreshold + "]\n");
		buffer.append("dataLowThreshold    [" + dataLowThreshold + "]\n");
		buffer.append("dataHighThreshold [" + dataHighThreshold + "]\n");
                buffer.append("minSampleCount  [" + minSampleCount + "]\n");
		buffer.append("maxSampleCount  [" + maxSampleCount + "]\n");
                buffer.append("preambleFactor  [" + preambleFactor + "]\n");
		return buffer.toString();
	}
}
