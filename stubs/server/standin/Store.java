/*
 * Stand-in for the app's REST server: the in-memory state of standin.StandInServer and the
 * JSON views computed from it (user, task, post, ranking, progress ...). Loaded from seed.json
 * (topics, nutritionists, FAQ, first version, page texts); everything else is made by requests.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.StandInServer.Fail;
import standin.StandInServer.Part;
import standin.StandInServer.Raw;

class Store {
    static final long DAY = 86400000L;
    static final int CYCLE_DAYS = 35, PAGE_SIZE = 10;

    // ---- records ----
    static class Account {
        int id, sex, work, height, age, familyMain;
        String username, password, md5, nickname, mobile, email, photo = "";
        long birthday, lastWeightAt, lastSyncAt;
        Task task;
        Dietitian dietitian;   // set for seeded nutritionists
    }
    static class Dietitian {
        String name, title, profile, experience, hxId;
        int age, online;
        float star;
    }
    /** JSON of r.Weight (getWeights). */
    static class WeightRecord {
        int weightId, userId, vfat, hot;
        float weight, bone, bodyFat, bodyWater, bmi, muscle;
        long weightAt, createdAt;
    }
    /** JSON of SportRecord (getSports). */
    static class SportRecord {
        int sportId, userId, stepCount;
        float calorie, distance;
        String dateMark, stepDetail, calorieDetail, distanceDetail;
        long syncAt, createdAt;
    }
    /** JSON of TargetTask. */
    static class Task {
        long taskId;
        int status = 2, cycleStatus, currentCycle = 1, taskCycles, speed;
        float goalWeight, startWeight;
        long startDay, finishedDay;
        boolean keepTask, achieveTarget;
        transient long cycleStart;
    }
    static class Post {
        int topicId, postId, createrId, postTypeId;
        String content;
        long createTime;
        List<String> photos = new ArrayList<>();
        Set<Integer> likes = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
    }
    static class Comment { int postId, createrId, replyUserId, replyPostId; String content; long createTime; }
    static class Word { int id, from, to; String content; long time; }
    static class Notice { int lwId, userId; String title, content; long time; }
    static class Feedback { int id, userId; String content; boolean admin; long time; }
    static class Challenge {
        int id, creatorId, timeType, timeValue;
        String name, invitedContent;
        long beginTime;
        Map<Integer, Integer> members = new LinkedHashMap<>();   // userId -> 0 invited, 1 rejected, 2 accepted
        long endTime() { return addDays(beginTime, timeValue); }
    }
    static class Chat { int id; String from, to, text; long time; }

    // ---- state ----
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final List<WeightRecord> weights = new ArrayList<>();
    final List<SportRecord> sports = new ArrayList<>();
    final List<Post> posts = new ArrayList<>();
    final Map<Integer, Set<Integer>> follows = new HashMap<>();
    final List<Word> words = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Feedback> feedback = new ArrayList<>();
    final List<Challenge> challenges = new ArrayList<>();
    final List<Chat> chats = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, Long> codeTimes = new HashMap<>();   // issue time of a code not used yet
    final Map<String, Integer> seqs = new HashMap<>();
    long clockOffset;
    final JsonObject seed;
    final Map<Integer, String> typeNames = new HashMap<>();
    final Map<Integer, List<Integer>> groupChildren = new HashMap<>();

    Store() {
        seed = loadSeed();
        for (JsonElement g : seed.getAsJsonArray("topicGroups")) {
            JsonObject go = g.getAsJsonObject();
            int gid = go.get("typeId").getAsInt();
            typeNames.put(gid, go.get("typeName").getAsString());
            List<Integer> kids = new ArrayList<>();
            for (JsonElement c : go.getAsJsonArray("childrenType")) {
                JsonObject co = c.getAsJsonObject();
                typeNames.put(co.get("typeId").getAsInt(), co.get("typeName").getAsString());
                kids.add(co.get("typeId").getAsInt());
            }
            groupChildren.put(gid, kids);
        }
        for (JsonElement e : seed.getAsJsonArray("dietitians")) {
            JsonObject o = e.getAsJsonObject();
            Account a = newAccount(o.get("username").getAsString(), o.get("password").getAsString());
            Dietitian d = new Dietitian();
            d.name = str(o, "name"); d.title = str(o, "title"); d.profile = str(o, "profile");
            d.experience = str(o, "experience"); d.age = o.get("age").getAsInt();
            d.online = o.get("online").getAsInt(); d.star = o.get("star").getAsFloat();
            d.hxId = o.has("hxId") ? o.get("hxId").getAsString() : md5(a.username);
            a.dietitian = d;
            a.nickname = d.name;
            a.sex = o.has("sex") ? o.get("sex").getAsInt() : 0;
        }
    }

    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    /** seed.json: -Dstandin.seed, the class path (standin/seed.json), or stubs/server/standin/seed.json above the working dir or the class folder. */
    static JsonObject loadSeed() {
        try {
            String prop = System.getProperty("standin.seed");
            if (prop != null) return parse(Files.newBufferedReader(new File(prop).toPath(), StandardCharsets.UTF_8));
            InputStream in = Store.class.getResourceAsStream("seed.json");
            if (in != null) return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            File code = new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File start : new File[]{new File("").getAbsoluteFile(), code}) {
                for (File dir = start; dir != null; dir = dir.getParentFile()) {
                    File f = new File(dir, "stubs/server/standin/seed.json");
                    if (f.isFile()) return parse(Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("standin: cannot read seed.json", e);
        }
        throw new IllegalStateException("standin: seed.json not found (set -Dstandin.seed=<path>)");
    }

    static JsonObject parse(Reader r) throws Exception {
        try (Reader rr = r) { return new JsonParser().parse(rr).getAsJsonObject(); }
    }

    int next(String kind) { return seqs.merge(kind, 1, Integer::sum); }

    long now() { return System.currentTimeMillis() + clockOffset; }

    // ---- small helpers ----
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static float roundToTenth(double v) { return Math.round(v * 10) / 10f; }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Calendar cal(long ms) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms); return c; }

    static long midnight(long ms) {
        Calendar c = cal(ms);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long addDays(long ms, int n) { Calendar c = cal(ms); c.add(Calendar.DATE, n); return c.getTimeInMillis(); }

    static long weekStart(long ms) {
        long d = midnight(ms);
        return addDays(d, -((cal(d).get(Calendar.DAY_OF_WEEK) + 5) % 7));
    }

    static long monthStart(long ms) { Calendar c = cal(midnight(ms)); c.set(Calendar.DAY_OF_MONTH, 1); return c.getTimeInMillis(); }

    static String day(long ms) { return new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(ms)); }

    static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(ms)); }

    /** "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or epoch ms. */
    static long parseTime(String s, String what) {
        if (s == null || s.trim().isEmpty()) throw new Fail(what + "不能为空");
        s = s.trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f);
                df.setLenient(false);
                return df.parse(s).getTime();
            } catch (ParseException ignored) {
            }
        }
        try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new Fail(what + "格式不正确"); }
    }

    static <T> Map<String, Object> pageOf(List<T> all, int pageNum) {
        return pageOf(all, pageNum, PAGE_SIZE);
    }

    static <T> Map<String, Object> pageOf(List<T> all, int pageNum, int size) {
        int from = Math.max(0, (Math.max(pageNum, 1) - 1) * size);
        return map("items", from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
    }

    // ---- accounts and sessions ----
    Account newAccount(String username, String password) {
        Account a = new Account();
        a.id = next("user");
        a.username = username;
        a.mobile = username;
        a.email = "";
        setPassword(a, password);
        accounts.put(a.id, a);
        return a;
    }

    static void setPassword(Account a, String pwd) { a.password = pwd; a.md5 = md5(pwd); }

    Account byUsername(String username) {
        for (Account a : accounts.values()) if (a.username.equals(username)) return a;
        return null;
    }

    Account account(int id, String missing) {
        Account a = accounts.get(id);
        if (a == null) throw new Fail(missing);
        return a;
    }

    Account session(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : accounts.get(id);
    }

    String newSession(Account a) {
        String token = md5(a.id + ":" + System.nanoTime() + ":" + Math.random());
        sessions.put(token, a.id);
        return token;
    }

    Map<String, Object> login(Account a, Account viewer) {
        return map("user", user(a, viewer), "auth", map("id", newSession(a)), "md5", a.md5);
    }

    String savePhoto(Part p) {
        String name = p.filename == null ? "" : p.filename.toLowerCase();
        String ext = name.matches(".*\\.(png|gif|jpeg|jpg|webp)$") ? name.substring(name.lastIndexOf('.')) : ".jpg";
        String path = "/upload/" + next("file") + ext;
        files.put(path, p.data);
        return path;
    }

    Object file(String path) {
        byte[] b = files.get(path);
        if (b == null) return Raw.html(404, "<html><body>404 Not Found</body></html>");
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : path.endsWith(".webp") ? "image/webp" : "image/jpeg";
        return new Raw(200, type, b);
    }

    // ---- follows ----
    Set<Integer> following(int id) { return follows.computeIfAbsent(id, k -> new LinkedHashSet<>()); }

    List<Integer> fans(int id) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet()) if (e.getValue().contains(id)) out.add(e.getKey());
        return out;
    }

    boolean follows(int who, int whom) { return follows.containsKey(who) && follows.get(who).contains(whom); }

    // ---- weights, sports, daily tasks ----
    List<WeightRecord> weightsOf(int uid) {
        return weights.stream().filter(w -> w.userId == uid).sorted(Comparator.comparingLong(w -> w.weightAt)).collect(Collectors.toList());
    }

    WeightRecord lastWeight(int uid, long before) {
        WeightRecord last = null;
        for (WeightRecord w : weightsOf(uid)) if (w.weightAt < before) last = w;
        return last;
    }

    List<SportRecord> sportsOf(int uid) {
        return sports.stream().filter(s -> s.userId == uid).sorted(Comparator.comparing(s -> s.dateMark)).collect(Collectors.toList());
    }

    int steps(int uid, String date) {
        for (SportRecord s : sports) if (s.userId == uid && date.equals(s.dateMark)) return s.stepCount;
        return 0;
    }

    /** The day's step goal: 8000 in the first week of a running plan, 10000 otherwise (as SportDailyGoalActivity shows). */
    int stepGoal(Account a, long dayMs) {
        Task t = a.task;
        return t != null && dayMs >= t.startDay && dayMs < addDays(t.startDay, 7) ? 8000 : 10000;
    }

    boolean dayDone(Account a, long dayMs) { return steps(a.id, day(dayMs)) >= stepGoal(a, dayMs); }

    int doneDays(Account a) {
        int n = 0;
        for (SportRecord s : sportsOf(a.id)) if (s.stepCount >= stepGoal(a, parseTime(s.dateMark, "日期"))) n++;
        return n;
    }

    float lostWeight(int uid) {
        List<WeightRecord> ws = weightsOf(uid);
        return ws.isEmpty() ? 0 : roundToTenth(ws.get(0).weight - ws.get(ws.size() - 1).weight);
    }

    float energy(int uid) {
        double e = 0;
        for (SportRecord s : sports) if (s.userId == uid) e += s.calorie;
        return roundToTenth(e);
    }

    /** Days in a row (ending today or yesterday) with a weight or steps recorded. */
    int persistDays(int uid) {
        Set<String> days = new TreeSet<>();
        for (WeightRecord w : weights) if (w.userId == uid) days.add(day(w.weightAt));
        for (SportRecord s : sports) if (s.userId == uid && s.stepCount > 0) days.add(s.dateMark);
        long d = midnight(now());
        if (!days.contains(day(d))) d = addDays(d, -1);
        int n = 0;
        while (days.contains(day(d))) { n++; d = addDays(d, -1); }
        return n;
    }

    // ---- task ----
    float currentWeight(Account a, float fallback) {
        WeightRecord w = lastWeight(a.id, Long.MAX_VALUE);
        return w == null ? fallback : w.weight;
    }

    /** Brings a running task up to the server clock: a cycle ends after 35 days, the task after its last cycle or on reaching the goal. */
    Task task(Account a) {
        Task t = a.task;
        if (t == null || t.status != 2) return t;
        long now = now();
        while (t.status == 2 && t.cycleStatus == 0 && now >= addDays(t.cycleStart, CYCLE_DAYS)) {
            float w = currentWeight(a, t.startWeight);
            boolean reached = t.keepTask ? w <= t.startWeight + 1 : w <= t.goalWeight;
            if (t.currentCycle >= t.taskCycles || (!t.keepTask && reached)) {
                t.status = 3;
                t.achieveTarget = reached;
                t.finishedDay = addDays(t.cycleStart, CYCLE_DAYS);
            } else {
                t.currentCycle++;
                t.cycleStatus = 1;
            }
        }
        return t;
    }

    void plan(Task t, float startWeight, float goalWeight, int speed, boolean keep) {
        t.status = 2; t.cycleStatus = 0; t.currentCycle = 1; t.achieveTarget = false;
        t.keepTask = keep;
        t.startWeight = roundToTenth(startWeight);
        t.goalWeight = keep ? t.startWeight : goalWeight;
        t.speed = keep ? 0 : speed;
        t.taskCycles = keep ? 1 : Math.max(1, (int) Math.ceil((startWeight - goalWeight) / speed - 1e-6));
        t.startDay = t.cycleStart = midnight(now());
        // Where the loss is reached at the plan's speed: a last cycle that needs less is shorter.
        t.finishedDay = keep ? addDays(t.startDay, CYCLE_DAYS) : t.startDay + Math.round((double) (t.startWeight - t.goalWeight) / speed * CYCLE_DAYS * DAY);
    }

    // ---- JSON views ----
    Map<String, Object> user(Account a, Account viewer) {
        return map("userId", a.id, "username", a.username, "nickname", a.nickname, "mobile", a.mobile, "email", a.email,
                "sex", a.sex, "photo", a.photo, "work", a.work, "birthday", a.birthday, "height", a.height,
                "focusTotal", following(a.id).size(), "fansTotal", fans(a.id).size(),
                "topicsTotal", (int) posts.stream().filter(p -> p.createrId == a.id).count(),
                "totalLostWeight", lostWeight(a.id), "totalEnergy", energy(a.id), "tatalCompletedDuty", doneDays(a),
                "isFollowed", viewer != null && follows(viewer.id, a.id),
                "lastWeightAt", a.lastWeightAt, "lastSyncAt", a.lastSyncAt, "weightTask", task(a),
                "completeDay", 0, "unfinishedDay", 0);
    }

    List<Object> users(List<Integer> ids, Account viewer) {
        List<Object> out = new ArrayList<>();
        for (Integer id : ids) if (accounts.containsKey(id)) out.add(user(accounts.get(id), viewer));
        return out;
    }

    Map<String, Object> familyAccount(Account a) {
        return map("userId", a.id, "nickname", a.nickname, "photo", a.photo, "totalLostWeight", lostWeight(a.id),
                "tatalCompletedDuty", doneDays(a), "totalEnergy", energy(a.id));
    }

    Map<String, Object> dietitian(Account a, Account viewer) {
        Dietitian d = a.dietitian;
        return map("userId", a.id, "username", a.username, "name", d.name, "title", d.title, "age", d.age,
                "profile", d.profile, "experience", d.experience, "star", d.star, "photo", a.photo,
                "online", d.online, "hxId", d.hxId, "phone", a.mobile, "followed", viewer != null && follows(viewer.id, a.id));
    }

    List<Object> dietitians(Predicate<Account> which, Account viewer) {
        List<Object> out = new ArrayList<>();
        for (Account a : accounts.values()) if (a.dietitian != null && which.test(a)) out.add(dietitian(a, viewer));
        return out;
    }

    String typeName(int typeId) { return typeNames.getOrDefault(typeId, ""); }

    Post post(int topicId) {
        for (Post p : posts) if (p.topicId == topicId) return p;
        throw new Fail("该动态不存在或已被删除");
    }

    Map<String, Object> dynamic(Post p, Account viewer) {
        Account a = accounts.get(p.createrId);
        List<Object> att = new ArrayList<>();
        for (String path : p.photos) att.add(map("filePath", path));
        return map("topicId", p.topicId, "postId", p.postId, "postTypeId", p.postTypeId, "typeName", typeName(p.postTypeId),
                "contentText", p.content, "createTime", p.createTime, "createrId", p.createrId,
                "nickname", a.nickname, "photo", a.photo, "isLiked", viewer != null && p.likes.contains(viewer.id) ? 1 : 0,
                "likeCount", p.likes.size(), "replyCount", p.comments.size(), "attachment", att);
    }

    Map<String, Object> dynamics(Predicate<Post> which, int pageNum, Account viewer) {
        List<Object> out = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) if (which.test(posts.get(i))) out.add(dynamic(posts.get(i), viewer));
        return pageOf(out, pageNum);
    }

    Map<String, Object> comment(Post p, Comment c) {
        Account a = accounts.get(c.createrId);
        Account to = c.replyUserId == 0 ? null : accounts.get(c.replyUserId);
        return map("postId", c.postId, "topicId", p.topicId, "createrId", c.createrId, "nickname", a.nickname, "photo", a.photo,
                "contentText", c.content, "createTime", c.createTime, "replyPostId", c.replyPostId,
                "replyUserId", c.replyUserId, "replyNickname", to == null ? "" : to.nickname);
    }

    Map<String, Object> word(Word w, Account viewer) {
        Account from = accounts.get(w.from), to = accounts.get(w.to);
        return map("id", w.id, "sender", w.from, "accepter", w.to, "from", from.nickname, "content", w.content,
                "createTime", w.time, "senderPhoto", from.photo, "accepterPhoto", to.photo, "author", w.from == viewer.id ? 1 : 0);
    }

    /** Weekly history: one row per week (Monday..Sunday) with data, newest first. */
    List<Object> progress(int uid) {
        Set<Long> weeks = new TreeSet<>(Comparator.reverseOrder());
        for (WeightRecord w : weightsOf(uid)) weeks.add(weekStart(w.weightAt));
        for (SportRecord s : sportsOf(uid)) weeks.add(weekStart(parseTime(s.dateMark, "日期")));
        List<Object> out = new ArrayList<>();
        for (long ws : weeks) {
            long we = addDays(ws, 7);
            WeightRecord prev = lastWeight(uid, ws), last = lastWeight(uid, we);
            float change = 0;
            if (last != null && last.weightAt >= ws) {
                WeightRecord base = prev != null ? prev : weightsOf(uid).stream().filter(w -> w.weightAt >= ws).findFirst().get();
                change = roundToTenth(last.weight - base.weight);
            }
            double cal = 0;
            for (SportRecord s : sportsOf(uid)) if (s.dateMark.compareTo(day(ws)) >= 0 && s.dateMark.compareTo(day(we)) < 0) cal += s.calorie;
            out.add(map("startDate", ws, "endDate", addDays(ws, 6), "totalLostweight", change, "totalCalorie", roundToTenth(cal)));
        }
        return out;
    }

    /** Start of a ranking period: d = today, w = this week, m = this month. */
    long periodStart(String type) {
        long now = now();
        return "d".equals(type) ? midnight(now) : "m".equals(type) ? monthStart(now) : weekStart(now);
    }

    List<Account> members() {
        return accounts.values().stream().filter(a -> a.dietitian == null).collect(Collectors.toList());
    }

    Map<String, Object> rank(Account a, String key, Object value) {
        return map("userId", a.id, "nickname", a.nickname, "photo", a.photo, key, value);
    }

    // ---- challenges ----
    int status(Challenge c) {
        long now = now();
        return now < c.beginTime ? 0 : now < c.endTime() ? 1 : 2;
    }

    Map<String, Object> challenge(Challenge c) {
        long now = now();
        return map("ucId", c.id, "challengeName", c.name, "status", status(c), "fromStartTime", Math.max(0, c.beginTime - now),
                "fromEndTime", Math.max(0, c.endTime() - now), "beginTime", c.beginTime, "endTime", c.endTime(),
                "timeType", c.timeType, "timeValue", c.timeValue, "nowSencond", 0);
    }

    Map<String, Object> participant(Challenge c, Account a, Account viewer) {
        Map<String, Object> u = user(a, viewer);
        int done = 0, undone = 0;
        long today = midnight(now()), end = Math.min(c.endTime(), addDays(today, 1));
        for (long d = c.beginTime; d < end; d = addDays(d, 1)) {
            if (dayDone(a, d)) done++;
            else if (d < today) undone++;
        }
        u.put("completeDay", done);
        u.put("unfinishedDay", undone);
        return u;
    }

    List<Integer> accepted(Challenge c) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : c.members.entrySet()) if (e.getValue() == 2) out.add(e.getKey());
        return out;
    }

    Challenge challengeById(int id) {
        for (Challenge c : challenges) if (c.id == id) return c;
        throw new Fail("挑战不存在");
    }

    // ---- family ----
    /** The family of an account: its main account and all members, without the account itself. */
    List<Account> family(Account a) {
        int main = a.familyMain != 0 ? a.familyMain : a.id;
        List<Account> out = new ArrayList<>();
        for (Account x : accounts.values()) if ((x.id == main || x.familyMain == main) && x.id != a.id) out.add(x);
        return out;
    }

    // ---- notices, feedback ----
    void notice(int userId, String title, String content) {
        Notice n = new Notice();
        n.lwId = next("notice"); n.userId = userId; n.title = title; n.content = content; n.time = now();
        notices.add(n);
    }

    Feedback addFeedback(int userId, String content, boolean admin) {
        Feedback f = new Feedback();
        f.id = next("feedback"); f.userId = userId; f.content = content; f.admin = admin; f.time = now();
        feedback.add(f);
        return f;
    }

    void replyFeedback(int userId, String content) {
        account(userId, "用户不存在");
        addFeedback(userId, content, true);
        notice(userId, "您的意见反馈有了新的回复", content);
    }

    // ---- verification codes ----
    String issueCode(String phone) {
        String code = String.format("%04d", (int) (Math.random() * 10000));
        lastCodes.put(phone, code);
        codeTimes.put(phone, now());
        System.out.println("[standin] verification code for " + phone + ": " + code);
        return code;
    }

    void checkCode(String phone, String code) {
        String c = phone == null ? null : lastCodes.get(phone);
        Long issued = phone == null ? null : codeTimes.get(phone);
        if (c == null || issued == null || !c.equals(code) || now() - issued > 10 * 60 * 1000L) throw new Fail("验证码错误或已过期");
    }

    JsonArray seedArray(String key) { return seed.has(key) ? seed.getAsJsonArray(key) : new JsonArray(); }
}
