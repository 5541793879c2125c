/*
 * Turns the vertical speed held by FlyData into beeps or phone vibrations on a background thread
 * that the constructor starts. The loop divides the instant vertical speed by four and passes it
 * to playSound. playSound asks genTone for a fresh 16-bit PCM buffer whose length and pitch follow
 * the speed, then either vibrates (mode 2) or loads the buffer into a new static AudioTrack. The
 * static flags set by setOn, setVarioPref and quit are shared by every instance and read on each
 * pass. When the instant speed is not positive, the loop waits on the thread object until
 * notifyThread is called.
 */
package asi.app.earfly.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Vibrator;

import asi.app.earfly.model.FlyData;

public class SoundManager {

	protected static final double SLEEP_BASE = 100.;
	protected static final float FREQ_MULT = 120f;
	protected static final float DURATION_BASE = 0.55f;
	protected static final float DURATION_BASE_NEG = 0.1f;
	protected static final float DURATION_MIN_LIMIT = 0.1f;
	protected static final float DURATION_MULT = 0.25f;
	protected static final float PERIODE_BASE = 6.8f;
	protected static final float PERIODE_MULT = 2.7f;
	protected static final float LOW_SOUND_DIVIDER = 4;
	protected static final float SPEED_SOUND_DIVIDER = 4;
	public static final float BEEP_VSPD_THRESHOLD = 0.4f;
	public static final float BIP_OFFSET = 0.15f;
	public static final float DOWN_BEEP_BASE = -1f;
	public static final float DOWN_BEEP_INC = -1f;
	
	protected final int SAMPLE_RATE = 32000;
	private int m_numSamples; //SAMPLE_RATE*duration
	private short[] m_generatedSnd;
	private int m_old_numSamples;
	protected final double FREQ_BASE = 800.;
			
	/**
	 * Phase of genSinus in radians, carried over from one buffer to the next.
	 */
	double theta;
	double theta_increment;
	private final static int SIN_AMPLITUDE = 32767;

	private static boolean m_enable = false;
	
	private static float m_soundMode;
	private float duration = DURATION_BASE; 
	private static boolean m_finishThread = false;
	private AudioTrack m_audioTrack;
		
	private Vibrator m_vibrator;
	private Thread m_thread;
	private static final float VIBRATION_RATIO = 175f;
	
	private boolean m_lastSens;
	private SharedPreferences m_settings;
	private static final float SND_DEGLITCH_SIZE = 6f;
	Handler handler;
	
	
	public SoundManager(Context context)
	{
		
		// With the initial duration of 0.55 s, the first buffer holds 17600 samples.
		m_numSamples = (int)(SAMPLE_RATE*duration);
		m_generatedSnd = new short[m_numSamples];
		handler = new Handler();
		m_audioTrack = new AudioTrack (
				AudioManager.STREAM_MUSIC,
				SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT ,
				m_numSamples,
				AudioTrack.MODE_STATIC
				);
		
		m_old_numSamples = 0;
		m_lastSens = true;
		theta = 0;
		theta_increment = 2.*Math.PI*FREQ_BASE/SAMPLE_RATE;
		m_settings = context.getSharedPreferences("earfly_pref", Context.MODE_PRIVATE);
		
		m_finishThread = false;
		// Sound starts enabled when the start_sound_mode preference is false or absent, and
		// disabled when it is true.
		setOn(!m_settings.getBoolean("start_sound_mode", false));
		setVarioPref(m_settings.getInt("sound_mode", 0));
		m_vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		m_thread = new Thread(new Runnable() {
			public void run() {
				while(!m_finishThread)
				{
					// Nothing plays until FlyData reports the vario ready and sound is enabled; a
					// playback exception is printed and the loop carries on.
					if(FlyData.isVarioOk() && m_enable)
					{						
						try
						{
							playSound(FlyData.getInstantVSpeed()/SPEED_SOUND_DIVIDER);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					
					try
					{
						// During a climb the loop retriggers every 20 ms; otherwise it blocks on
						// the m_thread monitor, so a waiting loop only notices quit after
						// notifyThread is called.
						if(FlyData.getInstantVSpeed()>0)
						{
							Thread.sleep(20);
						}
						else
						{
							synchronized(m_thread)
							{
								m_thread.wait();
							}
						}
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		 });
		m_thread.start();		
	}


	public static void quit()
	{
		m_finishThread = true;
	}

	public static void setOn(boolean sndStart)
	{
		m_enable = sndStart;
	}

	public static void setVarioPref(int sndMode)
	{
		m_soundMode = sndMode;
	}
	
	/**
	 * Use De-glitch in order to avoid clicks
	 * 
	 * @param size
	 *            size of buffer
	 * @param index
	 *            index
	 * @param freq_sample
	 *            value
	 */
	private short createfilteredSound(int size, int index, float freq_sample) {
		// Applies a linear fade-in over the first sixth of size and a fade-out over the last
		// sixth, so the tone starts and ends near zero. For size 6400 each ramp spans about 1067
		// samples, and index 533 keeps about half of freq_sample.
		short val=0;
		if (index < size / SND_DEGLITCH_SIZE) {
			val=(short) (index * SND_DEGLITCH_SIZE * freq_sample / size);
		} else if (index > size - size / SND_DEGLITCH_SIZE) {
			val=(short) ((float)(size - index) / (size / SND_DEGLITCH_SIZE) * freq_sample);
		}
		else
		{
			val=(short) freq_sample;
		}
		return val;
	}
	
	/**
	 * Generate a sum of sinus harmonics.
	 * 
	 * @param index
	 *            of sample
	 * @param vSpeed
	 *            vario speed
	 * @return sample value
	 */
	private float genMultipleSinus(int index, float vSpeed) {
		
		// Sums a fundamental of 800 + 120·vSpeed Hz with its 2nd, 4th and 6th harmonics, weighted
		// 0.6, 0.32, 0.2 and 0.1. Phase comes from index, so each buffer starts at phase zero;
		// vSpeed 1 gives 920 Hz.
		return (float)(0.6 * (Math.sin(2.0 * Math.PI * index / (SAMPLE_RATE / (FREQ_BASE +FREQ_MULT*vSpeed)))*SIN_AMPLITUDE)
				+ 0.32 * (Math.sin(4.0 * Math.PI * index / (SAMPLE_RATE / (FREQ_BASE +FREQ_MULT*vSpeed)))*SIN_AMPLITUDE)
				+ 0.20 * (Math.sin(8.0 * Math.PI * index /(SAMPLE_RATE / (FREQ_BASE +FREQ_MULT*vSpeed)))*SIN_AMPLITUDE)
				+ 0.10 * (Math.sin(12.0 * Math.PI * index /(SAMPLE_RATE / (FREQ_BASE +FREQ_MULT*vSpeed)))*SIN_AMPLITUDE));
	}

	/**
	 * Generate sinus.
	 * 
	 * @param index
	 *            of sample
	 * @param vSpeed
	 *            vario speed
	 * @return sample value
	 */
	private float genSinus(int index, float vSpeed) {
		// Frequency is 800 + 100·vSpeed Hz, and phase builds up in theta rather than coming from
		// index. vSpeed 1 gives 900 Hz, about 0.177 rad per sample.
		theta_increment = ((FREQ_BASE+vSpeed*100.)*2.*Math.PI/SAMPLE_RATE);
		theta = theta + theta_increment;
		if (theta > 2*Math.PI)
			theta = theta - 2*Math.PI;

		return (float)(Math.sin(theta)*SIN_AMPLITUDE);
	}
		
	/**
	 * Updates buffer values for sound and vibration intensity.
	 * 
	 * @param vSpeed
	 *            vario speed
	 */
	void genTone(float vSpeed) {
		// Update buffer
		if (vSpeed<0)
			vSpeed/=LOW_SOUND_DIVIDER;
		
		boolean downBeep;
		// The down beep is decided from FlyData.getVSpeed(), not from the argument; below -1 it
		// forces the short 0.1 s buffer.
		if (FlyData.getVSpeed()<DOWN_BEEP_INC)
			downBeep=true;
		else
			downBeep=false;
		
		// Climb shortens the beep: 1 gives 0.55 - 0.25 = 0.3 s (9600 samples), and 2 gives 0.05 s,
		// which the floor raises to 0.1 s (3200 samples). A sink of -2 is first quartered to -0.5,
		// giving 0.675 s.
		if (downBeep==false)
			duration = DURATION_BASE - DURATION_MULT * vSpeed;
		else
			duration = DURATION_BASE_NEG;
		
		if (duration < DURATION_MIN_LIMIT)
			duration = DURATION_MIN_LIMIT;
		
		m_numSamples = (int)(SAMPLE_RATE*duration);
		if ((m_numSamples % 2) == 1)
			m_numSamples++;

		// The new array starts zeroed, so mode 2, which has no branch below, leaves it silent.
		m_generatedSnd = new short[m_numSamples];

		if (m_soundMode == 0) {
			// sinus mode
			for(int i = 0;i < m_generatedSnd.length;i++) {
				if (downBeep==true)
				{
					m_generatedSnd[i]=createfilteredSound(m_generatedSnd.length, i, genSinus(i, vSpeed));
				}
				else
				{
					// Outside down beeps, the tone fills the first two thirds with its fades
					// fitted to that span, and the last third stays silent: 9600 samples give 6400
					// of tone and 3200 of gap.
					if(i < (m_generatedSnd.length*2)/3)
					{
						m_generatedSnd[i]=createfilteredSound((m_generatedSnd.length*2)/3, i, genSinus(i, vSpeed));
					}
					else
						m_generatedSnd[i]=0;
				}
			}
							
		} else if (m_soundMode == 1) {
			//Multi sinus mode
			for(int i = 0;i < m_generatedSnd.length;i++) {
				if(i < (m_generatedSnd.length*2)/3)
				{
					m_generatedSnd[i]=createfilteredSound((m_generatedSnd.length*2)/3, i, genMultipleSinus(i, vSpeed));					
				}
				else
					m_generatedSnd[i]=0;
			}
		} else if (m_soundMode == 3) {
			// sinus mode driven by instant vario speed
			for(int i = 0;i < m_generatedSnd.length;i++) {
				if (downBeep==true)
				{
					// Mode 3 ignores the vSpeed argument and rereads FlyData's instant speed,
					// divided by four, for every sample.
					m_generatedSnd[i]=createfilteredSound(m_generatedSnd.length, i, genSinus(i, FlyData.getInstantVSpeed()/SPEED_SOUND_DIVIDER));
				}
				else
				{
					if(i < (m_generatedSnd.length*2)/3)
					{
						m_generatedSnd[i]=createfilteredSound((m_generatedSnd.length*2)/3, i, genSinus(i, FlyData.getInstantVSpeed()/SPEED_SOUND_DIVIDER));
					}
					else
						m_generatedSnd[i]=0;
				}
			}
		}
	}

	public Thread getThread()
	{
		return m_thread;
	}
	
	public void notifyThread()
	{
		// Object.notifyAll must be called while holding the monitor that the run loop waits on.
		synchronized(m_thread)
		{
			m_thread.notifyAll();
		}
	}
	/**
	 * Generate the tone for the vario speed, then vibrate or play it.
	 * 
	 * @param vSpeed
	 *            vario speed
	 */
	void playSound(float vSpeed) {
		genTone(vSpeed);
		
		// In vibration mode the length is 350 ms below -1, otherwise 175·vSpeed + 175 ms: 0 gives
		// 175 ms and 1 gives 350 ms.
		if(m_soundMode == 2)
		{
			if(vSpeed < DOWN_BEEP_INC)
				m_vibrator.vibrate(350);
			else
				m_vibrator.vibrate((long)(VIBRATION_RATIO*vSpeed+VIBRATION_RATIO));
		}
		else
		{
			if(m_audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
			{
				boolean directionChange = (m_lastSens != (vSpeed>=0));
				int size = m_audioTrack.getPlaybackHeadPosition();
				m_lastSens = (vSpeed>=0);
				if (directionChange)
				{
					if (directionChange)
						directionChange=false;
					else
						directionChange=true;
				}
				
				// If the previous beep has not reached its last frame, the new buffer is dropped
				// and that beep keeps sounding; otherwise playback is rewound and stopped before
				// the track is replaced.
				if (size <  m_old_numSamples && !directionChange)
				{
					return;
				}

				m_audioTrack.setPlaybackHeadPosition(0);
				m_audioTrack.stop();
			}
			// The old track, played or not, is released before it is replaced.
			m_audioTrack.release();
			// The size is given in bytes, two per 16-bit sample, and MODE_STATIC needs the data
			// written before play.
			m_audioTrack = new AudioTrack (
					AudioManager.STREAM_MUSIC,
					SAMPLE_RATE,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT ,
					m_generatedSnd.length*2,
					AudioTrack.MODE_STATIC
					);

			m_audioTrack.write(m_generatedSnd, 0, m_generatedSnd.length);
			// The next call compares the playback head against this length to tell whether the
			// beep has finished.
			m_old_numSamples = m_generatedSnd.length;
			m_audioTrack.play();
		}
	}
}
