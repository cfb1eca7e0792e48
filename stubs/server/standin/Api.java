/*
 * Stand-in for the app's REST server: every endpoint of AppData.REST that a job calls, the web
 * pages the app opens, and the EaseMob chat relay. Each handler reads and changes Store and
 * computes its reply from it. Paths and parameters are those of AppData.REST and AppData.URLs; the
 * JSON keys are the fields of the app's models.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Fail;
import standin.StandInServer.Part;
import standin.StandInServer.Raw;
import standin.StandInServer.Req;
import standin.Store.Account;
import standin.Store.Challenge;
import standin.Store.Chat;
import standin.Store.Comment;
import standin.Store.Feedback;
import standin.Store.Notice;
import standin.Store.Post;
import standin.Store.SportRecord;
import standin.Store.Task;
import standin.Store.WeightRecord;
import standin.Store.Word;

import static standin.Store.map;
import static standin.Store.pageOf;

/**
 * Registers handlers for the app's REST paths, its web pages and a chat relay on StandInServer,
 * all sharing that server's Store, which every handler reads and changes in place. register builds
 * one Api and calls each section method once, and each of these binds paths through srv.route. A
 * handler finds the caller from the authenticationId query parameter, either through me, which
 * throws a 401 Fail when the session is unknown, or through meOrNull. It checks its parameters,
 * throwing Fail with a user-facing message when one is bad. It then returns a map, list, id
 * string, null, or a Raw HTML page, and pageOf cuts list replies into pages.
 */
class Api {
    private final Store st;
    private final StandInServer srv;

    private Api(StandInServer srv) { this.srv = srv; this.st = srv.store; }

    static void register(StandInServer srv) {
        Api a = new Api(srv);
        a.accounts(); a.data(); a.tasks(); a.community(); a.people(); a.challenges(); a.dietitians();
        a.family(); a.feedback(); a.pages(); a.chat();
    }

    private void on(String path, StandInServer.Handler h) { srv.route(path, h); }

    /** The signed-in caller, from the authenticationId query parameter; 401 when unknown. */
    private Account me(Req r) {
        Account a = st.session(r.query.get("authenticationId"));
        if (a == null) throw new Fail(401, "登录已失效，请重新登录");
        return a;
    }

    private Account meOrNull(Req r) { return st.session(r.query.get("authenticationId")); }

    private static String need(Req r, String name, String msg) {
        String v = r.param(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(msg);
        return v.trim();
    }

    // ---------------------------------------------------------------- accounts
    private void accounts() {
        on("/app/version.imybest", r -> {
            JsonObject v = st.seed.getAsJsonObject("version");
            boolean newer = compareVersions(v.get("versionName").getAsString(), r.param("versionName", "")) > 0;
            String url = v.get("url").getAsString();
            return map("version", v.get("version").getAsInt(), "versionName", v.get("versionName").getAsString(),
                    "newVersion", newer, "force", newer && v.get("force").getAsBoolean(),
                    "url", url.startsWith("/") ? "http://" + r.host + url : url, "content", v.get("content").getAsString());
        });
        on("/app/login.imybest", r -> {
            Account a = st.byUsername(r.param("username", "").trim());
            if (a == null || !a.password.equals(r.param("password"))) throw new Fail("用户名或密码错误");
            return st.login(a, a);
        });
        on("/app/reg.imybest", r -> {
            String phone = r.param("username", "").trim(), pwd = r.param("password", "");
            checkNewAccount(phone, pwd);
            need(r, "nickname", "昵称不能为空");
            Account a = st.newAccount(phone, pwd);
            a.email = r.param("email", "");
            profile(a, r);
            return String.valueOf(a.id);
        });
        on("/app/userInfo.imybest", r -> { Account a = me(r); return st.user(a, a); });
        on("/app/userMainPage.imybest", r -> {
            Account a = me(r);
            int id = r.intParam("appointedUserId");
            return st.user(id == 0 ? a : st.account(id, "用户不存在"), a);
        });
        on("/app/userProfile.imybest", r -> {
            Account a = me(r);
            need(r, "nickname", "昵称不能为空");
            return profile(a, r);
        });
        on("/app/userPwd.imybest", r -> {
            Account a = me(r);
            if (!a.password.equals(r.param("oldPwd"))) throw new Fail("原密码错误");
            String pwd = r.param("newPwd", "");
            if (pwd.length() < 6) throw new Fail("新密码不能少于6位");
            Store.setPassword(a, pwd);
            return null;
        });
        on("/app/getVerificationCode.imybest", r -> {
            String phone = need(r, "mobile", "手机号不能为空");
            if (st.byUsername(phone) == null) throw new Fail("该账号不存在");
            st.issueCode(phone);
            return null;
        });
        on("/app/verifyCode.imybest", r -> {
            st.checkCode(r.param("mobile"), r.param("code"));
            return null;
        });
        on("/app/resetPassword.imybest", r -> {
            String phone = r.param("mobile");
            st.checkCode(phone, r.param("code"));
            Account a = st.byUsername(phone);
            if (a == null) throw new Fail("该账号不存在");
            String pwd = r.param("password", "");
            if (pwd.length() < 6) throw new Fail("密码不能少于6位");
            Store.setPassword(a, pwd);
            st.codeTimes.remove(phone);
            return null;
        });
    }

    private void checkNewAccount(String phone, String pwd) {
        if (!phone.matches("\\d{11}")) throw new Fail("手机号格式不正确");
        if (st.byUsername(phone) != null) throw new Fail("该手机号已注册");
        if (pwd == null || pwd.isEmpty()) throw new Fail("密码不能为空");
    }

    /** Copies the profile fields sent (reg, userProfile, userCreateFamily); returns the new photo path or "". */
    private String profile(Account a, Req r) {
        if (r.param("nickname") != null) a.nickname = r.param("nickname").trim();
        if (r.param("sex") != null) a.sex = r.intParam("sex");
        if (r.param("height") != null) a.height = r.intParam("height");
        if (r.param("work") != null) a.work = r.intParam("work");
        if (r.param("age") != null) a.age = r.intParam("age");
        if (r.param("mobile") != null && !r.param("mobile").isEmpty()) a.mobile = r.param("mobile");
        if (r.param("birthday") != null && !r.param("birthday").isEmpty()) a.birthday = Store.parseTime(r.param("birthday"), "生日");
        List<Part> photos = r.files("photo");
        if (photos.isEmpty()) return "";
        a.photo = st.savePhoto(photos.get(0));
        return a.photo;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    // ---------------------------------------------------------------- weights and sports
    private void data() {
        on("/app/saveWeight.imybest", r -> {
            Account a = me(r);
            WeightRecord w = new WeightRecord();
            w.weight = r.floatParam("weight");
            if (w.weight <= 0 || w.weight > 500) throw new Fail("体重数据不正确");
            w.weightId = st.next("weight"); w.userId = a.id;
            w.bone = r.floatParam("bone"); w.bodyFat = r.floatParam("bodyFat"); w.vfat = r.intParam("vfat"); w.bodyWater = r.floatParam("bodyWater");
            w.hot = r.intParam("hot"); w.bmi = r.floatParam("bmi"); w.muscle = r.floatParam("muscle");
            w.weightAt = Store.parseTime(r.param("weightAt"), "称重时间");
            w.createdAt = a.lastWeightAt = st.now();
            st.weights.add(w);
            return String.valueOf(w.weightId);
        });
        on("/app/getWeights.imybest", r -> {
            Account a = me(r);
            long since = Store.parseTime(r.param("weightAt"), "时间");
            List<WeightRecord> out = new ArrayList<>();
            for (WeightRecord w : st.weightsOf(a.id)) if (w.weightAt >= since) out.add(w);
            return out;
        });
        on("/app/deleteWeight.imybest", r -> {
            Account a = me(r);
            int id = r.intParam("weightId");
            if (!st.weights.removeIf(w -> w.weightId == id && w.userId == a.id)) throw new Fail("该体重数据不存在");
            return String.valueOf(id);
        });
        on("/app/saveSport.imybest", r -> {
            Account a = me(r);
            String date = Store.day(Store.parseTime(r.param("dateMark"), "日期"));
            SportRecord s = null;
            for (SportRecord x : st.sports) if (x.userId == a.id && x.dateMark.equals(date)) s = x;
            if (s == null) {
                s = new SportRecord();
                s.sportId = st.next("sport"); s.userId = a.id; s.dateMark = date; s.createdAt = st.now();
                st.sports.add(s);
            }
            s.stepCount = r.intParam("stepCount"); s.calorie = r.floatParam("calorie"); s.distance = r.floatParam("distance");
            s.stepDetail = r.param("stepDetail", ""); s.calorieDetail = r.param("calorieDetail", ""); s.distanceDetail = r.param("distanceDetail", "");
            s.syncAt = r.param("syncAt") == null ? st.now() : Store.parseTime(r.param("syncAt"), "同步时间");
            a.lastSyncAt = st.now();
            return String.valueOf(s.sportId);
        });
        on("/app/getSports.imybest", r -> {
            Account a = me(r);
            long since = Store.parseTime(r.param("syncAt"), "时间");
            List<SportRecord> out = new ArrayList<>();
            for (SportRecord s : st.sportsOf(a.id)) if (s.syncAt >= since) out.add(s);
            return out;
        });
    }

    // ---------------------------------------------------------------- tasks
    private void tasks() {
        on("/app/createUserTask.imybest", r -> {
            Account a = me(r);
            float start = r.floatParam("startWeight"), goal = r.floatParam("goalWeight");
            int speed = r.intParam("speed");
            checkPlan(start, goal, speed);
            if (r.intParam("height") > 0) a.height = r.intParam("height");
            Task t = new Task();
            t.taskId = st.next("task");
            st.plan(t, start, goal, speed, false);
            a.task = t;
            return t;
        });
        on("/app/createKeepTask.imybest", r -> {
            Account a = me(r);
            float start = r.floatParam("startWeight");
            if (start <= 0) throw new Fail("请先称重");
            if (r.intParam("height") > 0) a.height = r.intParam("height");
            Task t = new Task();
            t.taskId = st.next("task");
            st.plan(t, start, start, 0, true);
            a.task = t;
            return t;
        });
        on("/app/adjustUserTask.imybest", r -> {
            Account a = me(r);
            Task t = myTask(a, r.longParam("taskId"));
            float start = r.floatParam("startWeight"), goal = r.floatParam("goalWeight");
            int speed = r.intParam("speed");
            checkPlan(start, goal, speed);
            st.plan(t, start, goal, speed, false);
            return t;
        });
        on("/app/continueUserTask.imybest", r -> {
            Account a = me(r);
            Task t = myTask(a, r.longParam("taskId"));
            if (t.status != 2) throw new Fail("该计划已结束");
            if (t.cycleStatus == 0) throw new Fail("当前周期尚未结束");
            t.cycleStatus = 0;
            long rest = t.finishedDay - Store.addDays(t.cycleStart, Store.CYCLE_DAYS);
            t.cycleStart = Store.midnight(st.now());
            t.finishedDay = t.cycleStart + rest;
            return t;
        });
    }

    private static void checkPlan(float start, float goal, int speed) {
        if (start <= 0) throw new Fail("请先称重再设置目标");
        if (goal <= 0 || goal >= start) throw new Fail("目标体重必须低于当前体重");
        if (speed <= 0) throw new Fail("减重速度不正确");
    }

    private Task myTask(Account a, long taskId) {
        Task t = st.task(a);
        if (t == null || t.taskId != taskId) throw new Fail("计划不存在");
        return t;
    }

    // ---------------------------------------------------------------- community
    private void community() {
        on("/app/getPostTypeGroup.imybest", r -> st.seedArray("topicGroups"));
        on("/app/getPostType.imybest", r -> {
            List<Object> out = new ArrayList<>();
            for (JsonElement g : st.seedArray("topicGroups"))
                for (JsonElement c : g.getAsJsonObject().getAsJsonArray("childrenType")) out.add(c);
            return out;
        });
        on("/app/savePost.imybest", r -> {
            Account a = me(r);
            String content = need(r, "content", "内容不能为空");
            int type = r.intParam("postTypeId");
            if (type != 0 && !st.typeNames.containsKey(type)) throw new Fail("话题不存在");
            List<Part> photos = r.files("photo");
            if (photos.size() > 9) throw new Fail("最多只能上传9张图片");
            Post p = new Post();
            p.topicId = st.next("topic"); p.postId = st.next("post"); p.createrId = a.id;
            p.postTypeId = type; p.content = content; p.createTime = st.now();
            for (Part ph : photos) p.photos.add(st.savePhoto(ph));
            st.posts.add(p);
            return String.valueOf(p.topicId);
        });
        on("/app/getFollowPostList.imybest", r -> {
            Account a = me(r);
            Set<Integer> who = new LinkedHashSet<>(st.following(a.id));
            who.add(a.id);
            return st.dynamics(p -> who.contains(p.createrId), r.intParam("pageNum"), a);
        });
        on("/app/getPostListByPostTypeId.imybest", r -> {
            Account a = me(r);
            int type = r.intParam("postTypeId");
            List<Integer> types = new ArrayList<>(st.groupChildren.getOrDefault(type, new ArrayList<>()));
            types.add(type);
            return st.dynamics(p -> types.contains(p.postTypeId), r.intParam("pageNum"), a);
        });
        on("/app/getMyTopicList.imybest", r -> {
            Account a = me(r);
            int target = r.intParam("targetUserId") == 0 ? a.id : r.intParam("targetUserId");
            return st.dynamics(p -> p.createrId == target, r.intParam("pageNum"), a);
        });
        on("/app/topicdetail.imybest", r -> {
            Account a = me(r);
            Post p = st.post(r.intParam("topicId"));
            List<Object> cs = new ArrayList<>();
            for (Comment c : p.comments) cs.add(st.comment(p, c));
            return map("topicPost", st.dynamic(p, a), "postList", pageOf(cs, r.intParam("pageNum")));
        });
        on("/app/postReply.imybest", r -> {
            Account a = me(r);
            Post p = st.post(r.intParam("topicId"));
            String content = need(r, "content", "评论内容不能为空");
            Comment c = new Comment();
            c.replyPostId = r.intParam("replyPostId");
            if (c.replyPostId != 0) {
                Comment to = p.comments.stream().filter(x -> x.postId == c.replyPostId).findFirst()
                        .orElseThrow(() -> new Fail("回复的评论不存在"));
                c.replyUserId = to.createrId;
            }
            c.postId = st.next("post"); c.createrId = a.id; c.content = content; c.createTime = st.now();
            p.comments.add(c);
            return String.valueOf(c.postId);
        });
        on("/app/likePost.imybest", r -> {
            Account a = me(r);
            int postId = r.intParam("postId");
            Post p = st.posts.stream().filter(x -> x.postId == postId).findFirst().orElseThrow(() -> new Fail("该动态不存在或已被删除"));
            if (p.createrId == a.id) throw new Fail("不能给自己的动态点赞");
            if (!p.likes.add(a.id)) throw new Fail("您已经赞过了");
            return null;
        });
        on("/app/deleteMyTopic.imybest", r -> {
            Account a = me(r);
            Post p = st.post(r.intParam("topicId"));
            if (p.createrId != a.id) throw new Fail("只能删除自己的动态");
            st.posts.remove(p);
            return String.valueOf(p.topicId);
        });
    }

    // ---------------------------------------------------------------- people, messages, rankings
    private void people() {
        on("/app/follow.imybest", r -> {
            Account a = me(r);
            Account t = st.account(r.intParam("followUserId"), "用户不存在");
            if (t.id == a.id) throw new Fail("不能关注自己");
            if (!st.following(a.id).add(t.id)) throw new Fail("您已经关注过了");
            return null;
        });
        on("/app/unFollow.imybest", r -> {
            Account a = me(r);
            if (!st.following(a.id).remove(r.intParam("followUserId"))) throw new Fail("您还没有关注该用户");
            return null;
        });
        on("/app/myFollow.imybest", r -> {
            Account a = me(r);
            int target = r.intParam("targetUserId") == 0 ? a.id : r.intParam("targetUserId");
            return pageOf(st.users(new ArrayList<>(st.following(target)), a), r.intParam("pageNum"));
        });
        on("/app/myFans.imybest", r -> {
            Account a = me(r);
            int target = r.intParam("targetUserId") == 0 ? a.id : r.intParam("targetUserId");
            return pageOf(st.users(st.fans(target), a), r.intParam("pageNum"));
        });
        on("/app/findUsersByNickname.imybest", r -> {
            Account a = me(r);
            String key = need(r, "nickname", "请输入昵称").toLowerCase();
            List<Integer> ids = new ArrayList<>();
            for (Account x : st.accounts.values())
                if (x.id != a.id && x.nickname != null && x.nickname.toLowerCase().contains(key)) ids.add(x.id);
            return pageOf(st.users(ids, a), r.intParam("pageNum"));
        });
        on("/app/sendLeaveWords.imybest", r -> {
            Account a = me(r);
            Account to = st.account(r.intParam("to"), "用户不存在");
            if (to.id == a.id) throw new Fail("不能给自己留言");
            Word w = new Word();
            w.id = st.next("word"); w.from = a.id; w.to = to.id; w.content = need(r, "content", "留言内容不能为空"); w.time = st.now();
            st.words.add(w);
            return String.valueOf(w.id);
        });
        on("/app/fetchLeaveWords.imybest", r -> {
            Account a = me(r);
            Map<Integer, Word> latest = new LinkedHashMap<>();
            for (int i = st.words.size() - 1; i >= 0; i--) {
                Word w = st.words.get(i);
                if (w.to == a.id) latest.putIfAbsent(w.from, w);
            }
            List<Object> out = new ArrayList<>();
            for (Word w : latest.values()) out.add(st.word(w, a));
            return pageOf(out, r.intParam("pageNum"));
        });
        on("/app/fetchAppointedLeaveWords.imybest", r -> {
            Account a = me(r);
            int other = r.intParam("to");
            List<Object> out = new ArrayList<>();
            for (int i = st.words.size() - 1; i >= 0; i--) {
                Word w = st.words.get(i);
                if ((w.from == a.id && w.to == other) || (w.from == other && w.to == a.id)) out.add(st.word(w, a));
            }
            return pageOf(out, r.intParam("page"), 20).get("items");
        });
        on("/app/myProgress.imybest", r -> {
            Account a = me(r);
            int target = r.intParam("appointedUserId") == 0 ? a.id : st.account(r.intParam("appointedUserId"), "用户不存在").id;
            return pageOf(st.progress(target), r.intParam("pageNum"));
        });
        on("/app/getWeightChallengeRanking.imybest", r -> {
            me(r);
            long start = st.periodStart(r.param("type", "w"));
            List<Object[]> rows = new ArrayList<>();
            for (Account x : st.members()) {
                List<WeightRecord> ws = st.weightsOf(x.id);
                WeightRecord last = st.lastWeight(x.id, Long.MAX_VALUE);
                if (last == null || last.weightAt < start) continue;
                WeightRecord base = st.lastWeight(x.id, start);
                if (base == null) base = ws.stream().filter(w -> w.weightAt >= start).findFirst().get();
                rows.add(new Object[]{x, Store.roundToTenth(base.weight - last.weight)});
            }
            return ranking(rows, "weight", r.intParam("pageNum"));
        });
        on("/app/getSportsChallengeRanking.imybest", r -> {
            me(r);
            String from = Store.day(st.periodStart(r.param("type", "d")));
            List<Object[]> rows = new ArrayList<>();
            for (Account x : st.members()) {
                int steps = 0;
                for (SportRecord s : st.sportsOf(x.id)) if (s.dateMark.compareTo(from) >= 0) steps += s.stepCount;
                if (steps > 0) rows.add(new Object[]{x, steps});
            }
            return ranking(rows, "stepCount", r.intParam("pageNum"));
        });
        on("/app/getPersistenceRanking.imybest", r -> {
            me(r);
            List<Object[]> rows = new ArrayList<>();
            for (Account x : st.members()) {
                int days = st.persistDays(x.id);
                if (days > 0) rows.add(new Object[]{x, days});
            }
            return ranking(rows, "persist_days", r.intParam("pageNum"));
        });
    }

    /** Rows of {Account, Number} sorted by the number, highest first. */
    private Map<String, Object> ranking(List<Object[]> rows, String key, int pageNum) {
        rows.sort(Comparator.comparingDouble((Object[] x) -> -((Number) x[1]).doubleValue()).thenComparingInt(x -> ((Account) x[0]).id));
        List<Object> out = new ArrayList<>();
        for (Object[] x : rows) out.add(st.rank((Account) x[0], key, x[1]));
        return pageOf(out, pageNum);
    }

    // ---------------------------------------------------------------- challenges
    private void challenges() {
        on("/app/createChallenge.imybest", r -> {
            Account a = me(r);
            Challenge c = new Challenge();
            c.name = need(r, "challengeName", "名称不能为空");
            c.timeType = r.intParam("timeType");
            c.timeValue = r.intParam("timeValue");
            if (c.timeValue <= 0) throw new Fail("挑战天数不正确");
            c.beginTime = Store.midnight(r.longParam("beginTime"));
            if (c.beginTime < Store.midnight(st.now())) throw new Fail("开始时间不能早于今天");
            c.invitedContent = r.param("invitedContent", "");
            c.creatorId = a.id;
            c.members.put(a.id, 2);
            for (String s : need(r, "invitationUserIds", "必须选择好友").split(",")) {
                if (s.trim().isEmpty()) continue;
                Account u = st.account((int) Double.parseDouble(s.trim()), "被邀请的用户不存在");
                if (u.id != a.id) c.members.put(u.id, 0);
            }
            if (c.members.size() < 2) throw new Fail("必须选择好友");
            c.id = st.next("challenge");
            st.challenges.add(c);
            for (Integer id : c.members.keySet())
                if (id != a.id) st.notice(id, a.nickname + "邀请您参加挑战「" + c.name + "」",
                        a.nickname + "邀请您参加挑战「" + c.name + "」：" + Store.day(c.beginTime) + "起连续完成" + c.timeValue + "日运动任务。" + c.invitedContent);
            return String.valueOf(c.id);
        });
        on("/app/findChallengeByStatus.imybest", r -> {
            Account a = me(r);
            boolean over = r.intParam("status") == 2;
            List<Object> out = new ArrayList<>();
            for (Challenge c : st.challenges)
                if (Integer.valueOf(2).equals(c.members.get(a.id)) && (st.status(c) == 2) == over) out.add(st.challenge(c));
            return out;
        });
        on("/app/findUserChallengByChallengeId.imybest", r -> {
            Account a = me(r);
            Challenge c = st.challengeById(r.intParam("userChallengId"));
            List<Object> out = new ArrayList<>();
            for (Integer id : st.accepted(c)) out.add(st.participant(c, st.accounts.get(id), a));
            return out;
        });
        on("/app/viewDetailed.imybest", r -> {
            Account a = me(r);
            Challenge c = st.challengeById(r.intParam("userChallengId"));
            Account other = st.account(r.intParam("otherUserId"), "用户不存在");
            if (!st.accepted(c).contains(other.id)) throw new Fail("该用户没有参加此挑战");
            return Arrays.asList(st.participant(c, a, a), st.participant(c, other, a));
        });
        on("/app/isAcceptChallenge.imybest", r -> {
            Account a = me(r);
            Challenge c = st.challengeById(r.intParam("challengeId"));
            if (!Integer.valueOf(0).equals(c.members.get(a.id)) || st.status(c) == 2) throw new Fail("邀请不存在或已处理");
            int v = r.intParam("isAccepted");
            if (v != 1 && v != 2) throw new Fail("参数不正确");
            c.members.put(a.id, v);
            return null;
        });
        on("/app/findGauntleBookVoByUserId.imybest", r -> {
            Account a = me(r);
            List<Object> out = new ArrayList<>();
            for (Challenge c : st.challenges) {
                if (!Integer.valueOf(0).equals(c.members.get(a.id)) || st.status(c) == 2) continue;
                Account inviter = st.accounts.get(c.creatorId);
                out.add(map("ucId", c.id, "challengeName", c.name, "inviterNickname", inviter.nickname, "inviterPhoto", inviter.photo,
                        "beginTime", c.beginTime, "timeType", c.timeType, "timeValue", c.timeValue,
                        "userList", st.users(st.accepted(c), a)));
            }
            return out;
        });
        on("/app/invitationUser.imybest", r -> {
            Account a = me(r);
            long from = r.longParam("startTime") == 0 ? Store.addDays(Store.midnight(st.now()), 1) : r.longParam("startTime");
            long to = Store.addDays(from, Math.max(1, r.intParam("duration")));
            Set<Integer> friends = new LinkedHashSet<>(st.following(a.id));
            friends.addAll(st.fans(a.id));
            List<Integer> out = new ArrayList<>();
            for (Integer id : friends) {
                Account u = st.accounts.get(id);
                if (u == null || u.dietitian != null || u.id == a.id) continue;
                boolean busy = false;
                for (Challenge c : st.challenges)
                    if (Integer.valueOf(2).equals(c.members.get(id)) && c.beginTime < to && c.endTime() > from) busy = true;
                if (!busy) out.add(id);
            }
            return st.users(out, a);
        });
    }

    // ---------------------------------------------------------------- nutritionists and FAQ
    private void dietitians() {
        on("/app/getDietitians.imybest", r -> st.dietitians(d -> true, meOrNull(r)));
        on("/app/getAppointedDietitians.imybest", r -> {
            Account a = me(r);
            return st.dietitians(d -> st.follows(a.id, d.id), a);
        });
        on("/app/getMyDietitian.imybest", r -> {
            Account a = me(r);
            String hx = Store.md5(a.username);
            return st.dietitians(d -> st.chats.stream().anyMatch(c -> (c.from.equals(hx) && c.to.equals(d.dietitian.hxId))
                    || (c.to.equals(hx) && c.from.equals(d.dietitian.hxId))), a);
        });
        on("/app/getDietitian.imybest", r -> {
            Account a = me(r);
            Account d = st.account(r.intParam("dietitiansUserId"), "营养师不存在");
            if (d.dietitian == null) throw new Fail("营养师不存在");
            return map("dietitians", st.dietitian(d, a), "followed", st.follows(a.id, d.id), "cu", st.user(d, a));
        });
        on("/app/getDietitianByHxIds.imybest", r -> {
            Set<String> ids = new LinkedHashSet<>(Arrays.asList(r.param("hxIds", "").split(",")));
            return st.dietitians(d -> ids.contains(d.dietitian.hxId), meOrNull(r));
        });
        on("/app/categories.imybest", r -> {
            List<Object> out = new ArrayList<>();
            for (JsonElement e : st.seedArray("categories")) {
                JsonObject o = e.getAsJsonObject();
                out.add(map("qcId", o.get("qcId").getAsInt(), "title", o.get("title").getAsString()));
            }
            return out;
        });
        on("/app/questions.imybest", r -> {
            int cat = r.intParam("category_id");
            List<Object> out = new ArrayList<>();
            for (JsonElement e : st.seedArray("questions"))
                if (e.getAsJsonObject().get("qcId").getAsInt() == cat) out.add(e);
            return pageOf(out, r.intParam("page"), 20).get("items");
        });
        on("/app/question_page.imybest", r -> {
            JsonObject q = null;
            for (JsonElement e : st.seedArray("questions"))
                if (e.getAsJsonObject().get("questionId").getAsInt() == r.intParam("question_id")) q = e.getAsJsonObject();
            boolean html = r.accept != null && r.accept.contains("text/html");
            if (!html) {
                if (q == null) throw new Fail("问题不存在");
                return q;
            }
            if (q == null) return Raw.html(404, Pages.page("常见问题", "<p>问题不存在</p>"));
            return Raw.html(200, Pages.page(q.get("title").getAsString(), Pages.para(q.get("answer").getAsString())));
        });
    }

    // ---------------------------------------------------------------- family accounts
    private void family() {
        on("/app/userCreateFamily.imybest", r -> {
            Account a = me(r);
            if (a.familyMain != 0) throw new Fail("家庭成员账号不能再添加成员");
            String phone = r.param("username", "").trim(), pwd = r.param("password", "");
            checkNewAccount(phone, pwd);
            need(r, "nickname", "昵称不能为空");
            Account u = st.newAccount(phone, pwd);
            u.email = r.param("email", "");
            u.familyMain = a.id;
            profile(u, r);
            return String.valueOf(u.id);
        });
        on("/app/findCreateMember.imybest", r -> {
            Account a = me(r);
            if (a.familyMain != 0) throw new Fail("家庭成员账号不能再添加成员");
            Account u = st.byUsername(r.param("username", "").trim());
            if (u == null) throw new Fail("账号不存在");
            if (!u.password.equals(r.param("pwd"))) throw new Fail("密码错误");
            if (u.id == a.id) throw new Fail("不能添加自己");
            if (u.dietitian != null || u.familyMain != 0 || !st.family(u).isEmpty()) throw new Fail("该账号已属于一个家庭");
            u.familyMain = a.id;
            return String.valueOf(u.id);
        });
        on("/app/fetchFamilyMember.imybest", r -> {
            List<Object> out = new ArrayList<>();
            for (Account u : st.family(me(r))) out.add(st.familyAccount(u));
            return out;
        });
        on("/app/relieveMember.imybest", r -> {
            Account a = me(r);
            Account u = st.account(r.intParam("dismissUserId"), "用户不存在");
            if (u.familyMain != a.id) throw new Fail("该账号不是您的家庭成员");
            u.familyMain = 0;
            return null;
        });
        on("/app/familyLogin.imybest", r -> {
            Account a = me(r);
            long id = r.longParam("familyUserId");
            Account u = st.family(a).stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Fail("该账号不是您的家庭成员"));
            return st.login(u, u);
        });
    }

    // ---------------------------------------------------------------- feedback and notices
    private void feedback() {
        on("/app/addUserAdviceFeedback.imybest", r -> {
            Account a = me(r);
            return String.valueOf(st.addFeedback(a.id, need(r, "content", "反馈内容不能为空"), false).id);
        });
        on("/app/getfeedBackByUserId.imybest", r -> {
            Account a = me(r);
            List<Object> out = new ArrayList<>();
            for (Feedback f : st.feedback)
                if (f.userId == a.id) out.add(map("id", f.id, "admin", f.admin, "content", f.content, "createTime", f.time, "formatDate", Store.day(f.time)));
            return out;
        });
        on("/app/findMyUserMessagesFromApp.imybest", r -> {
            Account a = me(r);
            List<Object> out = new ArrayList<>();
            for (int i = st.notices.size() - 1; i >= 0; i--) {
                Notice n = st.notices.get(i);
                if (n.userId == 0 || n.userId == a.id) out.add(map("lwId", n.lwId, "msgTitle", n.title, "createTime", n.time));
            }
            return pageOf(out, r.intParam("pageNum"));
        });
        on("/admin/replyFeedback.imybest", r -> { st.replyFeedback(r.intParam("userId"), need(r, "content", "回复内容不能为空")); return null; });
        on("/admin/notice.imybest", r -> { st.notice(r.intParam("userId"), need(r, "title", "标题不能为空"), r.param("content", "")); return null; });
    }

    // ---------------------------------------------------------------- web pages
    private void pages() {
        for (String[] p : new String[][]{{"/disclaimer.imybest", "disclaimer"}, {"/app/guide.imybest", "guide"},
                {"/app/aboutBrand.imybest", "aboutBrand"}, {"/app/aboutMission.imybest", "aboutMission"},
                {"/app/aboutMall.imybest", "aboutMall"}}) {
            on(p[0], r -> {
                JsonObject o = st.seed.getAsJsonObject("pages").getAsJsonObject(p[1]);
                return Raw.html(200, Pages.page(o.get("title").getAsString(), Pages.para(o.get("body").getAsString())));
            });
        }
        on("/app/myMessagesDetailed.imybest", r -> {
            Account a = meOrNull(r);
            for (Notice n : st.notices)
                if (n.lwId == r.intParam("lwId") && (n.userId == 0 || a == null || n.userId == a.id))
                    return Raw.html(200, Pages.page(n.title, "<p class=t>" + Store.time(n.time) + "</p>" + Pages.para(n.content)));
            return Raw.html(404, Pages.page("公告", "<p>该公告不存在</p>"));
        });
        on("/usertask/index.imybest", r -> {
            Account a = meOrNull(r);
            if (a == null && r.intParam("userId") != 0) a = st.accounts.get(r.intParam("userId"));
            if (a == null) return Raw.html(401, Pages.page("今日任务", "<p>登录已失效，请重新登录</p>"));
            return Raw.html(200, Pages.task(st, a));
        });
    }

    // ---------------------------------------------------------------- EaseMob relay
    private void chat() {
        on("/easemob/login.imybest", r -> {
            String user = r.param("username", ""), pwd = r.param("password", "");
            for (Account a : st.accounts.values()) {
                if (Store.md5(a.username).equals(user) && Store.md5(a.md5).equals(pwd)) return null;
            }
            throw new Fail("用户名或密码错误");
        });
        on("/easemob/send.imybest", r -> {
            Chat c = new Chat();
            c.from = need(r, "from", "发送者不能为空");
            c.to = need(r, "to", "接收者不能为空");
            c.text = r.param("text", "");
            c.id = st.next("chat");
            c.time = st.now();
            st.chats.add(c);
            return c;
        });
        on("/easemob/fetch.imybest", r -> {
            String user = r.param("user", "");
            long after = r.longParam("after");
            List<Chat> out = new ArrayList<>();
            for (Chat c : st.chats) if (c.to.equals(user) && c.id > after) out.add(c);
            return out;
        });
    }
}
