/*
 * Steps through candidate audio settings one combination at a time and records each chosen value
 * in an AutoConfigResult. Every setting list is copied into a queue, and the queues nest like an
 * odometer: output frequency, input frequency, channel value, frame size, amplitude base.
 * Refilling the input, channel or frame queue also refills each queue inside it. A select method
 * keeps its current value while the next inner queue still has entries. Baud rates form a separate
 * queue that only the constructor fills. AudioRecordThread drives the channel and frame levels
 * through computeBufferSize and selectReadBufferSize, and getProgress turns the count of amplitude
 * picks into a percentage.
 */
package com.dalravik.modem.autoconfig;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AutoConfigurator {

    /*Bases*/
    protected static int[] outputFrequencies = { 48000, 44100, 24000 };
    /**
     * These arrays are static and shared. A subclass static initializer that reassigns one changes
     * the values, or their order, for every configurator constructed afterwards.
     */
    protected static int[] inputFrequencies = { 48000, 44100, 32000, 24000, 22050, 8000 };
    /**
     * The single channel value, 16, multiplies the minimum record size in computeBufferSize.
     */
    protected static int[] channelConfigs = { 16 };
    /**
     * The single frame size, 4, sets the divisor of 4 × 1024 in selectReadBufferSize.
     */
    protected static int[] frameSizes = { 4 };
    /**
     * Buffer sizes are rounded down to multiples of this value and never go below it.
     */
    protected static int bufferAlignment = 1024;
    /**
     * Tried in the order listed, one per selectAmplitudeBase call.
     */
    protected static int[] amplitudeBases = {   30000,
                                                25000,
                                                20000,
                                                15000,
                                                10000,
                                                 8500,
                                                 5500,
                                                 3000
                                            };
    
    protected static int[] baudRates = {9600, 4800, 2400};
    
	/**
	 * Holds the value in use at each level; it is null before the first pick, after a reset, or
	 * once its queue ran dry, and null tells the select methods to poll again.
	 */
	private Integer currentOutputFrequency;
	private Integer currentInputFrequency;
	private Integer currentChannelConfig;
	
	/**
	 * Raw-typed queues of Integer; poll returns null when a queue is empty, and the select methods
	 * turn that null into 0.
	 */
	private AbstractQueue outputFrequencyQueue = new ConcurrentLinkedQueue();
	private AbstractQueue inputFrequencyQueue = new ConcurrentLinkedQueue();
	private AbstractQueue channelQueue = new ConcurrentLinkedQueue();
	private AbstractQueue frameSizeQueue    = new ConcurrentLinkedQueue();
	private AbstractQueue amplitudeQueue      = new ConcurrentLinkedQueue();
	private AbstractQueue baudRateQueue      = new ConcurrentLinkedQueue();
	
	private AutoConfigResult config;
	
	/**
	 * Product of all list lengths at construction, for example 3 × 6 × 3 × 1 × 1 × 8 = 432 with
	 * the base lists.
	 */
	private int totalCombinations;
        /**
         * Counts selectAmplitudeBase calls, including those that find the queue empty.
         */
        private int attempts;
        
        /**
         * Fills the output, input and baud-rate queues; the input reset in turn fills the channel,
         * frame and amplitude queues.
         */
        public AutoConfigurator(String manufacturer, String model){
            
            config = new AutoConfigResult(manufacturer, model);
            
            resetOutputFrequencies();
            resetInputFrequencies();
            resetBaudRates();
            

            totalCombinations = (   baudRates.length *
                                    inputFrequencies.length *
                                    outputFrequencies.length *
                                    channelConfigs.length *
                                    frameSizes.length *
                                    amplitudeBases.length
                                );
        }
        
        /**
         * Clearing currentChannelConfig makes the next computeBufferSize poll a fresh channel
         * value.
         */
        private void resetChannelConfigs(){
            channelQueue.clear();
            currentChannelConfig = null;

            Integer channelConfig = null;
            int index = 0;
            while(index < channelConfigs.length){
                channelConfig = new Integer(channelConfigs[index++]);
                channelQueue.add(channelConfig);
            }

            resetFrameSizes();
        }
        
        private void resetFrameSizes(){
            
            frameSizeQueue.clear();
            Integer frameSize = null;
            int index = 0;
            while(index < frameSizes.length){
                frameSize = new Integer(frameSizes[index++]);
                frameSizeQueue.add(frameSize);
            }

            resetAmplitudes();
        }
        
        private void resetAmplitudes(){
            
            this.amplitudeQueue.clear();
            Integer amp = null;
            int index = 0;
            while(index < amplitudeBases.length){
                amp = new Integer(amplitudeBases[index++]);
                amplitudeQueue.add(amp);
            }
        }
        
        private void resetBaudRates(){
            
            this.baudRateQueue.clear();
            Integer rate = null;
            int index = 0;
            while(index < baudRates.length){
                rate = new Integer(baudRates[index++]);
                baudRateQueue.add(rate);
            }
        }
        
        /**
         * Returns 50 to 99. With 432 combinations, 0 attempts give 50 and 216 give 75; 432 or more
         * would reach 100 and are held at 99. It returns 0 when there are no combinations.
         */
        public final int getProgress(){
            
            int value = 0;
            
            if(this.totalCombinations != 0){
                value = 50 + ((50 * this.attempts) / this.totalCombinations);

                if(value == 0){
                    value = 1;
                }
                else if (value >= 100){

                    value = 99;
                }
            }
            
            return value;
        }

        public final int computeBufferSize(int audioRecordSize){

                int channelConfig = 0;
                int bufferSize = 0;
                
                // Keeps the current channel while a frame size remains. Once the frame queue is
                // empty or no channel is set, it takes the next channel and refills the frame
                // sizes and amplitudes.
                if( frameSizeQueue.peek() != null
                                && currentChannelConfig != null){
                        channelConfig = currentChannelConfig;
                }
                else{

                        channelConfig = (currentChannelConfig = (Integer)channelQueue.poll()) != null ?
                                                currentChannelConfig : 0;

                        if(currentChannelConfig != null){
                                resetFrameSizes();
                        }
                }

                if(channelConfig != 0){
                        
                        // Scales the minimum, rounds down to a multiple of 1024 and floors at
                        // 1024: 3528 × 16 = 56448, divided by 1024 gives 55, and 55 × 1024 =
                        // 56320.
                        bufferSize = (audioRecordSize * channelConfig) / bufferAlignment;
                        bufferSize = (bufferSize * bufferAlignment);
                        bufferSize = (bufferSize == 0) ? bufferAlignment : bufferSize;
                        config.setAudioRecordBufferSize(bufferSize);
                }

                // A result of 0 means the channel queue is exhausted and nothing was stored.
                return bufferSize;
        }
                
        public final void setOutputWaveDirection(short outputWaveDirection){
            
            config.setOutputWaveDirection(outputWaveDirection);
        }

        public final void resetOutputFrequencies(){

                outputFrequencyQueue.clear();
                this.currentOutputFrequency = null;

                Integer frequency = null;
                int index = 0;
                while(index < outputFrequencies.length){
                        frequency = new Integer(outputFrequencies[index++]);
                        outputFrequencyQueue.add(frequency);
                }        
        }

        public final int selectOutputFrequency(){
                
                int outputFrequency = 0;
                
                // Keeps the current output while input frequencies remain. Otherwise it moves to
                // the next output and refills the inputs only when no input frequency is current.
                if(inputFrequencyQueue.peek() != null
                    && this.currentOutputFrequency != null){
                        
                        outputFrequency = this.currentOutputFrequency.intValue();
                        config.setOutputFrequency(outputFrequency);
                }
                else{

                        outputFrequency = (this.currentOutputFrequency =
                                        (Integer)outputFrequencyQueue.poll()) != null ?
                                                this.currentOutputFrequency.intValue() : 0;
                        if(this.currentOutputFrequency != null){

                                config.setOutputFrequency(outputFrequency);
                                if(this.currentInputFrequency == null)
                                        resetInputFrequencies();
                        }
                }

                // Returns 0 once every output frequency has been taken.
                return outputFrequency;
        }

        public final int getOutputFrequency(){

                return config.getOutputFrequency();
        }

        protected final void resetInputFrequencies(){
                
                inputFrequencyQueue.clear();
                this.currentInputFrequency = null;
                
                Integer frequency = null;
                int index = 0;
                while(index < inputFrequencies.length){
                        frequency = new Integer(inputFrequencies[index++]);
                        inputFrequencyQueue.add(frequency);
                }
                
                // Refilling inputs also refills channels, frame sizes and amplitudes and clears
                // the current channel.
                resetChannelConfigs();
        }

        public final int selectInputFrequency(){
                
                int inputFrequency = 0;
                
                // Keeps the current input while channel values remain. Otherwise it takes the next
                // input, records it and restarts the inner levels.
                if(channelQueue.peek() != null && currentInputFrequency != null){
                        inputFrequency = currentInputFrequency.intValue();
                }
                else{

                        inputFrequency = (currentInputFrequency = (Integer)inputFrequencyQueue.poll()) != null ?
                                                        currentInputFrequency.intValue() : 0;
                        if(currentInputFrequency != null){
                                config.setInputFrequency(inputFrequency);
                                resetChannelConfigs();
                        }
                }

                return inputFrequency;		
        }

        public final int getInputFrequency(){

                return config.getInputFrequency();
        }

        public final int selectReadBufferSize(){
            
                    int readRecordBufferSize = 0;
                    // Always consumes a frame size, so a second call before a refill returns 0 and
                    // makes computeBufferSize move to the next channel.
                    Integer frameSize = (Integer)frameSizeQueue.poll();
                    int size = 0;
                    
                    if(frameSize != null){
                            size = frameSize.intValue();
                    }

                    if(size != 0){

                            // Divides the stored record size by 4 × 1024, then scales back by 1024
                            // with a floor of 1024: 56320 / 4096 = 13, and 13 × 1024 = 13312.
                            int denominator = size * bufferAlignment;
                            readRecordBufferSize = config.getAudioRecordBufferSize() / denominator;
                            readRecordBufferSize = readRecordBufferSize * bufferAlignment;
                            readRecordBufferSize = readRecordBufferSize == 0 ? bufferAlignment : readRecordBufferSize;
                            config.setReadBufferSize(readRecordBufferSize);
                    }

                    return readRecordBufferSize;	
        }

        public final int selectAmplitudeBase(){
            
                // Counted before polling, so calls on an empty queue still advance getProgress.
                attempts++;
                int amplitude = 0;
                Integer amp = (Integer)amplitudeQueue.poll();

                if(amp != null)
                {
                    amplitude = amp.intValue();
                    config.setAmplitudeBase(amplitude);
                }

                return amplitude;
        }
        
        /**
         * Baud rates are never refilled after construction, so this returns 0 once each rate has
         * been taken.
         */
        public final int selectBaudRate(){
            
            int baudRate = 0;
            Integer rate = (Integer)baudRateQueue.poll();

            if(rate != null)
            {
                baudRate = rate.intValue();
                config.setBaudRate(baudRate);
            }

            return baudRate;
        }
        
        public final int getBaudRate(){
            
            return config.getBaudRate();
        }
        
        /**
         * Package-private; returns the same result object this configurator keeps updating.
         */
        final AutoConfigResult getConfig(){

                return config;
        }
	
}
