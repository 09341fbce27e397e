/*
 * Encodes one 160-sample PCM frame into a 33-byte packet. The samples are conditioned, then
 * analysed for eight short-term coefficients, which are quantized and packed first. The frame is
 * then filtered in four segments with coefficient sets that blend the previous frame's set with
 * the current one. Each of four 40-sample subframes gets a lag and gain from the excitation
 * history and a coded residual, and these are packed after the coefficients. The high-pass,
 * pre-emphasis, filter memory, excitation history and previous coefficients all carry over between
 * calls, so one instance must be fed its frames in stream order.
 */
package com.quatavex.android.codec.speech;

import com.quatavex.android.codec.Encoder;

public class SpeechEncoder extends EncoderBase implements Encoder
{
    /**
     * Last input sample of the high-pass stage, kept across frames so each frame's first
     * difference uses the previous frame's final sample.
     */
    private short prevSample;
    /**
     * 32-bit recursive state of the high-pass stage, carried across frames.
     */
    private int filterState;
    /**
     * Last high-passed sample, used by pre-emphasis as the previous input for the next frame's
     * first sample.
     */
    private short prevInput;
    /**
     * Eight delay values, one per filter stage in applyFilter, shared by all four filter segments
     * and carried into the next frame.
     */
    private short[] synthMemory;
    /**
     * Excitation history of 120 samples (three subframes), oldest first. Its size matches the
     * largest searched lag, 120.
     */
    private short[] excitationHistory;
    public final int subframeLength = 40 * 3;

    public SpeechEncoder()
    {
        this.prevLpc = new short[9];
        this.prevSample = 0;
        this.filterState = 0;
        this.prevInput = 0;
        this.synthMemory = new short[8];
        this.excitationHistory = new short[120];
    }

    @Override
    public byte[] encode(short[] pcm)
    {
        // The packed widths are 40 bits of coefficients plus four subframes of 56 bits
        // (7+2+2+6+13×3), so 40+224 = 264 bits, exactly 33 bytes.
        byte[] encoded = new byte[33];

        //1) LPC SPECTRAL FRAME PROCESSING

        //pre-process the input to condition the PCM samples (scaling, high-pass, pre-emphasis)
        short[] processedSamples = this.preprocess(pcm);

        //run spectral analysis and get the quantized LPC parameters
        this.lsp = this.analyzeLpc(processedSamples);

        //2) SHORT-TERM ANALYSIS FILTERING
        //add the LPC params to the output format
        int bitPos = 0;
        // Returns the next free bit position, which the subframe packing continues from.
        bitPos = this.packLspIndices(this.lsp, encoded, bitPos);

        //interpolate the coefficients against the previous frame and filter the whole frame
        short[] currentLpc = new short[9];
        // currentLpc is passed as the output set and is later kept as prevLpc, so the next frame
        // interpolates from it.
        short[] signal = this.filterSignal(this.lsp, processedSamples,
                                           this.prevLpc, currentLpc,
                                           this.synthMemory);

        //3) LONG-TERM (PITCH) PREDICTION PER SUBFRAME

        //repeat the subframe loop by (frame length/sub-frame length) = (160 samples/ 40-sample subframe) = 4 times
        this.subframes = new SubframeParams[4];
        // Shared across subframes: computeExcitation writes the lag-scaled history into it, and
        // quantizeSubframe then adds it to the reconstructed pulses. Java evaluates the inner
        // computeExcitation call before quantizeSubframe runs, so the vector is filled in time.
        short[] adaptiveVector = new short[40];
        int offset = 0;
        for (int i = 0; i < 4; i++)
        {
            //create pitch and gain quantization params for the subframe
            SubframeParams params = new SubframeParams();
            this.subframes[i] = params;

            //search the best lag and gain, then quantize the remaining residual and update the excitation history
            this.quantizeSubframe(this.computeExcitation(signal,
                                                         offset,
                                                         params,
                                                         this.excitationHistory,
                                                         adaptiveVector),
                                  this.excitationHistory,
                                  adaptiveVector, params);

            //add pitch and gain quantization params to output
            bitPos = this.packSubframe(params, encoded, bitPos);

            offset += 40;
        }

        // Updated only after all subframes are done, because filterSignal needed the old set as
        // lpcIn for this frame.
        this.prevLpc = currentLpc;

        return encoded;
    }


    public short[] preprocess(short[] pcm)
    {
        // The caller's pcm must hold at least 160 samples. Only the first 160 are read.
        short[] scaledSamples = this.scaleInput(pcm);
        short[] highPassed = this.highPass(scaledSamples);
        short[] preEmphasized = this.preEmphasize(highPassed);
        return preEmphasized;
    }

    public short[] analyzeLpc(short[] preprocessed)
    {
        // This step scales its input array down in place and shifts it back up, so the array that
        // filterSignal later filters has gone through that round trip.
        int[] autocorrelation = this.computeAutocorrelation(preprocessed);
        short[] lpcCoeffs = this.levinsonDurbin(autocorrelation);
        short[] toLsp = this.computeLsp(lpcCoeffs);
        // The result holds bounded, non-negative indices in slots 1..8. Slot 0 is never written
        // and stays 0.
        return this.limitLsp(toLsp);
    }

    /**
     * Filters the frame in segments 0–13, 13–27, 27–40 and 40–160. Each segment uses its own
     * coefficient set, derived from lpcIn and the interpolated current set, and the sets are built
     * one after another. synthMem carries the filter delay line from segment to segment, so the
     * segments must run in ascending order.
     */
    public short[] filterSignal(short[] processedLsp, short[] preprocessed,
                                short[] lpcIn, short[] lpcOut,
                                short[] synthMem)
    {
        short[] interpolatedLsp = this.interpolateLsp(processedLsp, lpcOut);
        short[] tempLpc1 = new short[9];
        short[] tempLpc2 = new short[9];
        short[] result = new short[160];
        short[] mixedLsp = this.mixLsp(lpcIn, interpolatedLsp, tempLpc1);
        short[] workingLpc = this.trimLsp(mixedLsp, tempLpc2);
        // Start and end are half-open bounds, so this call writes result[0..12].
        this.applyFilter(result, workingLpc, preprocessed, 0, 13, synthMem);
        short[] foldedLsp = this.foldLsp(lpcIn, interpolatedLsp, mixedLsp);
        workingLpc = this.trimLsp(foldedLsp, workingLpc);
        this.applyFilter(result, workingLpc, preprocessed, 13, 27, synthMem);
        short[] shiftedLsp = this.shiftLsp(lpcIn, interpolatedLsp, foldedLsp);
        workingLpc = this.trimLsp(shiftedLsp, workingLpc);
        this.applyFilter(result, workingLpc, preprocessed, 27, 40, synthMem);
        this.applyFilter(result,
                         this.trimLsp(this.blendLsp(lpcIn, interpolatedLsp,
                                                    shiftedLsp), workingLpc),
                         preprocessed, 40, 160, synthMem);

        return result;
    }

    /**
     * searchPitch sets params.lag and params.gainIndex and returns the same history array, which
     * buildAdaptiveVector then reads. It fills adaptiveVector and returns the 40-sample residual.
     */
    public short[] computeExcitation(short[] processedSignal, int offset,
                                     SubframeParams params, short[] excitation,
                                     short[] adaptiveVector)
    {
        return this.buildAdaptiveVector(this.searchPitch(processedSignal,
                                                         offset,
                                                         excitation,
                                                         params),
                                        processedSignal, offset,
                                        adaptiveVector, params);
    }

    /**
     * Parameters as used: adaptiveVector carries the residual from computeExcitation, and
     * extraVector is the lag-scaled vector. normalizeSubframe reads params.shift and
     * params.pulseIndex, so it must follow computeScale and quantizeScale. shiftExcitation must
     * come last, because it rewrites the history that the next subframe searches.
     */
    public void quantizeSubframe(short[] adaptiveVector, short[] excitation,
                                 short[] extraVector, SubframeParams params)
    {
        short[] sampledPulse = this.upsampleFilter(adaptiveVector);
        short[] stochasticVector = this.selectPhase(sampledPulse, params);
        this.computeScale(stochasticVector, params);
        this.quantizeScale(params);
        this.normalizeSubframe(stochasticVector, params);
        short[] pulseTrain = this.buildPulseTrain(params);
        short[] matchedPulse = this.reconstructPulses(pulseTrain, params);
        this.shiftExcitation(excitation, matchedPulse, extraVector);
    }

    private short[] scaleInput(short[] pcm)
    {
        short[] scaledSamples = new short[160];
        for (int i = 0; i < 160; i++)
        {
            // An arithmetic shift right by 3 then left by 2 clears the low bits and roughly halves
            // the sample. For example, 1001 becomes 125 and then 500.
            scaledSamples[i] = FixedMath.saturate(pcm[i] >> 3);
            scaledSamples[i] = FixedMath.saturate(scaledSamples[i] << 2);
        }
        return scaledSamples;
    }

    private short[] highPass(short[] scaledSamples)
    {
        short[] highPassedSamples = new short[160];
        for (int i = 0; i < 160; i++)
        {
            // First difference against the previous sample, which for i = 0 comes from the prior
            // frame.
            short filterInput = FixedMath.sub(scaledSamples[i],
                                              this.prevSample);
            this.prevSample = scaledSamples[i];
            // The state is kept in 32 bits and split into an upper part (bits 15 and up) and a
            // lower 15-bit remainder. Each part is scaled separately so the remainder's precision
            // is not lost.
            int newFilterState = (filterInput << 15);
            //split the carried-over filter state, scale the lower part and add it to the new filter state
            short subState = FixedMath.saturate(this.filterState >> 15);
            newFilterState = FixedMath.add(newFilterState,
                                           FixedMath.mulQ15(
                    FixedMath.saturate(FixedMath.sub(this.filterState,
                                                     (subState << 15))),
                    (short) 32735));
            //add the scaled upper part of the old filter state
            this.filterState =
                    FixedMath.add(FixedMath.mulWide(subState,
                                                    (short) 32735) >> 1,
                                  newFilterState);
            //divide the updated filter state down to get the rounded output
            highPassedSamples[i] =
                    FixedMath.saturate(FixedMath.add(this.filterState,
                                                     (1 << 14)) >> 15);
        }
        return highPassedSamples;
    }

    private short[] preEmphasize(short[] highPassedSamples)
    {
        short[] preEmphasizedSamples = new short[160];
        for (int i = 0; i < 160; i++)
        {
            //run the multiplication operation with the pre-emphasis factor and carry-over to differentiate
            short b = FixedMath.mulQ15(this.prevInput, (short) -28180);
            // Each output is the current sample plus the scaled previous input. For i = 0 the
            // previous input is the prior frame's last sample.
            preEmphasizedSamples[i] = FixedMath.add(highPassedSamples[i], b);
            this.prevInput = highPassedSamples[i];
        }
        return preEmphasizedSamples;
    }

    private int[] computeAutocorrelation(short[] preEmph)
    {
        short max = 0;
        //find the largest value
        for (int i = 0; i < 160; i++)
        {
            short val = FixedMath.abs(preEmph[i]);
            if (val > max)
            {
                max = val;
            }
        }
        //normalize to determine number of shift bits needed to normalize the scaling window
        short scalingShift, scalingFactor;
        // An all-zero frame skips normalization, since the norm of zero would not give a usable
        // shift.
        if (max == 0)
        {
            scalingShift = 0;
        }
        else
        {
            // Positive only when the peak is large enough that 160 products could overflow the
            // sums. Smaller frames are left unscaled.
            scalingShift = FixedMath.sub((short) 4,
                                         FixedMath.norm(max << 16));
        }
        //obtain scaling factor and scale down input samples
        if (scalingShift > 0)
        {
            // The factor halves with each extra shift bit: a shift of 1 gives 16384, and a shift
            // of 2 gives 8192.
            scalingFactor = FixedMath.saturate(
                    16384 >> FixedMath.sub(scalingShift, (short) 1));
            for (int i = 0; i < 160; i++)
            {
                preEmph[i] = FixedMath.mulQ15(preEmph[i], scalingFactor);
            }
        }
        // Only lags 0..8 are computed. The rest of the 160 slots stay zero, and levinsonDurbin
        // reads only indices 0..8.
        int[] autocorrelation = new int[160];
        //compute autocorrelation using shifted audio sequence
        for (int k = 0; k < 9; k++)
        {
            autocorrelation[k] = 0;
            for (int i = k; i < 160; i++)
            {
                int product = FixedMath.mulWide(preEmph[i], preEmph[i - k]);
                autocorrelation[k] = FixedMath.add(autocorrelation[k], product);
            }
        }
        //scale the input samples back up to restore the original audio sequence
        if (scalingShift > 0)
        {
            for (int i = 0; i < 160; i++)
            {
                // Undoes the in-place scaling on the caller's array. Low bits dropped by the
                // scaling are not recovered.
                preEmph[i] = FixedMath.saturate(preEmph[i] << scalingShift);
            }
        }
        return autocorrelation;
    }

    private short[] levinsonDurbin(int[] autocorelation)
    {
        short[] lpcCoefficients = new short[9];
        // Zero energy at lag 0 means silence, so all coefficients are returned as zero.
        if (autocorelation[0] == 0)
        {
            for (int k = 1; k < 9; k++)
            {
                lpcCoefficients[k] = 0;
            }
            return lpcCoefficients;
        }
        else
        {
            short[] autocorrelation1 = new short[9];
            short[] autocorrelation2 = new short[9];
            short[] kVec = new short[9];

            //normalize the autocorrelation vector
            short shift = FixedMath.norm(autocorelation[0]);
            for (int i = 0; i < 9; i++)
            {
                // Shifting left by the norm of lag 0 and keeping the upper 16 bits scales every
                // lag by the same amount, so the ratios between lags are kept.
                autocorrelation1[i] = FixedMath.saturate(autocorelation[i] << shift >> 16);
            }
            for (int i = 1; i < 8; i++)
            {
                autocorrelation2[9 - i] = autocorrelation1[i];
            }
            for (int i = 0; i < 9; i++)
            {
                kVec[i] = autocorrelation1[i];
            }

            //iterate reflection coefficient sequence
            for (int i = 1; i < 9; i++)
            {
                // Each order's coefficient is |kVec[1]| / kVec[0], given the sign opposite to
                // kVec[1].
                short remainder = FixedMath.abs(kVec[1]);
                // A magnitude above kVec[0] would make the coefficient's magnitude exceed one. The
                // recursion stops there, and this order and every higher one are zeroed.
                if (kVec[0] < remainder)
                {
                    //fill the remaining coefficients with zeros
                    for (; i < 9; i++)
                    {
                        lpcCoefficients[i] = 0;
                    }
                    return lpcCoefficients;
                }
                lpcCoefficients[i] = FixedMath.div(remainder, kVec[0]);
                if (kVec[1] > 0)
                {
                    lpcCoefficients[i] = FixedMath.sub((short) 0, lpcCoefficients[i]);
                }
                // After the last order no further update is needed, so the vector updates are
                // skipped for i = 8.
                if (i < 8)
                {
                    remainder = FixedMath.mulQ15(kVec[1], lpcCoefficients[i]);
                    kVec[0] = FixedMath.add(kVec[0], remainder);
                    // kVec moves forward by one slot while autocorrelation2 holds the backward
                    // terms. Each pair is cross-updated with the current coefficient, so the next
                    // order works on kVec[0] and kVec[1] again.
                    for (int j = 1; j < 9 - i; j++)
                    {
                        short backward = FixedMath.mulQ15(
                                autocorrelation2[9 - j], lpcCoefficients[i]);
                        kVec[j] = FixedMath.add(kVec[j + 1], backward);
                        short forward = FixedMath.mulQ15(kVec[j + 1],
                                                         lpcCoefficients[i]);
                        autocorrelation2[9 - j] = FixedMath.add(
                                autocorrelation2[9 - j], forward);
                    }
                }
            }
            return lpcCoefficients;
        }
    }

    private short[] computeLsp(short[] lpcCoeffs)
    {
        short[] normalizedLsp = new short[9];
        // A piecewise-linear map of each magnitude that is continuous at the breakpoints. For
        // example, 10000 maps to 5000 and 25000 maps to 13941. 22118 maps to 11059 on both sides
        // of the first break, and 32000 maps to (32000-26112)<<2 = 23552.
        for (int i = 1; i < 9; ++i)
        {
            short absRemainder = FixedMath.abs(lpcCoeffs[i]);
            if (absRemainder < 22118)
            {
                normalizedLsp[i] = FixedMath.saturate(absRemainder >> 1);
            }
            else
            {
                if (absRemainder < 31130)
                {
                    normalizedLsp[i] = FixedMath.sub(absRemainder,
                                                     (short) 11059);
                }
                else
                {
                    absRemainder = FixedMath.sub(absRemainder,
                                                 (short) 26112);
                    normalizedLsp[i] = FixedMath.saturate(absRemainder << 2);
                }
            }
            if (lpcCoeffs[i] < 0)
            {
                normalizedLsp[i] = FixedMath.sub((short) 0, normalizedLsp[i]);
            }
        }
        return normalizedLsp;
    }

    private short[] limitLsp(short[] normalizedLsp)
    {
        short[] boundedLsp = new short[9];
        for (int i = 1; i < 9; i++)
        {
            // Weighted value plus per-index bias, then adding 256 and shifting right by 9 rounds
            // to nearest.
            short b = FixedMath.mulSat(LPC_WEIGHTS_Q13[i], normalizedLsp[i]);
            short c = FixedMath.add(b, LPC_BIAS_Q13[i]);
            c = FixedMath.add(c, (short) 256);
            boundedLsp[i] = FixedMath.saturate(c >> 9);
            if (boundedLsp[i] > LPC_BOUND_MAX_Q8[i])
            {
                boundedLsp[i] = LPC_BOUND_MAX_Q8[i];
            }
            else if (boundedLsp[i] < LPC_BOUND_MIN_Q8[i])
            {
                boundedLsp[i] = LPC_BOUND_MIN_Q8[i];
            }
            // Subtracting the lower bound makes each index run from 0 to max−min, so it can be
            // packed as an unsigned field.
            boundedLsp[i] = FixedMath.sub(boundedLsp[i], LPC_BOUND_MIN_Q8[i]);
        }
        return boundedLsp;
    }

    private void applyFilter(short[] result, short[] lpc, short[] signal,
                             int start, int end, short[] memory)
    {
        // An eight-stage lattice. Each stage adds coefficient × stored delay to the running value,
        // and it computes the next stage's delay from the stored delay plus coefficient × the
        // running value before the update. Each stage's delay slot receives the value passed on
        // from the stage before it.
        for (int i = start; i < end; i++)
        {
            short accumulation = signal[i];
            short knot1 = accumulation;
            for (int j = 1; j < 9; ++j)
            {
                short a = memory[j - 1];
                short b = lpc[j];
                short next = FixedMath.add(a, FixedMath.mulQ15(b, accumulation));
                accumulation = FixedMath.add(accumulation,
                                             FixedMath.mulQ15(b, a));
                memory[j - 1] = knot1;
                knot1 = next;
            }
            result[i] = accumulation;
        }
    }

    private short[] searchPitch(short[] signal, int offset, short[] excitation,
                                SubframeParams params)
    {
        short[] adaptiveVectorReplacement = new short[40];
        short maxVal = 0;
        int max = offset;
        for (int i = 0; i < 40; i++)
        {
            // Advances offset through the subframe only to find the peak. The original start is
            // kept in max for the copy below.
            short val = FixedMath.abs(signal[offset]);
            if (val > maxVal)
            {
                maxVal = val;
            }
            offset++;
        }

        short scalingShift, scalingInterval;

        if (maxVal == 0)
        {
            scalingShift = 0;
        }
        else
        {
            // The scaling depends only on this subframe's peak, so loud subframes are shifted down
            // more than quiet ones.
            scalingShift = FixedMath.norm(maxVal << 16);
        }
        if (scalingShift > 6)
        {
            scalingInterval = 0;
        }
        else
        {
            // Shifts of 6 or more mean the subframe is quiet enough to use unscaled (interval 0).
            // Otherwise the target is shifted right by 6 − shift, so a shift of 4 divides it by 4.
            scalingInterval = FixedMath.sub((short) 6, scalingShift);
        }
        for (int i = 0; i < 40; i++)
        {
            adaptiveVectorReplacement[i] =
                    FixedMath.saturate(signal[max] >> scalingInterval);
            max++;
        }

        //search the lags 40..120 for the best cross-correlation with the history
        params.lag = 40;
        int maxCorrelation = 0;
        // Lags 40..120 inclusive. The index l+120−lag stays within 0..119 for every l in 0..39. A
        // strict > keeps the smallest lag on ties, and lag stays 40 if no correlation is positive.
        for (int lag = 40; lag < 121; lag++)
        {
            int correlation = 0;
            for (int l = 0; l < 40; l++)
            {
                int product = FixedMath.mulWide(adaptiveVectorReplacement[l],
                                                excitation[l + 120 - lag]);
                correlation = FixedMath.add(product, correlation);
            }
            if (correlation > maxCorrelation)
            {
                params.lag = (short) lag;
                maxCorrelation = correlation;
            }
        }

        int divisor = FixedMath.sub((short) 6, scalingInterval);
        // The shift is 6 − scalingInterval, which re-aligns the correlation with the energy sum
        // below.
        int normCorrelation = (maxCorrelation >> divisor);

        for (int i = 0; i < 40; i++)
        {
            adaptiveVectorReplacement[i] =
                    FixedMath.saturate(excitation[i + 120 - params.lag] >> 3);
        }
        int sum = 0;
        for (int i = 0; i < 40; i++)
        {
            int product = FixedMath.mulWide(adaptiveVectorReplacement[i],
                                            adaptiveVectorReplacement[i]);
            sum = FixedMath.add(product, sum);
        }

        // The gain index is 0 for non-positive correlation and 3 when the correlation reaches the
        // energy. Otherwise both values are normalized by the same shift and stepped up through
        // the thresholds until the correlation no longer exceeds energy × threshold.
        if (normCorrelation <= 0)
        {
            params.gainIndex = 0;
        }
        else if (normCorrelation >= sum)
        {
            params.gainIndex = 3;
        }
        else
        {
            scalingShift = FixedMath.norm(sum);
            short shiftedCorrelation =
                    FixedMath.saturate(normCorrelation << scalingShift >> 16);
            short shiftedSum =
                    FixedMath.saturate(sum << scalingShift >> 16);
            params.gainIndex = 0;
            while (params.gainIndex < 3
                   && shiftedCorrelation > FixedMath.mulSat(shiftedSum,
                                                            GAIN_THRESHOLDS_Q15[params.gainIndex]))
            {
                params.gainIndex++;
            }
        }
        // Returns the history unchanged, so computeExcitation can pass it straight to
        // buildAdaptiveVector.
        return excitation;
    }

    private short[] buildAdaptiveVector(short[] excitation, short[] signal,
                                        int offset,
                                        short[] adaptiveVector,
                                        SubframeParams params)
    {
        short[] residual = new short[40];
        // The gain is chosen by the index that searchPitch just set.
        short gain = GAIN_VALUES_Q14[params.gainIndex];
        for (int i = 0; i < 40; i++)
        {
            adaptiveVector[i] = FixedMath.mulQ15(gain,
                                                 excitation[i + 120 - params.lag]);
            // The residual is what remains of the filtered subframe after the lag-scaled history
            // is removed.
            residual[i] = FixedMath.sub(signal[offset], adaptiveVector[i]);
            offset++;
        }
        return residual;
    }

    private short[] upsampleFilter(short[] adaptiveVector) {
        // Five zeros of padding on each side let all 11 taps run for every output sample without
        // index checks.
        short[] C = new short[50];
        short[] y = new short[40];
        for (int j = 5; j < 45; j++)
        {
            C[j] = adaptiveVector[j - 5];
        }
        for (int j = 0; j < 40; j++)
        {
            // Adding 1<<13 and the two doublings (×4) before the shift by 16 amount to a rounded
            // divide by 2^14.
            int correlation = 1 << 13;
            for (int k = 0; k < 11; k++)
            {
                int product = FixedMath.mulWide(C[j + k],
                                                PITCH_WINDOW_VALUES[k]);
                correlation = FixedMath.add(correlation, product);
            }
            correlation = FixedMath.add(correlation, correlation);
            y[j] = FixedMath.saturate(FixedMath.add(correlation, correlation) >> 16);
        }
        return y;
    }

    private short[] selectPhase(short[] beta, SubframeParams params) {
        short state = 0;
        int maxEnergy = 0;
        params.gridIndex = 0;
        // Four interleaved grids with stride 3 and 13 samples each. The highest index read is 3 +
        // 12×3 = 39. A strict > keeps the earliest grid on ties, and an all-zero input selects
        // grid 0.
        for (; state < 4; ++state)
        {
            int energy = 0;
            for (int j = 0; j < 13; j++)
            {
                short b = FixedMath.saturate(beta[j * 3 + state] >> 2);
                int product = FixedMath.mulWide(b, b);
                energy = FixedMath.add(product, energy);
            }
            if (energy > maxEnergy)
            {
                params.gridIndex = state;
                maxEnergy = energy;
            }
        }
        short[] selectedPhase = new short[13];
        for (int l = 0; l < 13; l++)
        {
            selectedPhase[l] = beta[params.gridIndex + l * 3];
        }
        return selectedPhase;
    }

    private void computeScale(short[] selectedPhase, SubframeParams params) {
        short maxValue = 0;
        for (int i = 0; i < 13; i++)
        {
            short s = FixedMath.abs(selectedPhase[i]);
            if (s > maxValue)
            {
                maxValue = s;
            }
        }
        params.shift = 0;
        // Counts how many of up to six halvings leave the peak>>9 positive. The flag latches, so
        // counting stops at the first zero. For example, a peak of 2000 gives 2000>>9 = 3, then 1,
        // then 0, so shift = 2. Then a = 2000>>7 = 15, b = 16, and gain = 31.
        short scaleSelector = FixedMath.saturate(maxValue >> 9);
        boolean epsilon = false;
        for (int i = 0; i < 6; i++)
        {
            if (scaleSelector <= 0)
            {
                epsilon = true;
            }
            scaleSelector = FixedMath.saturate(scaleSelector >> 1);
            if (!epsilon)
            {
                params.shift = FixedMath.add(params.shift, (short) 1);
            }
        }
        short a = FixedMath.saturate(
                maxValue >> FixedMath.add(params.shift, (short) 5));
        short b = FixedMath.saturate(params.shift << 3);
        params.gain = FixedMath.add(a, b);
    }

    private void normalizeSubframe(short[] selectedPhase, SubframeParams params) {
        params.pulses = new short[13];

        // Scales the samples up by 6 − shift, so quieter grids get a larger boost.
        short b = FixedMath.sub((short) 6, params.shift);

        short c = PULSE_SCALE_VALUES[params.pulseIndex];
        for (int i = 0; i < 13; i++)
        {
            short a = FixedMath.saturate(selectedPhase[i] << b);
            a = FixedMath.mulSat(a, c);
            a = FixedMath.saturate(a >> 12);
            // Adds 4 to each scaled level. These values are later packed as 3-bit fields.
            params.pulses[i] = FixedMath.add(a, (short) 4);
        }
    }

    private short[] shiftExcitation(short[] excitation, short[] vector,
                                    short[] output)
    {
        // Drops the oldest subframe by moving samples 40..119 down to 0..79, which frees 80..119
        // for the new one.
        for (int i = 0; i < 80; i++)
        {
            excitation[i + 0] = excitation[i + 40];
        }
        for (int j = 0; j < 40; j++)
        {
            //combine the reconstructed pulses with the predicted vector to create the newest excitation
            excitation[j + 80] = FixedMath.add(vector[j], output[j]);
        }
        return excitation;
    }

    public int packLspIndices(short[] quantizers, byte[] indices, int offset)
    {
        int bitPos = offset;
        // Writes the constant 13 as a 4-bit field ahead of the eight indices.
        bitPos = packBits(13, 4, indices, bitPos);
        // Index widths are 6, 6, 5, 5, 4, 4, 3 and 3 bits, which with the 4-bit field total 40
        // bits.
        bitPos = packBits(quantizers[1], 6, indices, bitPos);
        bitPos = packBits(quantizers[2], 6, indices, bitPos);
        bitPos = packBits(quantizers[3], 5, indices, bitPos);
        bitPos = packBits(quantizers[4], 5, indices, bitPos);
        bitPos = packBits(quantizers[5], 4, indices, bitPos);
        bitPos = packBits(quantizers[6], 4, indices, bitPos);
        bitPos = packBits(quantizers[7], 3, indices, bitPos);
        bitPos = packBits(quantizers[8], 3, indices, bitPos);
        return bitPos;
    }

    public int packSubframe(SubframeParams params, byte[] indices, int offset)
    {
        int bitPos = offset;
        bitPos = packBits(params.lag, 7, indices, bitPos);
        bitPos = packBits(params.gainIndex, 2, indices, bitPos);
        bitPos = packBits(params.gridIndex, 2, indices, bitPos);
        bitPos = packBits(params.gain, 6, indices, bitPos);
        // Writes thirteen 3-bit fields, since normalizeSubframe always makes pulses 13 long.
        for (int i = 0; i < params.pulses.length; i++)
        {
            bitPos = packBits(params.pulses[i], 3, indices, bitPos);
        }
        return bitPos;
    }
}
