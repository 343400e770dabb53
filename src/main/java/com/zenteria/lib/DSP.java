package com.zenteria.lib;

import android.util.Log;

import ca.uol.aig.fftpack.RealDoubleFFT;

/**
 * Correlates one 8192-sample audio frame against four locally generated gold-code references and
 * turns the peak delays into an X/Y/Z position through the native LTriangleJni.
 */
public class DSP {

	/**
	 * Filled by Module_beforeRun; read by genOutPrototype and handed to DSSS, so it must be set
	 * before genOutPrototype runs.
	 */
	int[] GoldCodes;
	/**
	 * Lowest FFT bin kept in the correlation. It is set in genOutPrototype and stays 0 until then.
	 */
	int lowBound ;
	
	final int GraphPanes = 4;
	final int AudioSampleRate = 48000;
	final int ProcessingBufferSize = 8192;
	
	double[][] outDataI = null;
	double[][] outDataQ = null;
	double[][] TimeData = null;	
    
	private DSSS mDSSS = null;
	private RealDoubleFFT RealFFT;	    
	
	double[] mXYZ = null;
	
	private double minSNR;
	private static final String TAG = DSP.class.getSimpleName();

	// Declaration of native methods
	public native void LTriangleJni(double[] rP, double[] x_out, double[] x_t);	

	static { System.loadLibrary("LTriangle"); }

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 모든 관련 모델들을 초기화 한다.
	// Use this function to initialize all related modules
	public void Module_Initialize() {
        System.out.println( "Module_Initialize");
        
		TimeData    = new double[1500][GraphPanes];
		mXYZ        = new double[4];
		mDSSS       = new DSSS();
        mDSSS.ModemDSSS();
        
        RealFFT = new RealDoubleFFT(ProcessingBufferSize);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Audio Recording을 시작하기 위해, Module이 설정되어야 할 설정값들
	// Configure the value to prepare Audio Recording.
	public void Module_beforeRun()  {
        System.out.println( "Module_beforeRun");
        
        GoldCodes =new int [GraphPanes];
    	// Codes 4, 6, 8 and 10, one per pane.
    	for(int k = 0; k< GraphPanes; k ++)  GoldCodes[k] = 4+2*k;
        
        genOutPrototype();  
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Raw Data를 받아 계산을 진행 (Return the SNR Value)
	// 연산 처리를 하고, 좌표를 outXYZ에 할당한다.
	// Process audio data and export to the parameter outXYZ.	
	public int Module_Run(short[] InAudio,
    	                   int[] outXYZ)
    {		
        //Normalization of data		
		// Input time domain data.
				
		double[] InData = new double[ProcessingBufferSize];
	    // Dividing by 32767 scales 16-bit PCM to about [-1, 1]. Input longer than 8192 samples
	    // overflows InData. Shorter input leaves the tail zero.
	    for(int i = 0; i< InAudio.length;i ++) InData[i] = InAudio[i] / 32767.0;

	    // Input frequency domain data
	    RealFFT.ft(InData);
	        
	    double[] temp1       = new double[ProcessingBufferSize];
	    double[] temp2       = new double[ProcessingBufferSize];
    	
    	double[][]  XCOut   = new double[ProcessingBufferSize][GraphPanes];
    	double[][]  XCOUT   = new double[1500][GraphPanes];
    	
    	double[]    Src     = new double[ProcessingBufferSize];					

        //Generate GraphPanesX I and Q components of the cross-correlation
        for(int indexCode = 0; indexCode < GraphPanes; indexCode ++){
            //Perform cross-correlation in the frequency domain and convert to the time domain after obtaining the I component of the locally generated golden code signal
        	for(int i = 0; i < ProcessingBufferSize ;i ++) Src[i] = outDataI[i][indexCode]; 

        	// Relies on outDataI, outDataQ and lowBound, so Module_beforeRun must have run before
        	// Module_Run.
        	gccOnRFFT(Src, InData, temp1, ProcessingBufferSize, lowBound);
        	RealFFT.bt(temp1);
            //Perform cross-correlation in the frequency domain and convert to the time domain after obtaining the Q component of the locally generated golden code signal
        	for(int i = 0; i < ProcessingBufferSize ;i ++) Src[i] = outDataQ[i][indexCode];
        	
        	gccOnRFFT(Src, InData, temp2, ProcessingBufferSize, lowBound);
        	RealFFT.bt(temp2);
            //Obtain the magnitude of cross-correlation from I and Q            	
            for(int i = 0; i <ProcessingBufferSize;i ++)  XCOut[i][indexCode] = Math.sqrt(temp1[i]*temp1[i]+temp2[i]*temp2[i]);
        }
        
        //Calculate the SNR and peak position of the magnitude of cross-correlation
        int[] LocMax    = new int[GraphPanes];
        double[] SNRs   = new double[GraphPanes];
        
        // LocMax receives the chosen peak index per code, and SNRs receives peak power over mean
        // power.
        findMax(XCOut, LocMax, SNRs, ProcessingBufferSize, GraphPanes);

        //Shift graphs so that the largest peak is positioned at x = 256
        shiftMax0To256(XCOut, XCOUT, LocMax);


        //Copy the shifted data for display and track the minimum SNR
        minSNR = 1000;  
        for(int i = 0; i< GraphPanes;i++)
        {
            for(int j = 0; j < TimeData.length;j ++) TimeData[j][i] = XCOUT[j][i];
            minSNR = Math.min(minSNR, SNRs[i]);
        }
        
        String PRtmp;
        PRtmp = "PR(";

        // Samples minus 59 are converted with integer math at 345000/48000 per sample. For
        // example, LocMax 107 gives 48*345000/48000 = 345.
        PRtmp += (String.format("%d", (LocMax[0]-59)* 345000 /AudioSampleRate));
        for( int i = 1; i < GraphPanes; i ++ ) PRtmp += (", " + String.format("%d", (LocMax[i]-59)* 345000 /AudioSampleRate));
        PRtmp += ") SNR(";

        PRtmp += String.format("%d", (int)SNRs[0]);
        for( int i = 1; i < GraphPanes; i ++ ) PRtmp += (", " + String.format("%d", (int)SNRs[i]));
        PRtmp += ")";
        
        String strLocalMax;
        strLocalMax  = "P0="+ String.format("%d", LocMax[0]);
        strLocalMax += ", P1="+ String.format("%d", LocMax[1]);
        strLocalMax += ", P2="+ String.format("%d", LocMax[2]);
        strLocalMax += ", P3="+ String.format("%d", LocMax[3]);
        
        double[] rP = new double[GraphPanes];
        for( int i = 0; i< GraphPanes; i ++) {
        	// Delay in samples times 345 over the 48000 Hz rate. For example, 480 samples gives
        	// 3.45.
        	rP[i] = ((double)LocMax[i]) * 345 / AudioSampleRate;        	
        }
        
        double[] x_out = new double[3];
        double[] x_t = new double[1];
    	LTriangleJni(rP, x_out, x_t);
    	
    	outXYZ[0] = (int) (x_out[0]*100);
        outXYZ[1] = (int) (x_out[1]*100);
        // Z is reported as 267 minus the solved height in hundredths, so the height is measured
        // down from 267.
        outXYZ[2] = (int) ( 267 - (x_out[2]*100) );
        
        String XYZ;
        XYZ  = "X: "+ String.format("%d", (int)(x_out[0]*100));
        XYZ += "cm  Y: " + String.format("%d", (int)(x_out[1]*100));
        XYZ += "cm  Z: " + String.format("%d", (int) (267-(x_out[2]*100)));
        XYZ += "cm";
        XYZ += " SNR: " + String.format("%d", (int)minSNR);
        Log.e(TAG, XYZ);
        // Returns the weakest of the four SNRs, so one poor code lowers the whole result.
        return (int)minSNR;
    }
		
    	
	private void genOutPrototype()
    {
		double Fc           = 17999;      // Carrier frequency
        int Order           = 10;             // The order of Preferred Pair Golden Codes. This value is 10 for 1023 maximum length Golden Codes
        // 48000*1023/8192, about 5994.1, is used as the half-band width around the carrier.
        double Fn           = AudioSampleRate * (Math.pow(2, Order)-1) / ProcessingBufferSize;
        // 6000/1024, about 5.86.
        double Fs           = 6000.0/1024;    //System symbol rate.
        
    	mDSSS.setCarrierFrequency(Fc);
        mDSSS.setOderGoldCode(Order);
        mDSSS.setSymbolRate(Fs);
        mDSSS.setSampleRate(AudioSampleRate);            //Sampling rate. Set the sampling rate equal to the one set in the Audio Track.
        mDSSS.setGoldCodes(GoldCodes);
                
        //Generate the I and Q reference signals for each gold code
        outDataI = new double[ProcessingBufferSize][GraphPanes];
        outDataQ = new double[ProcessingBufferSize][GraphPanes];
        mDSSS.nextOutBuffer(outDataI, outDataQ, ProcessingBufferSize, GraphPanes);

        //Calculate and apply an approximate range for frequency axis
        double lowerF = Fc - Fn ;
        // Clamped so a low carrier cannot give a negative bin.
        if(lowerF < 0)  lowerF = 0;

        //Set the lowest frequency bin of the processing range. Make sure to properly set according to the sampling rate and FFT size.
        lowBound            = (int)(lowerF/AudioSampleRate*ProcessingBufferSize)+1;

		double[] outDataFFTI;
		double[] outDataFFTQ;
		
        outDataFFTI = new double[ProcessingBufferSize];
    	outDataFFTQ = new double[ProcessingBufferSize];
                
        //Transform each reference signal and zero the bins below lowBound
        for(int i=0;i<GraphPanes;i++)
        {
            for(int j = 0; j < ProcessingBufferSize ;j ++) { 
            	outDataFFTI[j] = outDataI[j][i];
                outDataFFTQ[j] = outDataQ[j][i];
            }
             
            RealFFT.ft(outDataFFTI);
            RealFFT.ft(outDataFFTQ);
            
            // RealDoubleFFT output holds DC at entry 0 and bin k at 2k-1 (real) and 2k (imaginary),
            // so the bins below lowBound take the first 2*lowBound-1 entries.
            for(int j = 0; j< lowBound*2-1; j++) { 
            	outDataI[j][i] = 0;
            	outDataQ[j][i] = 0;
            }
            
            for(int j = lowBound*2-1; j< ProcessingBufferSize; j++) {             	 
            	outDataI[j][i] = outDataFFTI[j];
            	outDataQ[j][i] = outDataFFTQ[j];
            }
        }
    }
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//Take the FFT-domain series of x, y and return the cross-correlation of xy
	private void gccOnRFFT(double[] arrayX, double[] arrayY, double[] arrayXY, int length, int indexF)
	{
	    // Entry 0 is the DC term and entry length-1 is the Nyquist term. Both are dropped, as is
	    // every pair below indexF.
	    arrayXY[0]=0;
	    arrayXY[length-1]=0;
	    for(int k=1;k<indexF;k++)
	    {
		    arrayXY[2*k-1]=0;
		    arrayXY[2*k]=0;
	    }
        	
	    for(int k=indexF;k<length/2;k++)
	    {
	        // Pair k sits at 2k-1 (real) and 2k (imaginary). These two lines form X times the
	        // conjugate of Y, which is the cross-spectrum.
	        arrayXY[2 * k - 1] = ( arrayX[2*k-1]*arrayY[2*k-1] + arrayX[2*k]*arrayY[2*k] );
	        arrayXY[2 * k  ]   = ( arrayX[2*k-1]*arrayY[2*k] -  arrayX[2*k] *arrayY[2*k-1] );

	        //Normalization and incorporating window size
            arrayXY[2*k-1] /= ( 0.1 * ( length - indexF ));
            arrayXY[2*k]   /= ( 0.1 * ( length - indexF ));
	    }
	}
	
	
	
	/**
	 * For each channel, picks a correlation peak and reports SNR = peak² * RangeT / Σx², the peak
	 * power over the mean power.
	 */
	private void findMax(double[][] Data, int[] LocationsMax, double[] SNR, int RangeT, int RangeCh)
    {
        int i,j,k;
        double E;					// Signal power
        double dValueMax=0;			// Maximum data value
        int iLocMax = 0;

        double dValueMax1;		// Largest value found before the main peak
        int iLocMax1;

        // Get Max
        for(i=0;i<RangeCh;i++)
        {
            E = 0;
            dValueMax = 0;
            iLocMax = 0;

            for(j=0;j<RangeT;j++)
            {
                E = E + Data[j][i] * Data[j][i];        // Calculate the sum of squares of the data points within RangeT
                if(dValueMax < Data[j][i])
                {
                    iLocMax = j;
                    dValueMax = Data[j][i];
                }
            }

            //Look for an earlier peak at least half as high as the maximum and prefer it
            dValueMax1 = 0;
            iLocMax1 = 0;
            // Searches only up to 18 samples before the main peak. When the peak index is 18 or
            // less, nothing is searched and the main peak is kept.
            for(k=0;k<iLocMax-18; k++)
            {
                if(dValueMax1 < Data[k][i])
                {
                    iLocMax1 = k;
                    dValueMax1 = Data[k][i];
                }
            }
            LocationsMax[i] = iLocMax;
            // An earlier peak above half the maximum wins, so the first arrival is taken over a
            // stronger later path.
            if(dValueMax1*2>dValueMax)
            {
                LocationsMax[i] = iLocMax1;
                dValueMax = dValueMax1;
            }
            // An all-zero channel gives E = 0 and a NaN SNR.
            SNR[i] = dValueMax *dValueMax  *RangeT/E;
        }
    }
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
    //Shift graphs so that the maximum peak of the first channel is at position 256 of the 1500-sample window
	///////////////////////////////////////////////////////////////////////////////////////////////
    private void shiftMax0To256(double[][] dataIn, double[][] dataOut, int[] LocationsMax)
    {
        int i,j;
        int LenData = dataIn.length;
        int MaxPos = 256;
        int showWindow = 1500;
        
        int tmpStartPos;

        for(i=0;i<1;i++)
        {
        	int pos = LocationsMax[i];
        	
            // For a peak near the start, the window wraps. With pos 100, out[0..155] comes from
            // in[8036..8191] and out[156..] from in[0..1343], so in[100] lands at out[256].
            if(pos < MaxPos)
            {
            	pos = MaxPos - pos;		// Samples taken from the end of the input
            	tmpStartPos = LenData - pos;
                for(j=0;j<pos;j++)
                {
                    dataOut[j][0] = dataIn[tmpStartPos+j][0];
                    dataOut[j][1] = dataIn[tmpStartPos+j][1];
                    dataOut[j][2] = dataIn[tmpStartPos+j][2];
                    dataOut[j][3] = dataIn[tmpStartPos+j][3];
                }

                for(j=pos;j<showWindow;j++)
                {
                    dataOut[j][0] = dataIn[j-pos][0]; 
                    dataOut[j][1] = dataIn[j-pos][1]; 
                    dataOut[j][2] = dataIn[j-pos][2]; 
                    dataOut[j][3] = dataIn[j-pos][3]; 
                }
            } else if (pos < LenData - showWindow + MaxPos) {
                tmpStartPos = pos - MaxPos;
                for(j=0;j<showWindow;j++)
                {
                    dataOut[j][0] = dataIn[tmpStartPos+j][0]; 
                    dataOut[j][1] = dataIn[tmpStartPos+j][1]; 
                    dataOut[j][2] = dataIn[tmpStartPos+j][2]; 
                    dataOut[j][3] = dataIn[tmpStartPos+j][3]; 
                }
            } else {
            	// Here the slice runs past the end and the remainder wraps to the start of the
            	// input.
            	tmpStartPos = LenData - (pos - MaxPos);
                for(j=0;j<tmpStartPos;j++)
                {
                    dataOut[j][0] = dataIn[pos-MaxPos+j][0]; 
                    dataOut[j][1] = dataIn[pos-MaxPos+j][1]; 
                    dataOut[j][2] = dataIn[pos-MaxPos+j][2]; 
                    dataOut[j][3] = dataIn[pos-MaxPos+j][3]; 
                }

                for(j=tmpStartPos;j<showWindow;j++)
                {
                    dataOut[j][0] = dataIn[j-tmpStartPos][0]; 
                    dataOut[j][1] = dataIn[j-tmpStartPos][1]; 
                    dataOut[j][2] = dataIn[j-tmpStartPos][2]; 
                    dataOut[j][3] = dataIn[j-tmpStartPos][3]; 
                }
            }
        }
    }

    private int circleIndex(int i0) {
        int i1 = 0;
        if (i0 < 512) {
            i1 = 0;
        }
        else if (i0 >= 512 && i0 < 7204) {
            i1 = i0 - 512;
        }
        else if (i0 >= 6692)
        {
            i1 = i0 - 4095 - 512;
        }
        return i1;
    }
}
