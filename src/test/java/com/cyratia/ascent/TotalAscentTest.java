package com.cyratia.ascent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TotalAscentTest {

    /**
     * Tolerance for floating point sums of altitude differences and averaged slopes.
     */
    static final double DELTA = 1e-9;

    //---------------------------------------------------------------------------------------------------
    @Test
    public void updateCountsWithHysteresis(){
        // Thresholds differ per channel: the expectations here assume 15 m on channel 0.
        TotalAscent t = new TotalAscent();
        t.update(0, 100, 0, 0);     // reference, descending
        t.update(0, 110, 100, 0);   // rise of 10 < 15 while descending: ignored
        assertEquals(0, t.getAscent(0), DELTA);
        t.update(0, 120, 200, 0);   // rise of 20 from 100: counts, ascending
        assertEquals(20, t.getAscent(0), DELTA);
        t.update(0, 110, 300, 0);   // dip of 10 while ascending: ignored
        assertEquals(0, t.getDescent(0), DELTA);
        t.update(0, 105, 400, 0);   // drop of 15 from 120: counts, descending
        assertEquals(15, t.getDescent(0), DELTA);
        t.update(0, 200, 410, 0);   // slope 9.5: discarded, reference stays at 105
        t.update(0, TotalAscent.ALTITUDE_UNDEFINED, 450, 0);
        // The undefined sample at 450 changes nothing, so this drop of 10 is measured from 105.
        t.update(0, 95, 500, 0);    // drop of 10 while descending counts
        assertEquals(20, t.getAscent(0), DELTA);
        assertEquals(25, t.getDescent(0), DELTA);
        // slopes 0.1, 0.1, -0.1, -0.075, -0.1, each averaged with the one before
        assertEquals(-0.071875, t.getSlope(0), DELTA);
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void update0CountsAnyChangeOfTheThreshold(){
        TotalAscent t = new TotalAscent();
        t.update0(1, 100, 0, 0);
        t.update0(1, 92, 100, 0);   // drop of 8 < 12.5: kept from the old reference
        t.update0(1, 87, 200, 0);   // drop of 13 from 100 counts
        assertEquals(13, t.getDescent(1), DELTA);
        // Unlike update(), update0 counts a rise right after a descent, with no hysteresis.
        t.update0(1, 100, 300, 0);  // rise of 13 counts at once
        assertEquals(13, t.getAscent(1), DELTA);
        t.update0(1, 130, 350, 0);  // slope 0.6: not averaged, not counted
        assertEquals(13, t.getAscent(1), DELTA);
        // slopes -0.08, -0.065, 0.13 averaged; 0.6 left out
        assertEquals(0.03875, t.getSlope(1), DELTA);
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void thresholdAndMinimumDistance(){
        TotalAscent t = new TotalAscent();
        t.setAscentEps(2);          // channel 2: 1.5 m becomes 3 m
        t.setMinDist(50);
        t.update(2, 100, 0, 10);
        t.update(2, 110, 40, 10);   // 40 < the larger of 50 and 10: skipped
        t.update(2, 102, 60, 10);   // rise of 2 < 3: ignored
        assertEquals(0, t.getAscent(2), DELTA);
        // A rise of exactly 3 from 100 meets the scaled threshold, so equality counts.
        t.update(2, 103, 70, 10);
        assertEquals(3, t.getAscent(2), DELTA);
        // After this, the min_d passed to update() is the larger limit.
        t.setMinDist(5);
        t.update(2, 110, 120, 100); // 50 < min_d 100: skipped
        assertEquals(3, t.getAscent(2), DELTA);
        // 170 is 100 past the last counted point at 70, so the rise of 7 from 103 makes 3 + 7 =
        // 10.
        t.update(2, 110, 170, 100);
        assertEquals(10, t.getAscent(2), DELTA);
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void resetStartsANewSeries(){
        TotalAscent t = new TotalAscent();
        // Every channel gets a descent of 20, so the reset below can be seen to clear only channel
        // 1.
        for(int i=0; i<TotalAscent.ASCENT_NUM; i++){
            t.update(i, 0, 0, 0);
            t.update(i, -20, 100, 0);
        }
        t.reset(1);
        assertEquals(0, t.getDescent(1), DELTA);
        assertEquals(0, t.getSlope(1), DELTA);
        assertEquals(20, t.getDescent(0), DELTA);
        t.update(1, 500, 200, 0);   // only sets the new reference
        t.update(1, 490, 300, 0);
        assertEquals(10, t.getDescent(1), DELTA);
        // Without an argument, reset() clears every channel.
        t.reset();
        for(int i=0; i<TotalAscent.ASCENT_NUM; i++)
            assertEquals(0, t.getDescent(i), DELTA);
    }
}
