package net.alrofen.microphone_amplifier;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioAmplifier {
	private XView view;
	
		
	private AudioRecord audioRecord;
	
	private AudioTrack audioTrack;
	
	private boolean muted;
	
	private int recordSampleRate=8000;
	private int playSampleRate=8000;
	private int recordChannelConfig=AudioFormat.CHANNEL_IN_MONO;
	private int playChannelConfig=AudioFormat.CHANNEL_OUT_MONO;
	private int audioFormat=AudioFormat.ENCODING_PCM_16BIT;
	
	public volatile boolean running=false;
	private int audioSource=MediaRecorder.AudioSource.DEFAULT;
	
	public int gain;
	public int minAmplitude;
	public int maxAmplitude;
	public int minOutput;
	public int maxOutput;
	
	private Queue<short[]> sampleQueue;
	
	private short[] currentSamples;
	

	private Thread playThread,recordThread,drawingThread;
	
	public volatile boolean savingToFile=false;
	private WavWriter wavWriter;
	
	/**
	 * Instantiate a new AudioAmplifier object for the target view and
	 * choose a sample rate supported for both playing and recording.
	 * @param view the target XView
	 */
	public AudioAmplifier(XView view){
		this.view = view;
		sampleQueue = new ConcurrentLinkedQueue<short[]>();
		chooseSampleRate();
		wavWriter = new WavWriter();
	}
	
	private void applyVolume(){

		if(audioTrack!=null){
			// setVolume exists only from Lollipop on; older devices need the per-channel stereo
			// call.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
				if(muted)
					audioTrack.setVolume(0);
				else
					audioTrack.setVolume(1);
			else{
				if(muted)
					audioTrack.setStereoVolume(0,0);
				else
					audioTrack.setStereoVolume(1,1);
		    }
		}		   	
	}
	

	private void chooseSampleRate(){
		// Rates are tried from highest to lowest so the first one both playback and recording
		// accept wins; if none is accepted, the 8000 Hz defaults stay.
		int[] sampleRates= {44100, 22050, 16000, 11025, 8000};
		for(int i=0;i<sampleRates.length;i++){
			int playBufferSize = AudioTrack.getMinBufferSize(sampleRates[i], playChannelConfig, audioFormat);
	        int recordBufferSize = AudioRecord.getMinBufferSize(sampleRates[i], recordChannelConfig, audioFormat);
	        // getMinBufferSize returns a negative error code for an unsupported rate, so only
	        // positive sizes on both sides count as supported.
	        if (playBufferSize > 0 && recordBufferSize > 0){
	        	playSampleRate=sampleRates[i];
	        	recordSampleRate=sampleRates[i];
	        	break;
	        }
		}

	}
	
	private void sleepQuietly(long ms){
      	try{
      	    Thread.sleep(ms);
      	}catch(InterruptedException e1){
      	    e1.printStackTrace();
      	}
	}
	private void playSamples(short[] noisy, int len){	
		try{
			// Samples outside the amplitude or output range are replaced by the last accepted value
			short last=0;
			for(int i=0;i<noisy.length;i++){
				if(Math.abs(noisy[i])>maxAmplitude || Math.abs(noisy[i])<minAmplitude){
						noisy[i]=last;    
				}else{
					noisy[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, noisy[i] * gain));
				}
				// The output range is checked after gain, so it bounds the amplified value, not
				// the raw input.
				if(Math.abs(noisy[i])>maxOutput || Math.abs(noisy[i])<minOutput)
					noisy[i]=last;
				last=noisy[i];
			}
			audioTrack.write(noisy, 0, len);
			if(savingToFile)
				wavWriter.writeSamples(noisy, len);
		}catch(Exception e){
			e.printStackTrace();
		}			
	}
	
	/**
	 * Set the graph type of the target XView 
	 * @param type the Graph type
	 */
	public void setViewType(int type){
		// With no drawing thread active, the view is redrawn here so the change shows immediately.
		if (!this.running){view.drawLabel();}
		view.setViewType(type);
	}
	
	/**
	 * Prepare and start the play, drawing and record threads.
	 * @param audioSource the audio source used for recording
	 */
	@SuppressWarnings("deprecation")
	public synchronized void start(int audioSource){
		this.audioSource = audioSource;
		running = true;
		playThread = new Thread("PlayThread") { 
			@Override
			public void run(){
			try{
				
				int playBufferSize = AudioTrack.getMinBufferSize(playSampleRate, playChannelConfig, audioFormat);								
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, playSampleRate, playChannelConfig, 
						audioFormat, playBufferSize, AudioTrack.MODE_STREAM);
				audioTrack.play();
				// Called after the track exists so a mute set before start takes effect.
				applyVolume();
				while(running){
					// Drops the oldest block when more than two are waiting, keeping playback
					// latency bounded at the cost of skipped audio.
					if(sampleQueue.size()>2){
						sampleQueue.poll();
					}
					short[] samples=sampleQueue.poll();
					if(samples != null){
						// Also read by the drawing thread, which shows whatever block was last taken
						// for playback.
						currentSamples=samples;
						playSamples(currentSamples, currentSamples.length);
						
					}else{
						sleepQuietly(10);
					}
				}
			}catch(Exception e1){
				e1.printStackTrace();
			}
			}
		};
		playThread.start();
		
		drawingThread = new Thread("DrawingThread"){
			public void run(){
				while(running){
					try{
						if (currentSamples!=null){
							try{
								view.drawWaveform(currentSamples, currentSamples.length);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					sleepQuietly(20);
					}catch(Exception e1){
						e1.printStackTrace();
						sleepQuietly(20);
					}
				}
			}
		};
		drawingThread.start();
		recordThread = new Thread("RecordThread") { 
			@Override
			public void run(){	
				try{
					int recordBufferSize = AudioRecord.getMinBufferSize(recordSampleRate, recordChannelConfig, audioFormat);
					audioRecord = new AudioRecord(audioSource, recordSampleRate, recordChannelConfig,
						audioFormat, recordBufferSize);
					audioRecord.startRecording();
					// The buffer holds recordBufferSize shorts, the minimum size reported for this
					// rate and format.
					short[] buffer = new short[ recordBufferSize];				
					
					while(running){						
						int bufferReadResult = audioRecord.read(buffer, 0, buffer.length);
						// Each read is copied into a new array of exactly the read length, so
						// queued blocks never share the reused buffer.
						short[] sample = new short[bufferReadResult];
						System.arraycopy(buffer, 0, sample, 0, bufferReadResult);
						sampleQueue.add(sample);		
					}					
				}catch(Exception e1){
					e1.printStackTrace();
				}					
			}
		};
		recordThread.start();
	}

	public synchronized boolean startSavingToFile(String path) throws IOException{
		if (this.running){
			// Recording is only possible while running; the file is written as mono 16-bit at the
			// playback rate, matching the samples passed to it.
			wavWriter.createFile(path, (short)1, playSampleRate, (short)16);
			savingToFile = true;
			return true;
		}			
		return false;
	}

	public synchronized void stop(){
		// All threads are joined before releasing the recorder and track, so none of them can
		// touch a released object.
		running=false;	
		if (drawingThread != null) {
			try {
				drawingThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			drawingThread = null;
		}
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			recordThread = null;
		}
		if (playThread != null) {
			try {
				playThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			playThread = null;
		}
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}	
		// Cleared so a later start does not play blocks left from this session.
		sampleQueue.clear();
	}
	
	public synchronized void stopSavingToFile() throws IOException{	
		wavWriter.finishFile();			
		savingToFile = false;
	}

	
	/**
	 * Switch the target XView to its next graph type
	 * @return the new Graph type
	 */
	public int nextViewType(){
		if (!running){view.drawLabel();}
		return view.nextViewType();
	}
	
	/**
	 * Set the gain value by which accepted samples are multiplied.
	 * @param g the target gain value
	 */
	public void setGain(int g){
		// Takes effect on the next block the play thread processes.
		gain=g;
		if (!running){view.drawLabel();}
		
	}
	
	/**
	 * Set the maxAmplitude value. Input samples over this amplitude
	 * are replaced by the previous accepted value.
	 * @param a the maxAmplitude value
	 */
	public void setMaxAmplitude(int a){		
		maxAmplitude=a;
		if (!running){view.drawLabel();}
	}
	/**
	 * Set the minAmplitude value. Input samples below this amplitude
	 * are replaced by the previous accepted value.
	 * @param a the minAmplitude value
	 */
	public void setMinAmplitude(int a){
		minAmplitude=a;
		if (!running){view.drawLabel();}
	}
	
	/**
	 * Set the mute status of this AudioAmplifier. If mute is true, the playback volume is set to zero.
	 * The value defaults to false.
	 * @param b the target mute status
	 */
	public void setMuted(boolean b){
		muted=b;
		applyVolume();
	}
	
	/**
	 * Set the maxOutput value. Samples that are over this value will be replaced by 
	 * the first previous not blocked value.
	 * @param a the desired maxOutput value
	 */
	public void setMaxOutput(int a){
		maxOutput=a;
		if (!running){view.drawLabel();}
	}
	
	/**
	 * Set the minOutput value. Samples that are below this value will be replaced by 
	 * the first previous not blocked value.
	 * @param a the desired minOutput value
	 */	
	public void setMinOutput(int a){
		minOutput=a;
		if (!running){view.drawLabel();}
	}
}
