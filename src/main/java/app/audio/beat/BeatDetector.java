package app.audio.beat;

final class BeatDetector {
	
	// scale a value and clamp the result to the range 5000..20000
	private static int peakThreshold(int value, double factor) {
		int scaled = (int)(value * factor);
		if (scaled >= 20000)
			scaled = 20000;
		else if (scaled < 5000)
			scaled = 5000;
		return scaled;
	}
	
	// used to flatten clipped audio
	private static void clipFlat(short[] arr, int k, int t) {
		if (t < 3) 
			return;
		
		if (t == 3) {
			if (arr[k - 1] <= -32768 && arr[k] >= 32767 && 
					arr[k + 1] <= -32768)
				arr[k] = -32768;
			
			else if (arr[k - 1] >= 32767 && arr[k] <= -32768 && 
					arr[k + 1] >= 32767)
				arr[k] = 32767;
		}
		else if (t == 4) {
			if (arr[k - 1] <= -32768 && arr[k] >= 32767 && 
					arr[k + 1] >= 32767 && arr[k + 2] <= -32768) {
				arr[k] = -32768;
				arr[k + 1] = -32768;
			}
			else if (arr[k - 1] >= 32767 && arr[k] <= -32768 && 
					arr[k + 1] <= -32768 && arr[k + 2] >= 32767) {
				arr[k] = 32767;
				arr[k + 1] = 32767;
			}
		}
	}
		
	// Generate a blueprint of beats by analysing audio data
	private static int bLim = 193, outL = 200;
	
	static char[] extractBits(short[] conData, int dataLen, int strat, int outLen) {
		// bLim caps how many characters are decoded, while out and bits stay sized by outL; an
		// outLen above outL (200) can never be reached because TotalBits is also capped at outL*8.
		bLim = outLen;
		char[] out = new char[outL];
		
		int extralen = 0;
		short[] In;
		
		// only the last 70559 samples of the audio are analysed
		if (dataLen > 70559) {
			// Example: 100000 input samples give extralen 29441, so In holds conData[29441..99999]
			// and the sample indices below refer to that window.
			extralen = dataLen - 70559;
			In = new short[70559];
			for (int k = 0; k < 70559; k++)
				In[k] = conData[k + extralen];
			dataLen = 70559;
		}
		else {
			In = new short[dataLen];
			for (int k = 0; k < dataLen; k++)
				In[k] = conData[k];
		}
		
		byte[] decData = new byte[dataLen];
		byte[] Marked = new byte[dataLen];
		int w = 0;
		byte[] bits = new byte[outL << 3];
		
		for (int k = 0; k < outL; k++)
			out[k] = 0;
		
		// Perform simple band-pass filtering
		double EnergyAvg = 0, CurrentE = 0, energy = 0;
		double A[] = new double[dataLen];
		double B[] = new double[dataLen];
		double BackFilt[] = new double[dataLen], FwdFilt[] = new double[dataLen];
		int StartingPoint = 0, FilterOn = 0;
		
		double A21 = -3.81946184925032, A22 = 5.62701536633424, 
				A23 = -3.7811746503032, A24 = 0.980052508206337, 
				a20 = 5.02414229943037e-05, a21 = -0.000100482845988607, 
				a22 = 5.02414229943037e-05;
		
		// Getting the energy average along with the starting point
		// of the beep... I.e. The first sound that can be considered loud enough
		// to be the required beep signals.
		// Scanning backwards, a long loud stretch followed by a long quiet
		// stretch has to be found; the end of the quiet stretch is the starting point
		for (int k = dataLen - 1 - 4; k >= 0; k--) {
			// The backward pass runs the filter in reverse time, reading In[k+2] and In[k+4]; it
			// starts at dataLen-5 so k+4 stays in range.
			BackFilt[k] = a20 * In[k]  + a21 * In[k + 2] + 
					a22 * In[k + 4] - (A21 * BackFilt[k + 1] + A22 * BackFilt[k + 2] + 
					A23 * BackFilt[k + 3] + A24 * BackFilt[k + 4]);
			A[k] = BackFilt[k] * BackFilt[k];
			
			CurrentE += A[k];
			// CurrentE is a sliding sum of the last 80 squared outputs, so energy is their mean;
			// before 80 samples it is the sum divided by 80.
			if (k + 80 < dataLen)
				CurrentE -= A[k + 80];
			
			energy = CurrentE / 80.0;
			
			if (FilterOn == 0) {
				if (energy >= 1000000) {
					w++;
					// 1000 consecutive loud samples switch to the quiet search; one quiet sample
					// resets the count.
					if (w >= 1000) {
						FilterOn = 1;
						w = 0;
					}
				}
				else w = 0;
			}
			else if (FilterOn == 1) {
				if (energy <= 90000) {
					w++;
					// 1200 consecutive quiet samples after the loud stretch fix the start; if
					// never found StartingPoint stays 0 and the clamp below takes over.
					if (w >= 1200) {
						StartingPoint = k;
						break;
					}
				}
				else 
					w = 0;
			}
		}
		
		// the starting point is never before sample 100 nor more than
		// 61740 samples before the end
		int dropStart = 100;
		// Example: dataLen 70559 gives dropStart 8819, so at most the last 61740 samples are
		// searched for the beep.
		if (dataLen > 61840) 
			dropStart = dataLen - 61740;
		if (dropStart >= StartingPoint) 
			StartingPoint = dropStart;
		
		int LimitAvg = StartingPoint + 700 + 440;
		
		for (int k = StartingPoint + 4; k < dataLen; k++) {
			FwdFilt[k] = a20 * In[k]  + a21 * In[k - 2] + 
					a22 * In[k - 4] - (A21 * FwdFilt[k - 1] + A22 * FwdFilt[k - 2] + 
					A23 * FwdFilt[k - 3] + A24 * FwdFilt[k - 4]);
			B[k] = FwdFilt[k] * FwdFilt[k];
			// The average is taken once, over the 440 squared samples from StartingPoint+700 up to
			// LimitAvg, so detection only starts after it.
			if (k == LimitAvg) {
				for (int i = StartingPoint + 700; i < k; i++)
					EnergyAvg += B[i];
				EnergyAvg = EnergyAvg / 440.0;
			}
			// the beep is where the sound energy exceeds 40 times the average
			if (k > LimitAvg && B[k] > 40.0 * EnergyAvg) 
				// The condition below requires the energy value of 
				// filtered audio to be above 3000000
				if (B[k] > 3000000) {
					// Analysis resumes 704 samples past the detected beep; the five samples just
					// before that point, those within the audio, are zeroed so the beep tail cannot
					// produce a mark.
					StartingPoint = k + 704;
					for (int i = StartingPoint - 5; i < StartingPoint && i < dataLen; i++) 
						In[i] = 0;
					
					break;
				}
		}
		
		// mark a peak as changing polarity
		if (strat == 1) {
			// Samples are squared to full scale by sign, so only polarity changes remain as edges.
			for (int k = StartingPoint; k < In.length; k++) 
				if (In[k] >= 0) In[k] = 32767;
				else In[k] = -32768;
			
			// Single-sample spikes are flattened first, then two-sample spikes, so the later pass
			// sees the first pass's result.
			for (int k = StartingPoint + 1; k < In.length - 1; k++) 
				clipFlat(In, k, 3);
			
			for (int k = StartingPoint + 1; k < In.length - 2; k++) 
				clipFlat(In, k, 4);
			
			// Marks are 1 for a rising edge and 2 for a falling one; after a mark the next 4
			// samples are skipped so one edge yields one mark. This reads In[k-1], so
			// StartingPoint must be at least 1, which the clamp to 100 ensures.
			for (int k = StartingPoint; k < In.length; k++) {
				if (In[k] > In[k - 1]) {
					Marked[k] = 1;
					k += 4;
				}
				else if (In[k - 1] > In[k]) {
					Marked[k] = 2;
					k += 4;
				}
			}
		}
		else if (strat == 2) {
				// PeakFinder takes three arguments: data to be analysed, 
				// starting point and number of data points to check for peak
			
				PeakFinder peakfinder = new PeakFinder();
				PeakFinder peakfinder1 = new PeakFinder();
				
				int peak1 = 0, peak2 = 0, peak1val = 0, peak2val = 0, PP = 0;
				
				for (int k = StartingPoint; k < In.length - 110; k++) {
					peakfinder.findPeak(In, k, 16);
					peakfinder1.findPeak(In, k, 27);
					peak1 = peakfinder.peakIndex;
					peak2 = peakfinder1.peakIndex;
					peak1val = peakfinder.peakValue;
					peak2val = peakfinder1.peakValue;
					
					// A zero index from the wider search ends the scan.
					if (peak2 == 0) break;
					
					// When both windows agree the peak is taken directly; marks alternate 1, 2, 1,
					// ... regardless of the signal's direction.
					if (peak1 == peak2) {
						k += peak1;
						if (PP == 1) { 
							PP = 2;
							Marked[k] = 2;
						}
						else { 
							PP = 1; 
							Marked[k] = 1;
						}
					}
					else {
						if (peak1 > 0) {
							// decide here which of the peaks is more correct
							
							if (peak1val < 20000 && (peak1val < peakThreshold(peak2val, .2) || 
									peak1val < peakThreshold(In[k - 1], .2))) {
								k += peak2;
								if (PP == 1) {
									PP = 2;
									Marked[k] = 2;
								}
								else {
									PP = 1;
									Marked[k] = 1;
								}
							}
							else {
								k += peak1;
								if (PP == 1) {
									PP = 2;
									Marked[k] = 2;
								}
								else {
									PP = 1;
									Marked[k] = 1;
								}
							}
						}
						// choose the one worth choosing
						else if (peak2 > 0) {
							k += peak2;
							if (PP == 1) {
								PP = 2;
								Marked[k] = 2;
							}
							else {
								PP = 1;
								Marked[k] = 1;
							}
						}
					}
				}
			}		
			else if (strat == 3) {
				// The first derivative of the signal is 
				// extracted using the relation 
				// dx/dt = [absolute(x[n] - x[n-1])]
				int[] Deriv = new int[dataLen];
				// Deriv[0] stays 0; values fit in int since the difference of two shorts is at
				// most 65535.
				for (int k = 1; k < In.length; k++) 
					Deriv[k] = Math.abs(In[k] - In[k - 1]);
				
				// Get the peaks of the first derivative
				PeakFinder peakfinder = new PeakFinder();
				PeakFinder peakfinder1 = new PeakFinder();
				
				int peak1 = 0, peak2 = 0, peak1val = 0, peak2val = 0, PP = 0;
				
				for (int k = StartingPoint; k < In.length - 110; k++) {
					peakfinder.findPeak(Deriv, k, 16);
					peakfinder1.findPeak(Deriv, k, 27);
					peak1 = peakfinder.peakIndex;
					peak2 = peakfinder1.peakIndex;
					peak1val = peakfinder.peakValue;
					peak2val = peakfinder1.peakValue;
					
					if (peak2 == 0) break;
					
					if (peak1 == peak2) {
						k += peak1;
						if (PP == 1) { 
							PP = 2;
							Marked[k] = 2;
						}
						else {
							PP = 1; 
							Marked[k] = 1;
						}
					}
					else {
						if (peak1 > 0) {
							// decide here which of the peaks is more correct
							
							if (peak1val < 20000 && (peak1val < peakThreshold(peak2val, .3) || 
									peak1val < peakThreshold(Deriv[k - 1], .5))) {
								k += peak2;
								if (PP == 1) {
									PP = 2;
									Marked[k] = 2;
								}
								else {
									PP = 1;
									Marked[k] = 1;
								}
							}
							else {
								k += peak1;
								if (PP == 1) {
									PP = 2;
									Marked[k] = 2;
								}
								else {
									PP = 1;
									Marked[k] = 1;
								}
							}
						}
						// choose the one worth choosing
						else if (peak2 > 0) {
							k += peak2;
							if (PP == 1) {
								PP = 2;
								Marked[k] = 2;
							}
							else {
								PP = 1;
								Marked[k] = 1;
							}
						}
					}
				}
			}
			else if (strat == 4) {
				// second derivative peak peak detection
				final double a40 = 5.6153572214e-05, a41 = 0.00044922857771, 
						a42 = 0.001572300021984, a43 = 0.003144600043967, 
						a44 = 0.003930750054959, a45 = 0.003144600043967, 
						a46 = 0.001572300021984, a47 = 0.00044922857771, 
						a48 = 5.6153572214e-05, A41 = -4.355808286466951, 
						A42 = 8.818291617321238, A43 = -10.652441899879769, 
						A44 = 8.326165573036315, A45 = -4.286901445233071, 
						A46 = 1.414001912920507, A47 = -0.272318832763285, 
						A48 = 0.023386675551722;
				
				double C[] = new double[dataLen], D[] = new double[dataLen];
				double F[] = new double[dataLen], filt[] = new double[dataLen];
				double Alt[] = new double[dataLen];
				
				int PeakFlag = 8;
				
				// Everything before the start is silenced so the filter does not respond to the
				// beep or earlier audio.
				for (int k = 0; k < StartingPoint && k < dataLen; k++) {
					In[k] = 0;
				}
				
				for (int k = 8; k < dataLen; k++) {
					// low-pass filter the signal with an
					// 8th order pole-zero difference equation
					C[k] = a40 * In[k] + a41 * In[k - 1] + a42 * In[k - 2] + 
							a43 * In[k - 3] + a44 * In[k - 4] + a45 * In[k - 5] + 
							a46 * In[k - 6] + a47 * In[k - 7] + a48 * In[k - 8] - 
							(A41 * C[k - 1] + A42 * C[k - 2] + A43 * C[k - 3] + 
							A44 * C[k - 4] + A45 * C[k - 5] + A46 * C[k - 6] + 
							A47 * C[k - 7] + A48 * C[k - 8]);
				}
				
				for (int k = 0; k < dataLen - 2; k++) 
					// first derivative extraction
					F[k] = C[k + 2] - C[k];
				
				// get absolute of the derivative
				for (int k = 0; k < dataLen; k++) 
					filt[k] = Math.abs(F[k]);
				
				// x[n] - x[n+3] >= 0 && x[n] - x[n-3] >= 0
				
				for (int k = 9; k < filt.length - 8 - 1; k++) {
					// After a peak, PeakFlag blocks detection for the next 8 samples; it starts at
					// 8 so the first 8 positions are skipped too.
					if (PeakFlag == 0) {
						if (filt[k] - filt[k - 3] >= 0 && filt[k] - filt[k - 4] >= 0 &&
								filt[k] - filt[k - 5] >= 0 && filt[k] - filt[k + 3] >= 0 &&
								filt[k] - filt[k + 4] >= 0 && filt[k] - filt[k + 5] >= 0 ) {
							D[k] = 1;
							PeakFlag = 8;
						}											
					}
					if (PeakFlag > 0) PeakFlag--;
				}
				
				// D now holds the signed derivative at each peak and 0 elsewhere.
				for (int k = 0; k < dataLen; k++) 
					D[k] *= F[k];
				
				PeakFlag = 0;
				double LastVal = 0, LastHorizon = 0;
				
				// of consecutive peaks with the same sign only the last one is kept
				for (int k = 0; k < dataLen; k++) {
					if (D[k] > 0) {
						Alt[k] = D[k];
						if (PeakFlag > 0) 
							Alt[(int)LastHorizon] = 0;
						
						// Only the sign of PeakFlag is used afterwards; the cast truncates, so a
						// positive value below 1 becomes 0 and does not cancel the next peak.
						PeakFlag = (int)Alt[k];
						LastHorizon = k;
					}
					else if (D[k] < 0) {
						Alt[k] = D[k];
						if (PeakFlag < 0) Alt[(int)LastHorizon] = 0;
						PeakFlag = (int)Alt[k];
						LastHorizon = k;
					}
				}
				
				LastVal = 0;
				// Alt becomes a square wave at plus or minus 32700, holding the last peak's sign,
				// so the edge marking below sees one step per alternating peak.
				for (int k = 0; k < dataLen; k++) {
					if (Alt[k] > 0) {
						LastVal = 32700;
						Alt[k] = LastVal;
					}
					else if (Alt[k] < 0) {
						LastVal = -32700;
						Alt[k] = LastVal;
					}
					else Alt[k] = LastVal;
				}
				
				for (int k = 0; k < dataLen; k++)
					In[k] = (short)Alt[k];
				
				for (int k = StartingPoint; k < In.length; k++) {
					if (In[k] > In[k - 1]) {
						Marked[k] = 1;
						k += 4;
					}
					else if (In[k - 1] > In[k]) {
						Marked[k] = 2;
						k += 4;
					}
				}
			}
			
			int risingMarks = 0, refMark = 0, min = 0, first = 0, Last = 0, StartHere = 0;
			
			// start at the 11th rising mark, or at the first one if there are fewer
			for (int k = StartingPoint; k < In.length; k++) {
				if (Marked[k] == 1) risingMarks++;
				if (risingMarks == 1 && StartHere == 0) StartHere = k;
				else if (risingMarks == 11) {
					StartHere = k;
					break;
				}
			}
				
				decData[StartHere] = 1;
				
				w = 1;
				Last = StartHere;
				// Spacing rules: gaps under 16.5 count as short, 27.5 as one symbol and 55 as the
				// end; the loop stops 88 samples before the end so the look-ahead stays in range.
				for (int k = StartHere + 1; k < In.length - 88; k++) {
					if (Marked[k] != 0) {
						first = k - Last;
						
						min = k + 5;
						// min is the next mark at least 5 samples after k, or k+88 if none.
						while (min < k + 88) {
							if (Marked[min] != 0) break;
							min++;
						}
						
						int second = min - k;
						
						if (second >= 27.5) {
							if (first < 16.5) {
								if (w == 1) {
									decData[k] = 2;
									decData[k + first] = 1;
									break;
								}
								else if (w == 2) {
									decData[k] = 1;
									decData[k + first] = 2;
									break;
								}
							}
							else {
								if (w == 1) {
									decData[Last + first / 2] = 2;
									decData[k] = 1;
									break;
								}
								else if (w == 2) {
									decData[Last + first / 2] = 1;
									decData[k] = 2;
									break;
								}
							}
						}
						else if (first + second < 27.5) {
							if (w == 1) {
								decData[k] = 2;
								decData[min] = 1;
							}
							else if (w == 2) {
								decData[k] = 1;
								decData[min] = 2;
							}
							Last = min;
							k = min;
						}
						else if (first + second >= 27.5 && first + second < 38.5) {
							// With a mid-length pair, the longer gap decides whether a half-symbol
							// mark is inserted at Last + first/2 or the expected polarity flips.
							if (first >= second) {
								if (w == 1) {
									decData[Last + first / 2] = 2;
									decData[k] = 1;
								}
								else if (w == 2) {
									decData[Last + first / 2] = 1;
									decData[k] = 2;
								}
								Last = k;
							}
							else {
								if (w == 1) {
									decData[k] = 2;
									w = 2;
								}
								else if (w == 2) {
									decData[k] = 1;
									w = 1;
								}
								Last = k;
							}
							k = min - 1;
						}
						else if (first + second >= 38.5 && first + second < 55.0) {
							if (w == 1) {
								decData[Last + first / 2] = 2;
								decData[k] = 1;
							}
							else if (w == 2) {
								decData[Last + first / 2] = 1;
								decData[k] = 2;
							}
							Last = k;
							k = min - 1;
						}
						else if (first + second >= 55.0) {
							if (first < 16.5) {
								if (w == 1) {
									decData[k] = 2;
									decData[k + first] = 1;
									break;
								}
								else if (w == 2) {
									decData[k] = 1;
									decData[k + first] = 2;
									break;
								}
							}
							else if (first < 27.5) {
								if (w == 1) {
									decData[Last + first / 2] = 2;
									decData[k] = 1;
									break;
								}
								else if (w == 2) {
									decData[Last + first / 2] = 1;
									decData[k] = 2;
									break;
								}
							}
							else 
								break;
						}
					}
				}
				
				
				w = 2;
				
				Last = StartHere;
				byte dataLabel = 0;
				
				// find the first long gap between marks; the mark there decides
				// which positions carry data and which polarity reads as 0
				for (int k = StartHere + 1; k < In.length - 88; k++) {
					if (Marked[k] != 0) {
						first = k - Last;
						
						min = k + 5;
						while (min < k + 88) {
							if (Marked[min] != 0) break;
							min++;
						}
						
						int second = min - k;
						// The first gap pair of at least 27.5 samples fixes the reference: dataLabel is
						// the label at that mark and w the polarity that reads as 0.
						if (first + second >= 27.5) {
							dataLabel = decData[min];
							if (Marked[min] == 2) w = 1;
							else w = 2;
							
							refMark = min;
							break;
						}
						else {
							Last = k;
							k = min - 1;
						}
					}
				}
				
				int TotalBits = 0;
				
				for (int k = refMark + 1; k < In.length; k++) {
					// Only positions labelled dataLabel carry bits; a mark equal to w gives 0, anything
					// else gives 1. Skipping 4 matches the spacing used when marking.
					if (decData[k] == dataLabel) {
						if (Marked[k] == w) {
							if (TotalBits < outL << 3) {
								bits[TotalBits] = 0;
								TotalBits++;
								if (TotalBits == bLim << 3) 
									break;
							}
						}
						else if (TotalBits < outL << 3) {
							bits[TotalBits] = 1;
							TotalBits++;
							if (TotalBits == bLim << 3) 
								break;
						}
						k += 4;
					}
				}
				
				// pack the bits into characters, most significant bit first
				int outCount = 0;
				int step = 128;
				int outIndex = 0;
				
				// Example: bits 1,0,1,0,0,0,0,1 set out[0] to 161; outCount counts started
				// characters, so a trailing partial byte is kept, padded with zeros.
				for (int k = 0; k < TotalBits; k++) {
					if (step == 128) 
						outCount++;
					if (bits[k] > 0) {
						out[outIndex] |= step;
					}
					step = step >> 1;
					if (step == 0) {
						step = 128;
						outIndex++;
					}
				}
				
				char[] callOut = new char[outCount];
				
				System.arraycopy(out, 0, callOut, 0, outCount);
				
				return callOut;
	}
}
