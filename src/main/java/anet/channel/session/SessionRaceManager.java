package anet.channel.session;

import android.content.Context;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.Session;
import anet.channel.request.Request;
import anet.channel.statist.RequestStatistic;
import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.IPConnStrategy;
import anet.channel.strategy.StrategySerializeHelper;
import anet.channel.strategy.utils.AmdcThreadPoolExecutor;
import anet.channel.util.ALog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Handles session race scoring, persistence, and score calculation.
 */
public class SessionRaceManager {
    private static final String TAG = "awcn.SessionRaceManager";

    private static final String DEFAULT_RACE_FOLDER_NAME = "awcn_race";
    private static final String DEFAULT_SESSION_SCORE_FILE_NAME = "session_score";

    private static final int SCORE_RECORD_MAX_SIZE = 1000;
    private static final int SCORE_RECORD_FILE_SIZE = 100;

    private static volatile SessionRaceManager instance;
    private static File   raceRecordFolder;

    // Score history per session uniqueId.
    Map<Integer, LinkedList<ScoreRecord>> sessionScoreRecords = new LinkedHashMap<>();

    private volatile boolean hasRestore = false;
    long lastPersistentTime = 0;

    private SessionRaceManager() {
        init(GlobalAppRuntimeInfo.getContext());
    }

    public static SessionRaceManager getInstance() {
        // Double-checked locking; the volatile field ensures other threads see a fully constructed
        // instance.
        if (instance == null) {
            synchronized (SessionRaceManager.class) {
                if (instance == null) {
                    instance = new SessionRaceManager();
                }
            }
        }
        return instance ;
    }

    /**
     * Add a new score until per session limit.
     */
    private synchronized void addScoreRecord(Session session, ScoreRecord scoreRecord) {
        //1. add to sessionScoreRecords
        int uniqueId = getUniqueId(session);
        // 0 means there is no connection info or the strategy is not an IPConnStrategy. Such
        // sessions are never scored.
        if (uniqueId == 0) {
            return;
        }
        LinkedList<ScoreRecord> scoreRecords = sessionScoreRecords.remove(uniqueId);
        if (scoreRecords == null) {
            scoreRecords = new LinkedList<>();
        }
        sessionScoreRecords.put(uniqueId, scoreRecords);

        //keep fewer than 10 sessions by dropping the earliest inserted ones, to limit the memory usage
        if (sessionScoreRecords.size() >= 10) {
            Iterator<Integer> it = sessionScoreRecords.keySet().iterator();
            // Eviction follows insertion order. The current session's list was just put last, so
            // it survives, and the map ends with at most 9 sessions. A reused session is moved to
            // the end.
            while (sessionScoreRecords.size() >= 10) {
                it.next();
                it.remove();
            }
        }

        // Holds each session to at most 1000 records after the add, dropping the oldest first.
        // This also trims lists that grew past the cap when history was merged in.
        while (scoreRecords.size() >= SCORE_RECORD_MAX_SIZE) {
            scoreRecords.removeFirst();
        }
        scoreRecords.add(scoreRecord) ;

        ALog.i(TAG, "addScoreRecord ", session.mSeq, "record", String.format("%.4f",scoreRecord.requestScore), "totalRecord", scoreRecords.size());
    }

    /**
     * real Calculate score for a single request
     */
    private double calcRequestScoreInner(long serverCost) {
        // A zero cost counts as a perfect score. Negative costs never reach here, because the
        // caller drops them.
        if (serverCost <= 0) {
            return 1.0;
        }
        double mean = SessionRaceContents.getNetMean();
        double p90 = SessionRaceContents.getNetP90();
        double p95 = SessionRaceContents.getNetP95();
        double p99 = SessionRaceContents.getNetP99();
        // In range (0, mean], scores gradually fall from ~1 to 0.9, where the next range starts
        if (serverCost <= mean) {
            // At serverCost == mean this gives exp(ln 0.9) = 0.9; at half the mean, 0.9^0.25 ≈
            // 0.974.
            return 1.0 * Math.exp(Math.log(0.9) * Math.pow((serverCost / mean), 2));
        }
        // Above the mean, handle 3 segments: [mean,p90], [p90,p95], [p95,p99]
        if (serverCost <= p90) {
            // In range [mean, p90], score from ~0.9 to ~0.8
            double rate = (serverCost - mean) * 0.1 / (p90 - mean);
            return 0.9 - rate;
        }

        if (serverCost <= p95) {
            // In range [p90, p95], score from ~0.8 to ~0.7
            double rate = (serverCost - p90) * 0.1 / (p95 - p90);
            return 0.8 - rate;
        }

        if (serverCost <= p99) {
            // In range [p95, p99], score from ~0.7 to ~0.5
            double rate = (serverCost - p95) * 0.2 / (p99 - p95);
            return 0.7 - rate;
        }

        // In range [>p99, +∞), score from 0.5 down to 0
        double rate = (serverCost - p99) * 0.1 / 1000; //5000ms after p99 to reach 0
        return Math.max(0, 0.5 - rate);
    }

    private static boolean checkFolderExistOrCreate(File path) {
        // if target path is exist
        if (path != null && !path.exists()) {
            // mkdir
            return path.mkdir();
        }
        return true;
    }

    public static int getUniqueId(Session session) {
        if (session == null || session.getConnInfo() == null) {
            return 0;
        }
        IConnStrategy strategy = session.getConnInfo().strategy;
        if (strategy instanceof IPConnStrategy) {
            return ((IPConnStrategy) strategy).getUniqueId();
        }
        return 0;
    }

    public static File getRaceRecordFile(String fileName) {
        checkFolderExistOrCreate(raceRecordFolder);
        return new File(raceRecordFolder, fileName);
    }

    private void init(Context context) {
        try {
            if (context == null) {
                return;
            }
            // store serialized files in /data/data/pkg/files/awcn_race_env
            raceRecordFolder = new File(context.getFilesDir(), DEFAULT_RACE_FOLDER_NAME + "_" + GlobalAppRuntimeInfo.getEnv());
            // Create directories
            if (!checkFolderExistOrCreate(raceRecordFolder)) {
                ALog.e(TAG, "create directory failed!!!", null, "dir", raceRecordFolder.getAbsolutePath());
                return;
            }
        } catch (Throwable e) {
            ALog.e(TAG, "SessionRaceManager initialize failed!!!", null, e);
        }
    }

    /**
     * Persist sessionScoreRecords to disk.
     */
    private synchronized boolean persistScoreInner() {
        if (sessionScoreRecords.isEmpty()) {
            return true;
        }

        //1. remove the session not used within the strategy available period, to reduce persistent store data and reach the expired effect
        Iterator<LinkedList<ScoreRecord>> it = sessionScoreRecords.values().iterator();
        while (it.hasNext()) {
            LinkedList<ScoreRecord> records = it.next();
            if (records != null && !records.isEmpty()) {
                // Only the newest (last) record's age decides expiry. Empty or null lists are
                // kept.
                if (records.getLast() != null && System.currentTimeMillis() - records.getLast().timestamp > StrategySerializeHelper.getStrategyAvailablePeriod()) {
                    it.remove();  // Use iterator to remove
                }
            }
        }

        //2. to reduce persistent store data, here fix a global count-limit
        HashMap<ScoreRecord, LinkedList<ScoreRecord>> records2Remove = new HashMap<>();
        ArrayList<ScoreRecord> allRecords = new ArrayList<>();

        // Collect all records
        int totalSize = 0;
        for (LinkedList<ScoreRecord> records : sessionScoreRecords.values()) {
            if (records != null && !records.isEmpty()) {
                totalSize += records.size();
                for (ScoreRecord record : records) {
                    allRecords.add(record);
                    // Maps each record to the list that owns it, so an old record can be removed
                    // from the right session after the global sort. ScoreRecord does not override
                    // equals or hashCode, so lookups here and in records.remove match the same
                    // instance only.
                    records2Remove.put(record, records);
                }
            }
        }
        // The cap applies across all sessions together. With lists of 60, 50 and 20 records, 130
        // exceed 100, so the 30 oldest are dropped wherever they sit. A list can end up empty and
        // still stays in the map and in the file.
        if (totalSize > SCORE_RECORD_FILE_SIZE) {
            // Sort by timestamp in descending order (newest first)
            // Use Long.compare to compare timestamps safely
            Collections.sort(allRecords, new Comparator<ScoreRecord>() {
                @Override
                public int compare(ScoreRecord r1, ScoreRecord r2) {
                    return Long.compare(r2.timestamp, r1.timestamp);
                }
            });

            // Remove oldest records beyond the file size limit
            int toRemove = totalSize - SCORE_RECORD_FILE_SIZE;
            // Trimming changes the live map, not just what is written, so later scores also see
            // fewer records.
            for (int i = SCORE_RECORD_FILE_SIZE; i < allRecords.size(); i++) {
                ScoreRecord oldRecord = allRecords.get(i);
                LinkedList<ScoreRecord> records = records2Remove.get(oldRecord);
                if (records != null) {
                    records.remove(oldRecord);
                }
            }

            ALog.i(TAG, "apply global size limit for score records.", null, "totalBefore", totalSize, "kept", SCORE_RECORD_FILE_SIZE, "removed", toRemove);
        }

        //3. persist to the local file
        File file = getRaceRecordFile(DEFAULT_SESSION_SCORE_FILE_NAME);
        FileOutputStream fos = null;
        boolean success = true;
        try {
            fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
            oos.writeObject(sessionScoreRecords);
            oos.flush();
            oos.close();
            ALog.i(TAG, "评分记录写到本地完成.", null, "file", file.getAbsoluteFile(), "scoreCnt", sessionScoreRecords.size());
        } catch (Exception e) {
            success = false;
            ALog.e(TAG, "persist fail. ", null, e, "file", file.getName());
            try {
                // Removes a partly written file so that restoreScoreInner does not read a
                // truncated stream.
                if (file.exists()) {
                    file.delete();
                }
            } catch (Throwable ignore) {}
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
        return success;
    }

    static synchronized void removeInvalidFile() {
        File file = getRaceRecordFile(DEFAULT_SESSION_SCORE_FILE_NAME);
        if (file == null) {
            return;
        }

        long lastModified = file.lastModified();
        // A missing file reports lastModified 0, so it counts as expired and delete is a no-op.
        if (System.currentTimeMillis() - lastModified > StrategySerializeHelper.getStrategyAvailablePeriod()) {
            // remove file
            ALog.i(TAG, "移除过期的文件", null, "file", file.getName(), "lastModified", file.lastModified());
            try {
                file.delete();
            } catch (Exception e) {
                ALog.e(TAG, "delete failed.", null);
            }
        }
    }

    /**
     * Restore sessionScoreRecords from disk.
     *
     */
    private synchronized boolean restoreScoreInner() {
        Map<Integer, LinkedList<ScoreRecord>> mapScoreHistory = null;
        File file = getRaceRecordFile(DEFAULT_SESSION_SCORE_FILE_NAME);

        FileInputStream fis = null;
        try {
            //check the file exists
            if (!file.exists()) {
                ALog.w(TAG, "file not exist.", null, "file", file.getName());
                return false;
            }

            long start = System.currentTimeMillis();

            //1. read the serialized records
            fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
            Object readObject = ois.readObject();
            mapScoreHistory = (Map<Integer, LinkedList<ScoreRecord>>) readObject;
            ois.close();

            long cost = System.currentTimeMillis() - start;
            ALog.i(TAG, "评分记录文件读取完成.", null, "file", file.getAbsoluteFile(), "mapCnt", mapScoreHistory.size(), "cost", cost);
        } catch (Throwable e) {
            ALog.w(TAG, "restore file fail.", null, e);
            // A file that cannot be read or cast is deleted so later restores do not fail on it
            // again.
            if(file.exists()) {
                file.delete();
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }

        // merge the HistScoreRecords to recent recording
        boolean success = false;
        if (mapScoreHistory != null) {
            success = true;
            for (Map.Entry<Integer, LinkedList<ScoreRecord>> entry : mapScoreHistory.entrySet()) {
                Integer key = entry.getKey();
                LinkedList<ScoreRecord> value = entry.getValue();
                if (sessionScoreRecords.containsKey(key)) {
                    LinkedList<ScoreRecord> scoreRecords = sessionScoreRecords.get(key);
                    int currScoreCnt = scoreRecords.size();

                    //to keep last records at tail, prepend history from newest to oldest
                    Iterator<ScoreRecord> historyIt = value.descendingIterator();
                    while (historyIt.hasNext()) {
                        // A merged list can go over the per-session cap until the next add for
                        // that key trims it.
                        scoreRecords.addFirst(historyIt.next());
                    }
                    ALog.i(TAG, "评分历史纪录和当前记录合并完成.", String.valueOf(key), "currScoresCnt", currScoreCnt, "historyScoresCnt", value.size());
                } else {
                    //currenty no record in this session, just set history records
                    sessionScoreRecords.put(key, value);
                    ALog.i(TAG, "评分历史纪录填充完成.", String.valueOf(key), "historyScoresCnt", value.size());
                }
            }
        }
        return success;
    }

    /**
     * Calculate smoothed score for the session.
     *
     * @param uniqueId is the unique id of the session
     * @return smoothed score value (0.0-1.0), or -1 if there are no records
     */
    public synchronized double calculateSmoothedScore(int uniqueId) {
        LinkedList<ScoreRecord> scoreRecords = sessionScoreRecords.get(uniqueId);
        if (scoreRecords == null || scoreRecords.isEmpty()) {
            // -1 means no data. A real score is never negative, because the request scores are
            // clamped at 0.
            return -1;
        }

        double confidence = calculateConfidence(scoreRecords);
        double lastScore = scoreRecords.getLast().requestScore;

        double meanScore = calculateMeanScore(scoreRecords);

        // High confidence leans on the mean, low confidence on the latest score. Example:
        // confidence 0.8, mean 0.7, last 0.5 gives 0.56 + 0.1 = 0.66.
        double smoothedScore = confidence * meanScore + (1 - confidence) * lastScore;
        smoothedScore = Math.round(smoothedScore * 10000) / 10000.0;
        ALog.i(TAG, "getSmoothedScore ", null, "smoothScore", String.format("%.4f", smoothedScore), "confidence", String.format("%.4f", confidence), "lastSrore", String.format("%.4f", lastScore), "meanSrore", String.format("%.4f", meanScore) ,"totalRecord", scoreRecords.size());

        return smoothedScore;
    }

    /**
     * Calculate the mean score of the records.
     *
     * @return mean score value (0-1)
     */
    private double calculateMeanScore( LinkedList<ScoreRecord> scoreRecords) {
        double sum = 0.0;
        for (ScoreRecord record : scoreRecords) {
            sum += record.requestScore;
        }
        double meanScore = sum / scoreRecords.size();
        return meanScore;
    }

    /**
     * Calculates the confidence score for the session.
     *
     * The confidence score is calculated based on:
     * 1. The consistency of the scores
     * 2. The time decay factor
     *
     * @return The final confidence score (0.0-1.0), the mean of consistency and time decay.
     */
    private double calculateConfidence(LinkedList<ScoreRecord> records) {
        // Calculate consistency of scores
        double consistency = calculateConsistency(records);

        // Calculate time decay factor
        double timeDecay = calculateTimeDecay(records);

        ALog.d(TAG, "calculateConfidence ", null, "consistency", consistency, "timeDecay", timeDecay);
        // With one record both parts are 1.0, so the smoothed score equals that record's score.
        double confidence = 0.5 * consistency + 0.5 * timeDecay;
        return confidence;
    }

    /**
     * Calculates the consistency of scores in the session.
     *
     * The consistency is calculated based on:
     * 1. The standard deviation of scores
     * 2. The mean score value
     *
     * @return Consistency score between 0.0 and 1.0, where higher values indicate more consistent scores
     */
    private double calculateConsistency(LinkedList<ScoreRecord> records) {
        int count = records.size();
        if (count < 2) {
            return 1.0;
        }

        // Calculate sum and sum of squares
        double sum = 0.0;
        double sumSquareSquare = 0.0;
        for (ScoreRecord item : records) {
            sum += item.requestScore;
            sumSquareSquare += Math.pow(item.requestScore, 2);
        }

        // Calculate mean
        double mean = sum / count;

        // Calculate variance: Var = (sum(x^2)/n) - mean^2
        double sqrtV = Math.max((sumSquareSquare / count) - Math.pow(mean, 2), 0.0);

        // Calculate standard deviation
        double std = Math.sqrt(sqrtV);

        // Calculate consistency score
        double consistency = 1.0 / (1.0 + std / mean);
        return consistency;
    }

    /**
     * Calculates the time decay factor for the session scores.
     *
     * The time decay is calculated based on:
     * 1. The time difference between first and last score
     * 2. A configurable time window
     *
     * @return Time decay factor between 0.0 and 1.0, where higher values indicate a shorter span between first and last score
     */
    private double calculateTimeDecay(LinkedList<ScoreRecord> records) {
        if (records.size() < 2) {
            return 1.0;
        }

        long firstTime = records.getFirst().timestamp;
        long lastTime = records.getLast().timestamp;

        // Calculate time decay factor
        double timeDecay = Math.exp(-Math.abs(lastTime - firstTime) / SessionRaceContents.getTimeDecayWindow() / 1000L);
        return timeDecay;
    }

    /**
     * Calculate average score for the session.
     *
     * @param  session
     * @return average score value (0.0-1.0), or -1 if there are no records
     */
    public synchronized double calculateAvgScore(Session session) {
        int uniqueId = getUniqueId(session);
        if (uniqueId == 0) {
            return -1;
        }

        LinkedList<ScoreRecord> scoreRecords = sessionScoreRecords.get(uniqueId);
        if (scoreRecords == null || scoreRecords.isEmpty()) {
            return -1;
        }

        double meanScore = calculateMeanScore(scoreRecords);
        // Rounded to 4 decimals, the same precision as the stored request scores.
        double avgScore = Math.round(meanScore * 10000) / 10000.0;
        return avgScore;
    }

    /**
     * Record count score for the session.
     * @param  session
     * @return record count value
     */
    public synchronized double getScoreCount(Session session) {
        int uniqueId = getUniqueId(session);
        if (uniqueId == 0) {
            return -1;
        }

        LinkedList<ScoreRecord> scoreRecords = sessionScoreRecords.get(uniqueId);
        if (scoreRecords == null || scoreRecords.isEmpty()) {
            return -1;
        }

        // Returned as a double so that -1 and the count share one return type.
        int avgRecord = scoreRecords.size();
        return avgRecord;
    }

    public static class ScoreRecord implements Serializable {
        private static final long serialVersionUID = -4725454258962600811L;
        public double requestScore;
        public long   timestamp;

        public ScoreRecord(double requestScore, long timeStamp) {
            this.requestScore = requestScore;
            this.timestamp = timeStamp;
        }
    }

    public void calcAndStoreOneRequestScore(final Request request, final Session usedSession, RequestStatistic statistic) {
        // Time to first data minus server time is treated as network cost. A negative value is not
        // recorded at all.
        final long netCost = statistic.firstDataTime - statistic.serverRT;
        if (netCost < 0) {
            return;
        }
        AmdcThreadPoolExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // 1. Calculate score for this request
                    double requestScore = calcRequestScoreInner(netCost);
                    //when 0.123456666 -> 0.1235  4 digits approximately
                    requestScore = Math.round(requestScore * 10000) / 10000.0;
                    ScoreRecord scoreRecord = new ScoreRecord(requestScore, System.currentTimeMillis());
                    addScoreRecord(usedSession, scoreRecord);
                } catch (Throwable e) {
                    ALog.e(TAG, "calcAndStoreOneRequestScore error.", null, e);
                }
            }
        });
    }

    /**
     * interval persist the score, at most once per 30 seconds.
     * persisting runs as a delayed background task, as IO files is slow
     */
    public synchronized void persistScore() {
        long now = System.currentTimeMillis();
        // The timestamp moves forward before the write runs, so a failed write still blocks
        // further persists for 30 seconds.
        if (now - lastPersistentTime > 30 * 1000) {
            lastPersistentTime = now;
        } else {
            return;
        }

        AmdcThreadPoolExecutor.scheduleTask(new Runnable() {
            @Override
            public void run() {
                try {
                    persistScoreInner();
                } catch (Throwable thr) {
                    ALog.e(TAG, "persistScore fail. ", null, thr);
                }
            }
        }, 500);
    }

    private void restoreScoreTask() {
        long start = System.currentTimeMillis();
        removeInvalidFile();
        restoreScoreInner();
        ALog.i(TAG, "restoreScore finish.", null, "cost", System.currentTimeMillis() - start);
    }

    public synchronized void restoreScore() {
        if (hasRestore) {
            return;
        }
        // Set before the task runs, so restore is tried at most once per instance even if it
        // fails.
        hasRestore = true;
        AmdcThreadPoolExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    restoreScoreTask();
                } catch (Throwable thr) {
                    ALog.e(TAG, "restoreScore fail. ", null, thr);
                }
            }
        });
    }
}
