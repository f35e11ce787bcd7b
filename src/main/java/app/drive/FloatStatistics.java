/*
 * Population mean and variance of float lists, dividing by the element count. An empty list gives
 * NaN from 0f/0, and a null element throws on unboxing.
 */
package app.drive;

import java.util.List;

public abstract class FloatStatistics {
    public static float mean(List<Float> list){
        float total = 0;
        int count=list.size();
        for(Float item:list){
            total+=item;
        }
        return total/count;
    }
    public static float variance(List<Float> list){
        float total = 0;
        int count=list.size();
        float avg = mean(list);
        for(Float item:list){
            total+=(item-avg)*(item-avg);
        }
        return total/count;
    }

    /**
     * Spread around a caller-given center instead of the mean. Example: [1, 3] about 0 gives (1 +
     * 9) / 2 = 5.
     */
    public static float variance(List<Float> list,Float center){
        float total = 0;
        int count=list.size();
        for(Float item:list){
            total+=(item-center)*(item-center);
        }
        return total/count;
    }
}
