/*
 * Captures microphone audio and turns it into X, Y, Z positions in centimetres using the shared
 * DSP module. init() builds the recorder, the buffers, both worker threads and the DSP object, so
 * it must run before start(). The capture thread fills 8192-sample frames and hands one at a time
 * to the DSP thread through mHasCapture, guarded by mCacheLock. Each DSP run stores an accepted
 * fix in mBackupXYZ under mDSPLock, where getLocation reads it. stop() clears mRunning, wakes the
 * DSP thread and joins both threads.
 */
package com.zenteria.lib;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class uppc {
	//Audio Input Device
	private AudioRecord mIn = null;
	
	//The main loop that processes DSP
	private DSPThread mDSPThread = null;
	private AudCacheThread mAudCacheThread = null;
	//Switch control
	private volatile boolean mRunning = false;
	private volatile boolean mHasCapture = false;
	/**
	 * Static, so the DSP object is built and configured once per process and shared by every
	 * instance, even across repeated init() calls.
	 */
	private static boolean mDspFirstRun = false;
	/**
	 * Cleared at the start of each DSP() call, so it reports only whether the most recent
	 * processed frame gave an accepted fix.
	 */
	private static volatile boolean mUpdateLocation = false;		// 위치 정보를 갱신하였는지 알리는 flag
	private static volatile boolean mUpdateLocationId = false;		// 위치 정보를 갱신하였는지 알리는 flag
	
	// 오디오 데이터 소스와 DSP 작업이 서로 싱크를 맞추기 위한 lock
	private Object mCacheLock = new Object();
	private Object mDSPLock = new Object();
	
	private static DSP mDsp;
	//Variables for audio data
	private short[] mInBuffer = null;
	/**
	 * Holds the frame the DSP thread works on, separate from mInBuffer so that recording can
	 * continue while a frame is processed.
	 */
	private short[] mDspBuffer = null;
	
	private int[] mXYZ = null;
	private int[] mBackupXYZ = null;
	
	//Sampling frequency for creating Audio Instance
    final int mAudSampleRate = 48000;
    final int cFrequency = 48000;
    
    // Audio Buffer Size  
    private int mInBufferSize = 8192;
    private int cAndroidRecommandInSize = 0;
    private int cAndroidRecommandOutSize = 0;
	
	private static final String TAG = uppc.class.getSimpleName();
	
	public void init() {
		
		mInBuffer = new short[mInBufferSize];
		mDspBuffer = new short[mInBufferSize];
		
		mXYZ = new int[4];
		mBackupXYZ = new int[4];
        
		cAndroidRecommandInSize = AudioRecord.getMinBufferSize(mAudSampleRate,
                						AudioFormat.CHANNEL_IN_MONO,
                						AudioFormat.ENCODING_PCM_16BIT);
        
		cAndroidRecommandOutSize = AudioTrack.getMinBufferSize(cFrequency,
                						AudioFormat.CHANNEL_OUT_MONO,
                						AudioFormat.ENCODING_PCM_16BIT);
        
        Log.e( TAG, "cAndroidRecommandInSize: "+cAndroidRecommandInSize+", cAndroidRecommandOutSize: "+cAndroidRecommandOutSize);
        
        // getMinBufferSize returns bytes, so the recorder's internal buffer is the platform
        // minimum, not the 8192-sample frame size.
        mIn = new AudioRecord(MediaRecorder.AudioSource.MIC,
                mAudSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                cAndroidRecommandInSize);
        
        // A Thread can be started only once, so these objects are created here and a restart after
        // stop() needs another init().
        mAudCacheThread = new AudCacheThread();        
        mDSPThread = new DSPThread();
        
        // 현재날짜
        SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd-HH:mm:ss");
        String time = format.format(new Date());
        Log.e( TAG, time);
        
        //////////////////////// DSP 초기화 및 파라메터 설정. 한번만 수행한다.
        if ( !mDspFirstRun ) {
            mDsp = new DSP();
            mDsp.Module_Initialize();
            mDsp.Module_beforeRun();
        	mDspFirstRun=true;
        }
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Audio 데이터 수집을 위한 Worker Thread
    private class AudCacheThread extends Thread
    {
        public void run()
        {
            super.run();
            int mLen = 0;

            mIn.startRecording();
            while(mRunning)
            {
                // Eight reads of 1024 samples fill the 8192-sample frame, matching the DSP's FFT
                // size.
                mLen    = mIn.read(mInBuffer, 0       , 1024 );
                mLen   += mIn.read(mInBuffer, 1024    , 1024 );
                mLen   += mIn.read(mInBuffer, 2*1024  , 1024 );
                mLen   += mIn.read(mInBuffer, 3*1024   , 1024 );
                mLen   += mIn.read(mInBuffer, 4*1024  , 1024 );
                mLen   += mIn.read(mInBuffer, 5*1024 , 1024 );
                mLen   += mIn.read(mInBuffer, 6*1024  , 1024 );
                mLen   += mIn.read(mInBuffer, 7*1024 , 1024 );

                // A short read or a negative error code makes the total differ from 8192, so the
                // whole frame is dropped.
                if(mLen != mInBufferSize) mLen = 0;
                // Frames that arrive while the DSP thread still holds the previous one are
                // discarded, so mDspBuffer is never overwritten during processing.
                if( (mLen == mInBufferSize) && !mHasCapture)
                {
                    System.arraycopy(mInBuffer,
                            0,
                            mDspBuffer,
                            0,
                            mInBuffer.length);
                    mLen = 0;
                    synchronized(mCacheLock)
                    {
                        mHasCapture = true;
                        mCacheLock.notifyAll();
                    }
                }
            }
            mIn.stop();
            mIn.release();
        }
    }
    
    
	///////////////////////////////////////////////////////////////////////////////////////////////
    private class DSPThread extends Thread
    {
        public void run()
        {
            super.run();
            while(mRunning)
            {
                synchronized (mCacheLock)
                {
                    // The loop re-checks the flag so wakeups without a frame do not start
                    // processing, and ends when stop() clears mRunning.
                    while(!mHasCapture && mRunning)
                    {
                        try
                        {
                            mCacheLock.wait();
                        }
                        catch (InterruptedException e) {e.printStackTrace();}
                    }
                }            	
                // Reached without a frame only when stop() cleared mRunning and woke this thread.
                if(!mHasCapture) break;
                DSP();
                // Clearing the flag after processing lets the capture thread deliver the next
                // frame.
                mHasCapture = false;
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void DSP() {
    	
    	if (!mDspFirstRun) {
    		Log.e( TAG, "Initialize DSP Thread First!");
            return;	    		
    	} 
    	
    	// RX DSP Thread를 이용해 XYZ 좌표 연산을 수행한다. 수행 결과 SNR 값과 XYZ 좌표값은 
    	// 로컬 메모리 영역에 저장된다.
    	mUpdateLocation = false;
    	mUpdateLocationId = false;
    	int[] aXYZ = new int[4];

    	//////////////////////////////////////////////////////////
    	//////////////////////////////////////////////////////////
    	// DSP 수행
    	int SNR = mDsp.Module_Run(mDspBuffer, aXYZ);
    	//////////////////////////////////////////////////////////
    	//////////////////////////////////////////////////////////
    	
    	int lightValue = 64;
    	int thresholdSNR = 12;
    	// The division is done in int arithmetic before conversion: SNR 50 gives 38/35 = 1 and
    	// lightValue 255, while SNR 40 gives 0 and lightValue 64.
    	double tmpS = (SNR - thresholdSNR)/35;
        lightValue = (int) ((tmpS * 191) + 64);
        if( lightValue > 255) lightValue = 255;

        // Only results with an SNR of at least 12 and X, Y, Z within 1000 cm either way are
        // stored for getLocation.
        if( ( SNR >= thresholdSNR )
        		&& ( (aXYZ[0] <1000)&&(aXYZ[0] > -1000) ) && ( (aXYZ[1] <1000)&&(aXYZ[1] > -1000) ) && ( (aXYZ[2] <1000)&&(aXYZ[2] > -1000) ) ) {

        	String XYZ = "X: " + String.format("%d", aXYZ[0]);
        	XYZ += "cm  Y: " + String.format("%d", aXYZ[1]);
        	XYZ += "cm  Z: " + String.format("%d", aXYZ[2]);
        	XYZ += "cm";
        	XYZ += " SNR: " + String.format("%d", SNR);
        	Log.e( TAG, XYZ );
        	  
        	
        	// The three coordinates and both flags change together under the lock that getLocation
        	// uses, so a reader never sees a half-written fix.
        	synchronized(mDSPLock) {
        		mBackupXYZ[0] = aXYZ[0];
        		mBackupXYZ[1] = aXYZ[1];
        		mBackupXYZ[2] = aXYZ[2];
        		mUpdateLocation = true;
        		mUpdateLocationId = true;
        	}
        }
        
    }

    
    /**
     * Fills XYZ[0..2] and returns true only when the latest processed frame was accepted;
     * otherwise XYZ is left as it was.
     */
    public boolean getLocation( int[] XYZ ) {    	
    	synchronized(mDSPLock) {
    		if (mUpdateLocation) {
    			XYZ[0] = mBackupXYZ[0];
    			XYZ[1] = mBackupXYZ[1];
    			XYZ[2] = mBackupXYZ[2];
    			return true;
    		}
    	}

    	return false;
    }
    
    
    /**
     * Reads the volatile flag without the lock: id[0] is 1 with true after an accepted frame, and
     * 0 with false otherwise.
     */
    public boolean getLocationUUID( int[] id ) {
    	
    	id[0] = 0;
    	if (mUpdateLocationId) {    		
    		id[0] = 1;    		
    		return true;
    	}

    	return false;
    }
    

    /**
     * init() must have run first, or the thread fields are null.
     */
    public void start()
    {
        mRunning = true;
        mAudCacheThread.start();
        mDSPThread.start();
    }

    public void stop()
    {
        mRunning = false;
        // Wakes a DSP thread blocked in wait() so that it can see mRunning is false and exit.
        synchronized(mCacheLock) {
            mCacheLock.notifyAll();
        }
        synchronized(mDSPLock) {
            mDSPLock.notifyAll();
        }
        // Waits for both threads, so the recorder is released and a following init() is safe.
        if (mAudCacheThread != null) {
            try {
                mAudCacheThread.join();
                mDSPThread.join();
            } catch (InterruptedException e) {e.printStackTrace();}
        }
    }
    
}
