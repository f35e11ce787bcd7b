/*
 * Turns text log lines into ActivityBean records that hold an ActivityMode and an
 * epoch-millisecond time. Three line parsers pick lines by different markers. Each reads the token
 * after "mode=" as the mode name, and the text before a fixed marker as a clock time, which it
 * prefixes with the caller's day string before parsing. The three read methods stream a UTF-8 file
 * line by line through one of these parsers. They keep only beans whose time falls inside an
 * inclusive window.
 */
package app.drive;

import android.util.Log;

import com.cydalin.geo.core.drive.bean.ActivityBean;
import com.cydalin.geo.core.drive.recognition.ActivityMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class ActivityLogParser {

    /**
     * Returns null unless the line has "exact=true" and no "custom_exact". The mode is the text
     * after the first "mode=" up to the next space. A passing line without "mode=" makes split
     * return one element, and the [1] index throws ArrayIndexOutOfBoundsException. For example,
     * today "2020-05-01" and a line starting "08:15:30 " before the marker give "2020-05-01
     * 08:15:30 ", which parseTime reads as that local time.
     */
    public static ActivityBean parseExactActivity(String logLine, String today){
        if(logLine.contains("exact=true") && !logLine.contains("custom_exact")){
            ActivityBean activityBean = new ActivityBean();
            activityBean.activityMode = ActivityLogParser.parseActivityMode(logLine.split("mode=")[1].split(" ")[0]);
            activityBean.time = ActivityLogParser.parseTime(today+" "+logLine.split("SeeU-drive_help")[0]);
            return activityBean;
        }
        return null;
    }

    /**
     * Selects custom lines only. The time prefix is cut at the first occurrence of a shorter
     * marker than the one the other two parsers split on.
     */
    public static ActivityBean parseCustomActivity(String logLine, String today){
        if(logLine.contains("custom_exact")){
            ActivityBean activityBean = new ActivityBean();
            activityBean.activityMode = ActivityLogParser.parseActivityMode(logLine.split("mode=")[1].split(" ")[0]);
            activityBean.time = ActivityLogParser.parseTime(today+" "+logLine.split("SeeU")[0]);
            return activityBean;
        }
        return null;
    }

    /**
     * Looser than parseExactActivity: any "exact=" value, including "exact=false", is accepted,
     * while custom lines are still excluded.
     */
    public static ActivityBean parseLooseExactActivity(String logLine, String today){
        if(logLine.contains("exact=") && !logLine.contains("custom_exact")){
            ActivityBean activityBean = new ActivityBean();
            activityBean.activityMode = ActivityLogParser.parseActivityMode(logLine.split("mode=")[1].split(" ")[0]);
            activityBean.time = ActivityLogParser.parseTime(today+" "+logLine.split("SeeU-drive_help")[0]);
            return activityBean;
        }
        return null;
    }

    /**
     * Needs an exact, case-sensitive match with a constant name. Any other text, including an
     * empty string, yields UNKNOWN instead of the exception that ActivityMode.valueOf would throw.
     */
    public static ActivityMode parseActivityMode(String logLine){
        ActivityMode[] modes = ActivityMode.values();
        for (ActivityMode mode:modes) {
            if(mode.name().equals(logLine)){
                return mode;
            }
        }
        return ActivityMode.UNKNOWN;
    }

    /**
     * A directory, a missing file or a read error all give an empty or partial list; the error is
     * logged, not thrown. Beans parsed before an IOException stay in the result. The bounds are
     * inclusive: with startTime 1000 and endTime 2000, beans at 1000 and at 2000 are both kept.
     * Lines whose time failed to parse carry time 0, so they drop out unless startTime is at most
     * 0.
     */
    public static List<ActivityBean> readExactActivities(String file,String today,long startTime,long endTime){
        File file1 = new File(file);
        List<String> readString = new LinkedList<>();
        List<ActivityBean> resultList = new LinkedList<>();
        if(!file1.isDirectory()){
            try (FileInputStream inputStream = new FileInputStream(file1)) {
                InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while((line=bufferedReader.readLine())!=null){
                    ActivityBean activityBean = ActivityLogParser.parseExactActivity(line, today);
                    if(activityBean!=null){
                        if(activityBean.time>=startTime && activityBean.time<=endTime) {
                            resultList.add(activityBean);
                        }
                    }
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return resultList;
    }

    /**
     * Same read-filter-window flow as readExactActivities, but lines go through
     * parseCustomActivity.
     */
    public static List<ActivityBean> readCustomActivities(String file,String today,long startTime,long endTime){
        File file1 = new File(file);
        List<String> readString = new LinkedList<>();
        List<ActivityBean> resultList = new LinkedList<>();
        if(!file1.isDirectory()){
            try (FileInputStream inputStream = new FileInputStream(file1)) {
                InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while((line=bufferedReader.readLine())!=null){
                    ActivityBean activityBean = ActivityLogParser.parseCustomActivity(line, today);
                    if(activityBean!=null){
                        if(activityBean.time>=startTime && activityBean.time<=endTime) {
                            resultList.add(activityBean);
                        }
                    }
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return resultList;
    }

    /**
     * Same flow again, with parseLooseExactActivity selecting the lines.
     */
    public static List<ActivityBean> readLooseExactActivities(String file,String today,long startTime,long endTime){
        File file1 = new File(file);
        List<String> readString = new LinkedList<>();
        List<ActivityBean> resultList = new LinkedList<>();
        if(!file1.isDirectory()){
            try (FileInputStream inputStream = new FileInputStream(file1)) {
                InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while((line=bufferedReader.readLine())!=null){
                    ActivityBean activityBean = ActivityLogParser.parseLooseExactActivity(line, today);
                    if(activityBean!=null){
                        if(activityBean.time>=startTime && activityBean.time<=endTime) {
                            resultList.add(activityBean);
                        }
                    }
                }
                inputStream.close();
            } catch (FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
            }
        }
        return resultList;
    }


    /**
     * The formatter gets no zone or locale, so it uses the device defaults, and a new one is built
     * on every call. DateFormat.parse ignores any text after the seconds field. Unparseable text
     * returns 0, which callers then treat as a real epoch time.
     */
    public static long parseTime(String time){
        SimpleDateFormat cc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date parse = cc.parse(time);
            return parse.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
