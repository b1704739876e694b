/*
 * Starts network diagnostics for a request's target and commits one aggregated statistic per probe
 * round. onRequestStatistic adds falco IDs to the shared netErrorDetect. For a target with no
 * active task, it registers a ProbeTaskInfo and submits two jobs: one launches the pings and an
 * MTR trace, and a timer fires after 3 seconds. Each job counts the task's latch down once. The
 * second to finish commits the report and removes the task, so the target can be probed again.
 */
package talravan;

import anet.channel.appmonitor.AppMonitor;
import anet.channel.statist.NetErrorDetect;
import anet.channel.statist.RequestStatistic;
import anet.channel.thread.ThreadPoolExecutorFactory;
import anet.channel.util.ALog;

import com.aidc.netdetect.AIDCNetDetect;
import com.aidc.netdetect.detect.DetectCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProbeReporter {

    /**
     * Shared across every task and request; falco IDs accumulate here and the report's string
     * fields are derived from it.
     */
    public static NetErrorDetect netErrorDetect = new NetErrorDetect();

    // 活跃的探测任务
    private static final Map<String, ProbeTaskInfo> probeTasks = new ConcurrentHashMap<>();

    /**
     * 探测任务信息
     */
    private static class ProbeTaskInfo {
        final String host;
        final AtomicBoolean reported = new AtomicBoolean(false);
        /**
         * Two counts, one for the probe job and one for the timer; the report waits until both
         * reach zero.
         */
        final CountDownLatch doneLatch = new CountDownLatch(2);
        final CountDownLatch extraLatch = new CountDownLatch(3);
        String reportTag = null;
        String reportDetail = null;
        String reportSummary = null;

        ProbeTaskInfo(String host) {
            this.host = host;
        }
    }

    /**
     * 检查并完成任务，上报结果
     */
    private static void checkAndComplete(ProbeTaskInfo task) {
        // 防止重复上报
        if (task.doneLatch.getCount() == 0 && task.reported.compareAndSet(false, true)) {
            // Needs a zero count and a won compare-and-set, so if both jobs finish together only
            // one commits.
            ALog.e("anet.ProbeTaskInfo", "[checkAndCompleteTask] 两个任务都已完成，开始上报结果", null);

            try {

                // Rebuilt just before committing, so the report includes everything collected so
                // far.
                netErrorDetect.falcoIds = netErrorDetect.getFalcoIdsStr();
                netErrorDetect.detectResult = netErrorDetect.getDetectResultStr();

                ALog.e("anet.ProbeTaskInfo", "[checkAndCompleteTask] 埋点数据准备完成 - falcoIds: " + netErrorDetect.falcoIds + ", detectResult: " + netErrorDetect.detectResult, null);

                // 上报埋点数据
                AppMonitor.getInstance().commitStat(netErrorDetect);
            } catch (Throwable e) {
                ALog.e("anet.ProbeTaskInfo", "[reportProbeResult] error: " + e.getMessage(), String.valueOf(e));
            }

            // 清理任务
            removeTask(task);
        } else {
            ALog.e("anet.ProbeTaskInfo", "[checkAndCompleteTask] 等待另一个任务完成, 剩余任务数: " + task.doneLatch.getCount(), null);
        }
    }

    /**
     * 移除任务
     */
    private static void removeTask(ProbeTaskInfo task) {
        // Two-argument remove deletes the entry only if it still maps to this task, leaving a
        // newer task for the host untouched.
        probeTasks.remove(task.host, task);
    }

    /**
     * 解析探测目标
     */
    private static String resolveTarget(RequestStatistic statistic) {
        String host = null;
        // IP is preferred over host name, and a value that is blank after trimming counts as
        // missing: ip "  " with host "a.com" yields "a.com". Null when both are missing, which
        // skips probing.
        if (statistic.ip != null && !statistic.ip.trim().isEmpty()) {
            host = statistic.ip;
        } else if (statistic.host != null && !statistic.host.trim().isEmpty()) {
            host = statistic.host;
        }
        return host;
    }

    /**
     * 处理探测任务完成
     */
    private static void onProbeTaskFinished(ProbeTaskInfo task) {
        // 标记探测完成
        ALog.e("anet.ProbeTaskInfo", "[handleProbeTaskFinished] 探测任务完成", null);
        // Called once the probe has been started, or when starting it throws, releasing the
        // probe's count so the timer alone can finish the task.
        task.doneLatch.countDown();
        // 检查并处理完成状态
        checkAndComplete(task);
    }

    /**
     * Timer counterpart of onProbeTaskFinished; whichever of the two counts down second performs
     * the report.
     */
    private static void onTimerTaskFinished(ProbeTaskInfo task) {
        // 标记计时器完成
        ALog.e("anet.ProbeTaskInfo", "[handleTimerTaskFinished] 计时器任务完成", null);
        task.doneLatch.countDown();

        // 检查并处理完成状态
        checkAndComplete(task);
    }

    public static void onRequestStatistic(RequestStatistic statistic) {
        // 収集falcoIDs
        if (!statistic.falcoId.isEmpty() && !netErrorDetect.falcoIdsSet.contains(statistic.falcoId)) {
            netErrorDetect.falcoIdsSet.add(statistic.falcoId);
        }

        String host = resolveTarget(statistic);
        // containsKey is only a quick pre-check; putIfAbsent is what ensures a single caller per
        // host starts jobs under concurrency.
        if (host != null && !probeTasks.containsKey(host)) {
            ProbeTaskInfo task = new ProbeTaskInfo(host);
            if (probeTasks.putIfAbsent(host, task) != null) {
                return;
            }
            netErrorDetect.ip = statistic.ip;
            // Each job supplies one of the latch's two counts; the task is reported and removed
            // only after both have run.
            startTcpPingProbe(host, statistic.falcoId, task);
            startTimerTask(host, task);
        }
    }

    /**
     * 执行MTR探测
     */
    private static void runMtrDetect(String host, String falcoId, AIDCNetDetect detect) {
        // Errors are logged and swallowed here, so an MTR failure doesn't send the probe job into
        // its error path.
        try {
            ALog.e("anet.ProbeTaskInfo", "[startMtrDetect] 开始MTR探测: " + host, null);
            detect.startMtrDetect(host, falcoId, new DetectCallback() {
            });
        } catch (Throwable e) {
            ALog.e("anet.ProbeTaskInfo", "[startMtrDetect] error: " + e.getMessage(), String.valueOf(e));
        }
    }


    /**
     * 启动TCP Ping探测
     */
    private static void startTcpPingProbe(String host, String falcoId, ProbeTaskInfo task) {
        ALog.e("anet.ProbeTaskInfo", "[startProbeTask] 开始TCP Ping探测: " + host, null);
        ThreadPoolExecutorFactory.submitDetectTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取网络探测实例
                    AIDCNetDetect detect = AIDCNetDetect.getInstance();

                    // Ping 443端口
                    detect.startTcpPingDetect(host, 443, new DetectCallback() {
                    });

                    // Ping 8.8.8.8:53端口
                    detect.startTcpPingDetect("8.8.8.8", 53, new DetectCallback() {
                    });

                    // Ping www.google.com:80端口
                    detect.startTcpPingDetect("www.google.com", 80, new DetectCallback() {
                    });

                    // MTR探测
                    runMtrDetect(host, falcoId, detect);
                    // Reached once the detect calls return; the empty callbacks play no part in
                    // completion.
                    onProbeTaskFinished(task);
                } catch (Throwable e) {
                    ALog.e("anet.ProbeTaskInfo", "[startProbeTask] error: " + e.getMessage(), String.valueOf(e));
                    // 即使出错也要标记完成，避免任务泄漏
                    onProbeTaskFinished(task);
                }
            }
        });
    }

    /**
     * 启动计时器任务，3秒后标记计时器完成
     */
    private static void startTimerTask(String host, ProbeTaskInfo task) {
        ALog.e("anet.ProbeTaskInfo", "[startTimerTask] 探测开始计时器任务: " + host, null);
        // With a 3000 ms delay, the report comes no sooner than about 3 seconds after start, later
        // if the probe job is slower.
        ThreadPoolExecutorFactory.submitDetectTask(new Runnable() {
            @Override
            public void run() {
                // 计时器任务完成，标记完成
                onTimerTaskFinished(task);
            }
        }, 3000, TimeUnit.MILLISECONDS);
    }

}
