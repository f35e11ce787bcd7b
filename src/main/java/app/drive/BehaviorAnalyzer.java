/*
 * Splits a time-ordered list of recognized activities into on-foot and in-vehicle intervals,
 * refines those intervals with stored location fixes, and hands each surviving one to a report
 * generator and to analytics. analyzeBehavior loads the fine locations for the window and feeds
 * each ActivityBean to two ActivitySegmenter state machines, which produce ActivityRecord
 * intervals. A fixed chain of passes then works on the records sorted by start time: drop nested
 * records, merge close vehicle records, add vehicle stretches found between walks, resolve
 * overlaps, move boundaries by location speed, drop short records and merge close walks. Each pass
 * pairs neighbours by list index, so the order of the list matters. The run ends by deleting every
 * row in the location table it read from.
 */
package app.drive;

import android.content.Context;
import android.location.Location;

import com.cydalin.geo.common.AnalyticsTracker;
import com.cydalin.geo.core.drive.bean.ActivityBean;
import com.cydalin.geo.core.drive.bean.DriveLocation;
import com.cydalin.geo.core.drive.bean.DriveLocationDatabase;
import com.cydalin.geo.core.drive.recognition.ActivityMode;

import app.log.KLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BehaviorAnalyzer {
    /**
     * Used to open the location database and passed on to the report generators.
     */
    private Context context;

    public BehaviorAnalyzer(Context ctx){
        this.context = ctx;
    }

    /**
     * Mutable interval. The passes in analyzeBehavior edit startTime and endTime in place, so one
     * object can be moved, merged into or removed across passes.
     */
    static class ActivityRecord {
        public ActivityMode mode;
        long startTime;
        long endTime;

        public ActivityRecord(long startTime, long endTime, ActivityMode activityMode){
            this.startTime = startTime;
            this.endTime = endTime;
            this.mode = activityMode;
        }

        @Override
        public String toString() {
            return "ActivityRecord{" +
                    "activityMode=" + mode +
                    ", startTime=" + DriveLocationUtils.formatTime(startTime) +
                    ", endTime=" + DriveLocationUtils.formatTime(endTime) +
                    '}';
        }
    }
    /**
     * State machine fed one bean at a time. update returns true when a segment closes; from then
     * until the next update, startTime and endTime hold that segment's bounds, which the caller
     * reads straight from the fields. A bean counts as matching if it equals the primary mode or
     * the secondary mode.
     */
    static class ActivitySegmenter{
        private ActivityMode mode;
        private ActivityMode secondaryMode;
        ActivityBean firstBean=null;
        ActivityBean lastBean=null;
        ActivityBean otherMoveBean=null;  //标识可能区间结束的时间点
        /**
         * Counts other-moving beans since the last matching bean. It resets on every matching
         * bean.
         */
        int otherMoveCount=0;
        long startTime=0;
        long endTime=0;
        /**
         * Goes up for each matching bean and down for each other-moving bean. Together with
         * stillCount, it decides whether a closed segment is reported.
         */
        int activeCount=0;
        int stillCount=0;

        private long maxGapMillis=5*60*1000; //最大间隔是5分钟
        public ActivitySegmenter(ActivityMode activityMode){
            mode = activityMode;
            // The secondary mode starts equal to the primary, so matching covers a single mode
            // until setSecondaryMode is called.
            secondaryMode = activityMode;
        }

        private boolean matchesMode(ActivityBean bean){
            return mode == bean.activityMode || secondaryMode == bean.activityMode;
        }

        static ActivityMode getMode(ActivitySegmenter segmenter){
            return segmenter.mode;
        }

        //收尾
        private boolean finishSegment(){
            // Takes the bounds from the first and last matching beans and clears firstBean, so the
            // next update starts a new segment. Example: one ON_FOOT bean followed by three
            // IN_VEHICLE beans leaves activeCount at 1-3 = -2 and stillCount at 0, so the walk
            // segment closes but returns false and is not recorded.
            startTime = firstBean.time;
            endTime = lastBean.time;
            firstBean= null;
            int existours = activeCount + stillCount;
            return existours>0 ;
        }

        public void setSecondaryMode(ActivityMode mode){
            secondaryMode = mode;
        }

        /**
         * A segment opens on the first matching bean and closes on one of three things. The first
         * is a non-matching bean more than five minutes after the last matching one. The second is
         * the third other-moving bean since the last match. The third is the bean flagged as last.
         * A matching bean never closes a segment, whatever gap precedes it.
         */
        public boolean update(ActivityBean bean, boolean last){
            // With no open segment, the bounds and activeCount are cleared before this bean is
            // examined.
            if(firstBean==null){
                startTime=0;
                endTime=0;
                activeCount=0;
            }

            if(matchesMode(bean)){
                if(firstBean==null)
                    firstBean = bean; //第一个

                lastBean = bean;
                otherMoveBean =null;
                otherMoveCount =0;
                stillCount =0;
                activeCount++; //活动个数 加1
            }

            // Non-matching beans are only counted once a segment has opened; before that they are
            // ignored.
            if(firstBean !=null){
                //首个区间定义的活动已经开始
                boolean isStill = bean.activityMode == ActivityMode.UNKNOWN || bean.activityMode == ActivityMode.STILL;
                //其他非静止的运动模式
                boolean isOtherMove = !matchesMode(bean) && !isStill ;

                if(!matchesMode(bean)){
                    if(isOtherMove)
                        activeCount--; //当前区间个数 减1

                    // The gap is measured from the last matching bean, not from the previous bean.
                    // Example: last walk bean at 10:00 and a STILL bean at 10:06 give 6 min, which
                    // exceeds 5 min, so the segment closes with its end at 10:00.
                    if(bean.time-lastBean.time>maxGapMillis) {
                        return finishSegment();
                    }
                }

                //发现静止状态点
                if(isStill){
                    stillCount++;
                }
                //发现其他运动状态点
                if(isOtherMove){
                    KLog.info(" isOtherMove ===="+DriveLocationUtils.formatTime(bean.time)+" "+ bean.activityMode);
                    otherMoveCount++;
                    otherMoveBean = bean;
                    // The end stays at the last matching bean's time, not at the time of the third
                    // other-moving bean.
                    if(otherMoveCount>=3){
                        return finishSegment();
                    }
                }

                // Closes a segment still open at the end of input, so it is not lost.
                if(last){
                    return finishSegment();
                }
            }
            return false;
        }
    }


    /**
     * Straight-line distance in metres from Location.distanceTo, which uses only latitude and
     * longitude.
     */
    private static float distanceBetween(DriveLocation driveLocation1, DriveLocation driveLocation){
        return toLocation(driveLocation1).distanceTo(toLocation(driveLocation)) ;
    }

    private static Location toLocation(DriveLocation driveLocation){
        Location location = new Location(driveLocation.mProvider);
        location.setAccuracy(driveLocation.mHAcc);
        location.setLatitude(driveLocation.mLatitude);
        location.setLongitude(driveLocation.mLongitude);
        location.setTime(driveLocation.mTime);
        location.setAltitude(driveLocation.mAltitude);
        location.setSpeed(driveLocation.mSpeed);
        return location;
    }

    /**
     * Bounds are inclusive, and the input order is kept.
     */
    private static List filterByTime(List<DriveLocation> rawList,long startTime,long endTime){
        List<DriveLocation> resultList = new LinkedList<>();
        if(!rawList.isEmpty()){
            for(DriveLocation driveLocation:rawList){
                long ts = driveLocation.mTime;
                if(ts>=startTime && ts<=endTime){
                    resultList.add(driveLocation);
                }
            }
        }
        return resultList;
    }

    /**
     * Scans the fixes inside the window against an anchor, which starts at the first fix in the
     * window. Once the current fix is more than 10 s past the anchor, it computes the speed in m/s
     * as 1000 times metres over milliseconds. Above 2 m/s it widens [ts1, ts2], and then the
     * anchor moves to the current fix. Example: anchor at 0 ms and a fix at 12000 ms that is 60 m
     * away give 5 m/s, so ts1 = 0 and ts2 = 12000. If no pair is fast enough, the record comes
     * back with both times 0; the result is null only for an empty list.
     */
    private ActivityRecord detectVehicleSegment(List<DriveLocation> rawList,long startTime,long endTime){
        long ts1 = 0;
        long ts2 = 0;
        DriveLocation driveLocation1 = null;
        if(!rawList.isEmpty()){
            for(DriveLocation driveLocation:rawList){
                long mTime = driveLocation.mTime;
                if(mTime>=startTime && mTime<=endTime){
                    if(driveLocation1==null){
                        driveLocation1 = driveLocation;
                    }
                    long time = mTime-driveLocation1.mTime;
                    if(time>10*1000){
                        float distanceTo = distanceBetween(driveLocation,driveLocation1);
                        float speed = 1000 * distanceTo / Math.abs(driveLocation.mTime-driveLocation1.mTime);
                        KLog.info("speed="+speed);
                        if(speed>2){ //速度大于2米/秒
                            if(ts1==0){
                                ts1 = driveLocation1.mTime;
                            }
                            ts2 = driveLocation.mTime;
                        }
                        driveLocation1 = driveLocation;
                    }
                }
            }
            if(startTime>0){
                return new ActivityRecord(ts1,ts2,ActivityMode.IN_VEHICLE);
            }
        }
        return null;
    }

    /**
     * Ascending by startTime. Collections.sort is stable, so records with equal starts keep their
     * current order.
     */
    private void sortByStartTime(List<ActivityRecord> list){
        Collections.sort(list,new Comparator<ActivityRecord>() {
            @Override
            public int compare(ActivityRecord record, ActivityRecord t1) {
                if(record.startTime > t1.startTime){
                    return 1;
                }else if(record.startTime < t1.startTime){
                    return -1;
                }
                return 0;
            }
        });
    }

    private long findEndTime(List<DriveLocation> locationList,long startTime,long endTime,ActivityMode mode){
        return findBoundaryTime(locationList,startTime,endTime,mode,true);
    }

    private long findStartTime(List<DriveLocation> locationList,long startTime,long endTime,ActivityMode mode){
        return findBoundaryTime(locationList,startTime,endTime,mode,false);
    }

    /**
     * Moves a boundary outward into a gap for as long as the fixes show movement at the mode's
     * speed. The scan runs forward when extending an end and over the reversed list when extending
     * a start, and abs keeps the times positive. The anchor advances only after more than 15 s and
     * more than 2 m of movement; nearer fixes are skipped without stopping the scan. Example:
     * extending a walk end from 10:00, a fix at 10:00:20 that is 25 m away gives 1.25 m/s, so ts
     * becomes 10:00:20. A later step at 3.5 m/s stops the scan.
     */
    private long findBoundaryTime(List<DriveLocation> locationList,long startTime,long endTime,ActivityMode mode,boolean getRecordEndTime){
        KLog.verbose(mode+" ==== "+DriveLocationUtils.formatTime(startTime)+"--"+DriveLocationUtils.formatTime(endTime)+" getRecordEndTime="+getRecordEndTime);
        List<DriveLocation> list = filterByTime(locationList,startTime,endTime);
        long ts = 0;
        if(getRecordEndTime){
            // Defaults to the bound being extended, so if no step qualifies, or the mode is
            // neither walk nor vehicle, the boundary stays where it was.
            ts = startTime;
        }else{  //如果是需要找到起始时间， 则要反向查询。 这样可以在最后一个定位异常的地方停止
            Collections.reverse(list);
            ts = endTime;
        }
        if(!list.isEmpty()){
            DriveLocation driveLocation1 = null;
            for(DriveLocation driveLocation:list){
                if(driveLocation1==null){
                    driveLocation1 = driveLocation;
                }
                float distanceTo = distanceBetween(driveLocation,driveLocation1);
                long time = Math.abs(driveLocation.mTime-driveLocation1.mTime);
                if(time>15 * 1000){
                    float speed = 1000 * distanceTo / time;
                    if(distanceTo>2){ //定位点变化距离大于2米
                        if(mode==ActivityMode.ON_FOOT){
                            if(getRecordEndTime){
                                if(speed>0.3F && speed<1.5F){  //认为是步行
                                    ts = driveLocation.mTime;
                                }else{
                                    break;
                                }
                            }else{
                                if(speed>0.3F && speed<1.5F){  //认为是步行
                                    ts = driveLocation.mTime;
                                }else{
                                    break;
                                }
                            }
                        }else if(mode==ActivityMode.IN_VEHICLE){
                            if(getRecordEndTime){
                                if(speed>0.9F){  //认为是外出运动
                                    ts = driveLocation.mTime;
                                }else{
                                    break;
                                }
                            }else{
                                if(speed>0.5F){  //认为是外出运动
                                    ts = driveLocation.mTime;
                                }else{
                                    break;
                                }
                            }
                        }
                        driveLocation1 = driveLocation;
                    }
                }
            }
        }
        KLog.verbose(mode+"  "+DriveLocationUtils.formatTime(ts)+" ## "+DriveLocationUtils.formatTime(startTime)+"--"+DriveLocationUtils.formatTime(endTime)+" getRecordEndTime="+getRecordEndTime);
        return ts;
    }



    /**
     *
     * @param activityBeanList  需要进行activityBean 数据
     */
    public void analyzeBehavior(long begin, long end, List<ActivityBean> activityBeanList) {
        // The database is closed right after the read. All later passes use this in-memory list.
        DriveLocationDatabase db = DriveLocationDatabase.getDb(context);
        List<DriveLocation> driveLocationList = db.locationDao().getFineAll(begin, end);
        db.close();

        ActivitySegmenter walkSegmenter = new ActivitySegmenter(ActivityMode.ON_FOOT);
        ActivitySegmenter vehicleSegmenter = new ActivitySegmenter(ActivityMode.IN_VEHICLE);
        // Bicycle beans count toward vehicle segments.
        vehicleSegmenter.setSecondaryMode(ActivityMode.BICYCLE);

        List<ActivityRecord> activityList = new LinkedList<>();

        // Each bean goes to both segmenters, so a walk bean is "other movement" for the vehicle
        // segmenter and the reverse.
        for(int i=0;i<activityBeanList.size();i++){
            boolean last = false;
            if(activityBeanList.size()-1==i){
                last=true;
            }
            //遍历ActivityBean链表
            ActivityBean bean = activityBeanList.get(i);
            //步行分析
            if(walkSegmenter.update(bean,last)){
                logBehaviorCheck(walkSegmenter);
                activityList.add(new ActivityRecord(walkSegmenter.startTime,walkSegmenter.endTime,ActivityMode.ON_FOOT));
            }

            //外出运动分析
            if(vehicleSegmenter.update(bean,last)){
                logBehaviorCheck(vehicleSegmenter);
                activityList.add(new ActivityRecord(vehicleSegmenter.startTime,vehicleSegmenter.endTime,ActivityMode.IN_VEHICLE));
            }
        }

        sortByStartTime(activityList);

        KLog.info("11distanceTo="+activityList);
        List<ActivityRecord> removeList = new LinkedList<>();
        // Compares neighbours in the sorted list. A record lying strictly inside its predecessor
        // is dropped. Two vehicle records that start less than an hour apart merge: the later one
        // takes the earlier start and keeps its own end. Example: 10:00–10:20 and 10:40–11:00
        // become 10:00–11:00.
        for(int i=0,j=1;j<activityList.size();i++,j++){
            ActivityRecord activityRecord1 = activityList.get(i);
            ActivityRecord activityRecord = activityList.get(j);
            if(activityRecord1.startTime<activityRecord.startTime && activityRecord1.endTime>activityRecord.endTime){
                removeList.add(activityRecord);
                continue;
            }
            //相邻的记录合并
            if(ActivityMode.IN_VEHICLE==activityRecord1.mode && activityRecord1.mode==activityRecord.mode
                    && Math.abs(activityRecord.startTime-activityRecord1.startTime) < 1 * 60 * 60 * 1000
                    ){
                activityRecord.startTime = activityRecord1.startTime;
                removeList.add(activityRecord1);
            }
        }
        activityList.removeAll(removeList);


        List<ActivityRecord> upgradeList = new LinkedList<>();

        // A gap of 2 min to 1 h between two walk records is searched for vehicle motion. Example:
        // a walk ending at 10:00 and the next starting at 10:30 leave a 30 min gap, which is
        // searched.
        for(int i=0,j=1;j<activityList.size();i++,j++) {
            ActivityRecord activityRecord1 = activityList.get(i);
            ActivityRecord activityRecord = activityList.get(j);
            long differ = activityRecord.startTime - activityRecord1.endTime;
            boolean timeBool = differ > 2 * 60 * 1000 && differ < 60 * 60 * 1000;  //外出运动发生的时间段
            //相邻的记录分析
            if(ActivityMode.ON_FOOT==activityRecord1.mode && activityRecord1.mode==activityRecord.mode
                    && timeBool
                    ){
                //分析步行时间段之间的状态。 判断是否是外出行动
                ActivityRecord activityRecord2 = detectVehicleSegment(driveLocationList,activityRecord1.endTime,activityRecord.startTime);
                if(activityRecord2!=null) {
                    List<DriveLocation> segmentLocationlist = filterByTime(driveLocationList, activityRecord2.startTime, activityRecord2.endTime);
                    long duration = activityRecord2.endTime-activityRecord2.startTime;
                    long distance = DriveLocationUtils.calculateTotalDistance(segmentLocationlist);
                    float averageSpeed = DriveLocationUtils.calculateSpeed(distance,duration);
                    KLog.debug("averageSpeed="+averageSpeed+" driveRecordDistance="+distance);
                    // The found stretch is added only if it covers more than 100; a low average
                    // speed relabels it as a walk instead of discarding it.
                    if(distance>100){
                        upgradeList.add(activityRecord2);
                        if(averageSpeed<1.5){
                            activityRecord2.mode = ActivityMode.ON_FOOT;
                        }
                    }
                }
            }
        }
        if(!upgradeList.isEmpty()) {
            // Re-sorting is needed because every later pass pairs neighbours by index.
            activityList.addAll(upgradeList);  //加入外出行动的行为。 然后重新排序
            sortByStartTime(activityList);
        }

        //去除重叠
        for(int i=0,j=1;j<activityList.size();i++,j++){
            ActivityRecord activityRecord1 = activityList.get(i);
            ActivityRecord activityRecord = activityList.get(j);
            if(activityRecord.startTime < activityRecord1.endTime){
                //根据时间排序 后一个动作的起始时间可能早于前一个动作的结束时间
                long previousEnd = activityRecord1.endTime;
                activityRecord1.endTime = activityRecord.startTime;
                activityRecord.startTime = previousEnd;
            }
        }

        //缩短间隙
        for(int i=0,j=1;j<activityList.size();i++,j++) {
            ActivityRecord activityRecord1 = activityList.get(i);
            ActivityRecord activityRecord = activityList.get(j);
            if (activityRecord.startTime > activityRecord1.endTime) {
                activityRecord1.endTime = findEndTime(driveLocationList,activityRecord1.endTime,activityRecord.startTime,activityRecord1.mode);
                activityRecord.startTime = findStartTime(driveLocationList,activityRecord1.endTime,activityRecord.startTime,activityRecord.mode);
            }
        }

        //修剪边界
        if(!activityList.isEmpty()) {
            ActivityRecord activityRecord1 = activityList.get(0);
            activityRecord1.startTime = findStartTime(driveLocationList,begin,activityRecord1.startTime,activityRecord1.mode);
            ActivityRecord activityRecord2 = activityList.get(activityList.size() - 1);
            activityRecord2.endTime = findEndTime(driveLocationList,activityRecord2.endTime,end,activityRecord2.mode);
        }

        //如果动作持续时间不小于2分钟 则保留动作。 否则舍去
        //如果持续行走动作不小于2分钟 则保留
        {
            // Any record shorter than 2 minutes is dropped, whatever its mode.
            List<ActivityRecord> downgradeList = new LinkedList<>();
            for(int i=0;i<activityList.size();i++) {
                ActivityRecord activityRecord1 = activityList.get(i);
                if(ActivityMode.ON_FOOT==activityRecord1.mode) {
                    if(activityRecord1.endTime-activityRecord1.startTime<120*1000){
                        downgradeList.add(activityRecord1);
                    }
                }else{
                    if(activityRecord1.endTime-activityRecord1.startTime<120*1000){
                        downgradeList.add(activityRecord1);
                    }
                }
            }
            if(!downgradeList.isEmpty()){
                activityList.removeAll(downgradeList);
                downgradeList.clear();
            }
        }

        {
            //行走动作。  前后间隔小于2分钟的合成一次
            List<ActivityRecord> removeList2 = new LinkedList<>();
            // Walk records less than 2 min apart merge into the later record. abs means a small
            // overlap merges as well.
            for(int i=0,j=1;j<activityList.size();i++,j++) {
                ActivityRecord activityRecord = activityList.get(i);
                ActivityRecord nextActivityRecord = activityList.get(j);
                //合并个别的小区间
                if(ActivityMode.ON_FOOT == activityRecord.mode
                        && activityRecord.mode == nextActivityRecord.mode
                        && Math.abs(nextActivityRecord.startTime -activityRecord.endTime)<120*1000){
                    nextActivityRecord.startTime = activityRecord.startTime;
                    removeList2.add(activityRecord);
                }
            }
            activityList.removeAll(removeList2);
        }

        KLog.info("22distanceTo="+activityList);

        KLog.info("ActivityBehaviorTest.isTest()="+ ActivityRecordManager.INSTANCE.isActive());

        // Only walk and vehicle records are checked; any other mode is skipped.
        for(int i=0;i<activityList.size();i++){
            ActivityRecord activityRecord1 = activityList.get(i);
            if(activityRecord1.mode == ActivityMode.ON_FOOT){
                checkFootBehavior(driveLocationList,activityRecord1.startTime,activityRecord1.endTime);
            }else if(activityRecord1.mode == ActivityMode.IN_VEHICLE){
                checkVehicleBehavior(driveLocationList,activityRecord1.startTime,activityRecord1.endTime);
            }
        }

        //清除掉 所有的缓存
        DriveLocationDatabase db2 = DriveLocationDatabase.getDb(context);
        db2.locationDao().deleteAll();
        db2.close();

    }

    /**
     * A report is generated only when the record is longer than 2 minutes and its distance is over
     * 200. The analytics event is sent only when ActivityRecordManager is not active, with the
     * duration converted to seconds.
     */
    public void checkVehicleBehavior(List<DriveLocation> driveLocationList,long startTime,long endTime){
        long duration2 = endTime - startTime;
        List<DriveLocation> driveLocationList2 = filterByTime(driveLocationList, startTime, endTime);
        //Found Max Speed in DriveRecord
        float maxSpeed = DriveLocationUtils.getMaxSpeed(driveLocationList2);

        long distance2 = DriveLocationUtils.calculateTotalDistance(driveLocationList2);
        float avgSpeed = DriveLocationUtils.calculateSpeed(distance2, duration2);
        boolean result = false;

        if(duration2>120 * 1000 && distance2>200){
            DriveRecorder driveRecorder = new DriveRecorder();
            driveRecorder.generateReport(context, startTime, endTime);
            KLog.info("onBehaviorCheck="+DriveLocationUtils.formatTime(startTime)+" "+DriveLocationUtils.formatTime(endTime)+" distance="+distance2+" maxSpeed="+maxSpeed+" averageSpeed="+avgSpeed);
            result = true;
        }else{
            KLog.info("BAD "+"onBehaviorCheck="+DriveLocationUtils.formatTime(startTime)+" "+DriveLocationUtils.formatTime(endTime)+" distance="+distance2+" maxSpeed="+maxSpeed+" averageSpeed="+avgSpeed);
            result = false;
        }

        if(!ActivityRecordManager.INSTANCE.isActive()){
            try {
                JSONObject object = new JSONObject();
                object.put("drive_time", duration2/1000);
                object.put("drive_distance", distance2);
                object.put("top_speed", maxSpeed);
                object.put("activity_mode", ActivityMode.IN_VEHICLE.name());
                object.put("Result", result);
                AnalyticsTracker.getInstance().trackEvent("EventRecordPre", object);
            } catch (JSONException e) {
                KLog.error(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Uses DriveRecordGenerator's filtered distance and maximum distance. A report needs a
     * duration over 2 minutes, a filtered distance over 100 and a maximum distance over 80.
     */
    public void checkFootBehavior(List<DriveLocation> driveLocationList,long startTime,long endTime){
        long duration2 = endTime - startTime;
        List<DriveLocation> driveLocationList2 = filterByTime(driveLocationList, startTime, endTime);

        long distance5 = DriveRecordGenerator.calcFilteredDistance(driveLocationList2);
        long maxDistance = DriveRecordGenerator.calcMaxDistance(driveLocationList2);
        boolean result = false;
        if(duration2> 120 * 1000 && distance5>100 && maxDistance > 80){
            DriveRecordGenerator driveRecorder = new DriveRecordGenerator();
            driveRecorder.generateReport(context, startTime, endTime);
            KLog.info("foot onBehaviorCheck="+DriveLocationUtils.formatTime(startTime)+" "+DriveLocationUtils.formatTime(endTime)+" maxDistance="+maxDistance+"  distance2="+distance5);
            result = true;
        }else{
            KLog.info("bad foot onBehaviorCheck="+DriveLocationUtils.formatTime(startTime)+" "+DriveLocationUtils.formatTime(endTime)+" maxDistance="+maxDistance+"  distance2="+distance5);
            result = false;
        }

        if(!ActivityRecordManager.INSTANCE.isActive()){
            try {
                JSONObject object = new JSONObject();
                object.put("drive_time", duration2/1000);
                object.put("drive_distance", distance5);
                object.put("max_distance", maxDistance);
                object.put("activity_mode", ActivityMode.ON_FOOT.name());
                object.put("Result", result);
                AnalyticsTracker.getInstance().trackEvent("EventRecordPre", object);
            } catch (JSONException e) {
                KLog.error(e.getLocalizedMessage());
            }
        }
    }

    public void logBehaviorCheck(ActivitySegmenter segmenter){
        KLog.info(ActivitySegmenter.getMode(segmenter)+" BehaviorCheck===="+DriveLocationUtils.formatTime(segmenter.startTime)+" "+DriveLocationUtils.formatTime(segmenter.endTime));
    }
}
