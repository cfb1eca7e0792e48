/*
 * Stand-in for the app's REST server: the HTML pages its web views open (disclaimer, guide,
 * about pages, notice detail, FAQ answer, and the daily task page /usertask/index.imybest,
 * computed from the user's plan, weights and steps).
 */
package standin;

import standin.Store.Account;
import standin.Store.Task;
import standin.Store.WeightRecord;

class Pages {
    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Plain text with blank-line paragraphs. */
    static String para(String text) {
        StringBuilder b = new StringBuilder();
        for (String p : text.split("\n")) if (!p.trim().isEmpty()) b.append("<p>").append(esc(p.trim())).append("</p>");
        return b.toString();
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px;color:#333}h2{color:#2a9d5c;font-size:20px}"
                + ".t{color:#999;font-size:12px}table{border-collapse:collapse;width:100%}td{padding:6px;border-bottom:1px solid #eee}"
                + ".bar{background:#eee;height:10px;border-radius:5px}.bar div{background:#2a9d5c;height:10px;border-radius:5px}</style>"
                + "</head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    static String row(String k, String v) { return "<tr><td>" + esc(k) + "</td><td>" + esc(v) + "</td></tr>"; }

    /** Today's task: the plan's state, today's step goal and progress, the latest weight. */
    static String task(Store st, Account a) {
        long today = Store.midnight(st.now());
        int goal = st.stepGoal(a, today), steps = st.steps(a.id, Store.day(today));
        int pct = Math.min(100, steps * 100 / goal);
        WeightRecord w = st.lastWeight(a.id, Long.MAX_VALUE);
        StringBuilder b = new StringBuilder("<p class=t>" + esc(a.nickname) + " · " + Store.day(today) + "</p><table>");
        Task t = st.task(a);
        if (t == null) {
            b.append(row("减重计划", "未设置目标计划"));
        } else if (t.status != 2) {
            b.append(row("减重计划", t.achieveTarget ? "计划已完成，恭喜达成目标！" : "计划已结束，未达成目标"));
        } else {
            long cycleEnd = Store.addDays(t.cycleStart, Store.CYCLE_DAYS);
            int left = (int) Math.max(0, Math.round((cycleEnd - today) / (double) Store.DAY));
            b.append(row("减重计划", t.keepTask ? "保持体重 " + t.startWeight + "kg" : t.startWeight + "kg → " + t.goalWeight + "kg，每周期" + t.speed + "kg"));
            b.append(row("当前周期", "第" + t.currentCycle + "/" + t.taskCycles + "周期" + (t.cycleStatus == 1 ? "（本周期已结束）" : "，剩余" + left + "天")));
            if (w != null && !t.keepTask) b.append(row("距离目标", Store.roundToTenth(Math.max(0, w.weight - t.goalWeight)) + "kg"));
        }
        b.append(row("最新体重", w == null ? "暂无称重数据" : w.weight + "kg（" + Store.time(w.weightAt) + "）"));
        b.append(row("今日运动目标", goal + "步"));
        b.append(row("今日已走", steps + "步" + (steps >= goal ? "，已完成" : "")));
        b.append("</table><p>今日运动完成度 " + pct + "%</p><div class=bar><div style=\"width:" + pct + "%\"></div></div>");
        return page("今日任务", b.toString());
    }
}
