/*
 * Sums climb and descent from a stream of altitude and distance samples on three independent
 * channels, held in parallel arrays indexed 0 to ASCENT_NUM-1. Each channel's threshold is
 * ASCENT_EPS[i] scaled by ascent_eps. Each update call measures the new sample against the
 * channel's last reference point, and it skips samples that are closer than the larger of min_dist
 * and the caller's minimum. The reference moves only when a change is counted, and reset clears it
 * so the next defined sample becomes the start.
 */
package com.cyratia.ascent;

public class TotalAscent {

    public static final int ASCENT_NUM = 3;
    /**
     * Samples with this altitude are ignored, and a reference holding it means the channel has no
     * start point yet.
     */
    static final double   ALTITUDE_UNDEFINED = -9999;
    /**
     * These are in the altitude's unit and are multiplied by ascent_eps, so with the default of 1
     * channel 0 needs a change of 15 and channel 2 needs 1.5.
     */
    public static final float[] ASCENT_EPS = {15,12.5f,1.5f};

    double       total_ascent[];
    double       total_descent[];
    double       current_slope[];
    double       last_ascent_alt[];
    double       last_ascent_dist[];
    /**
     * Direction state for update's hysteresis; it is set to false on the first sample after a
     * reset, not by reset itself.
     */
    boolean      ascending[];
    double       ascent_eps;
    double       min_dist;

    public TotalAscent(){
        total_ascent = new double[ASCENT_NUM];
        total_descent = new double[ASCENT_NUM];
        current_slope = new double[ASCENT_NUM];
        last_ascent_alt = new double[ASCENT_NUM];
        last_ascent_dist = new double[ASCENT_NUM];
        ascending = new boolean[ASCENT_NUM];
        ascent_eps = 1;
        min_dist = 5;
        reset();
    }

    //---------------------------------------------------------------------------------------------------
    public void setAscentEps(double eps){
        ascent_eps = eps;
    }

    public void setMinDist(double d){
        min_dist = d;
    }

    //---------------------------------------------------------------------------------------------------
    public void reset(int i){
        // With the undefined marker, the next update stores its sample as the start point instead
        // of measuring against old data.
        last_ascent_alt[i] = ALTITUDE_UNDEFINED;
        last_ascent_dist[i] = 0;
        total_ascent[i] = 0;
        total_descent[i] = 0;
        current_slope[i] = 0;
    }

    //---------------------------------------------------------------------------------------------------
    public void reset(){
        for(int i=0; i<ASCENT_NUM; i++)
            reset(i);
    }

    //---------------------------------------------------------------------------------------------------
    public double getAscent(int index){
        return total_ascent[index];
    }

    //---------------------------------------------------------------------------------------------------
    public double getDescent(int index){
        return total_descent[index];
    }

    //---------------------------------------------------------------------------------------------------
    public double getSlope(int index){
        return current_slope[index];
    }

    //---------------------------------------------------------------------------------------------------
    public void update0(int i, double altitude, double distance, double min_d) {
        double alt_diff,dist_diff,slope;
        double eps_alt = ascent_eps*ASCENT_EPS[i];

        if(altitude==ALTITUDE_UNDEFINED)
            return;

        if(last_ascent_alt[i]==ALTITUDE_UNDEFINED){
            last_ascent_alt[i] = altitude;
            last_ascent_dist[i] = distance;
            return;
        }

        // The stricter minimum wins; for example, min_dist 5 and min_d 20 give 20.
        double d = min_dist>min_d ? min_dist : min_d;
        if(distance-last_ascent_dist[i]<d)
            return;

        alt_diff = altitude - last_ascent_alt[i];
        dist_diff = distance - last_ascent_dist[i];
        slope = alt_diff/dist_diff;

        if(Math.abs(slope)<0.25){
            // Steep segments are left out, and each accepted slope is averaged with the previous
            // value, so older slopes lose half their weight per step.
            current_slope[i] = (current_slope[i] + slope)/2;
        }

        // Example on channel 0 with a threshold of 15 and a reference of 100 at distance 0: a
        // sample of 110 at 50 is not counted and the reference stays. A later 120 at 100 then
        // counts 20 in one step.
        if(Math.abs(alt_diff)>=eps_alt && Math.abs(slope)<0.5){
            if(alt_diff>0) {
                total_ascent[i] += alt_diff;
            }
            if(alt_diff<0){
                total_descent[i] -= alt_diff;
            }
            last_ascent_alt[i] = altitude;
            last_ascent_dist[i] = distance;
        }


    }

    //---------------------------------------------------------------------------------------------------
    public void update(int i, double altitude, double distance, double min_d) {
        double alt_diff,dist_diff,slope;
        double ascent_eps_i = ascent_eps*ASCENT_EPS[i];

        if(altitude==ALTITUDE_UNDEFINED)
            return;

        if(last_ascent_alt[i]==ALTITUDE_UNDEFINED){
            last_ascent_alt[i] = altitude;
            last_ascent_dist[i] = distance;
            ascending[i] = false;
            return;
        }

        double d = min_dist>min_d ? min_dist : min_d;
        if(distance-last_ascent_dist[i]<d)
            return;

        alt_diff = altitude - last_ascent_alt[i];
        dist_diff = distance - last_ascent_dist[i];
        slope = alt_diff/dist_diff;

        // Segments steeper than 0.5 are dropped without touching the slope or the reference.
        if(Math.abs(slope)>0.5)
            return;
        current_slope[i] = (current_slope[i] + slope)/2;

        // hysteresis: a change of direction only counts once it exceeds the threshold
        if(ascending[i]){
            if(alt_diff>0) {
                total_ascent[i] += alt_diff;
                last_ascent_alt[i] = altitude;
                last_ascent_dist[i] = distance;
            } else {
                // A smaller drop leaves the reference in place, so shallow dips add up until they
                // reach the threshold.
                if(alt_diff<=-ascent_eps_i){
                    ascending[i] = false;
                    total_descent[i] -= alt_diff;
                    last_ascent_alt[i] = altitude;
                    last_ascent_dist[i] = distance;
                }
            }
        }
        else{
            if(alt_diff<0) {
                total_descent[i] -= alt_diff;
                last_ascent_alt[i] = altitude;
                last_ascent_dist[i] = distance;
            }
            else{
                // Example on channel 2 with a threshold of 1.5 while descending: a rise of 1 is
                // not counted. A further rise of 1 then gives 2 against the kept reference, which
                // switches to ascending and adds 2.
                if(alt_diff>=ascent_eps_i){
                    ascending[i] = true;
                    total_ascent[i] += alt_diff;
                    last_ascent_alt[i] = altitude;
                    last_ascent_dist[i] = distance;
                }
            }
        }
    }

    public void writeLog(String msg){
        System.out.println(msg);
    }


}
