/*
 * Gives the rest of the app one static gateway to the weight-and-sport backend and to the local
 * ActiveAndroid store. The Retrofit `REST` interface, built once by `init`, carries every HTTP
 * call, and a request interceptor adds the stored session cookie and user id to each one. The
 * nested `Db` class holds the local queries, including the step that folds per-minute pedometer
 * rows into 288 five-minute slots per day before upload. The static wrappers below call `rest` and
 * update `AppConfig` or local tables on success. Upload and download run blocking calls on
 * background threads and hand results back through a `Handler`. `init` must run before any
 * wrapper, because each one dereferences `rest`.
 */
package com.belsatec.weight;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.activeandroid.TableInfo;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.belsatec.weight.model.DailySport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.Feedback;
import com.belsatec.weight.model.Honor;
import com.belsatec.weight.model.Like;
import com.belsatec.weight.model.LocalSport;
import com.belsatec.weight.model.MyPoints;
import com.belsatec.weight.model.NewMessageCount;
import com.belsatec.weight.model.NutritionistMessage;
import com.belsatec.weight.model.Result;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.model.Version;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.model.result.BasePageModel;
import com.belsatec.weight.model.result.Category;
import com.belsatec.weight.model.result.Challenge;
import com.belsatec.weight.model.result.ChallengeInvite;
import com.belsatec.weight.model.result.Dynamic;
import com.belsatec.weight.model.result.DynamicDetail;
import com.belsatec.weight.model.result.FamilyAccount;
import com.belsatec.weight.model.result.GroupTopic;
import com.belsatec.weight.model.result.HistoryLine;
import com.belsatec.weight.model.result.JpushMessage;
import com.belsatec.weight.model.result.Login;
import com.belsatec.weight.model.result.MessageContent;
import com.belsatec.weight.model.result.Nutritionist;
import com.belsatec.weight.model.result.NutritionistInfo;
import com.belsatec.weight.model.result.Question;
import com.belsatec.weight.model.result.RankKeep;
import com.belsatec.weight.model.result.RankSport;
import com.belsatec.weight.model.result.RankWeight;
import com.belsatec.weight.model.result.SportRecord;
import com.belsatec.weight.model.result.SystemMessage;
import com.belsatec.weight.model.result.TargetTask;
import com.belsatec.weight.model.result.Topic;
import com.belsatec.weight.model.result.User;
import com.belsatec.weight.utils.StringUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.wellevex.shadow.model.DayPedoMeter;
import me.wellevex.shadow.model.PedoMeter;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Holds no instance state: all members are static, so the Retrofit proxy and the `AppConfig`
 * session values it relies on are shared by every caller.
 */
public class AppData {

    /**
     * Assigned only by `init`, and null until then, so any network wrapper called before `init`
     * fails on its first `rest.` call.
     */
    private static REST rest;
    private static final String TAG = AppData.class.getSimpleName();

    /**
     * Builds the Retrofit adapter with logging off and OkHttp as transport, against the endpoint
     * in `URLs.URL_API`. It replaces `rest` on every call, so calling it again after the session
     * changes is harmless.
     */
    public  static void init(){
        RestAdapter builder  = new  RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(URLs.URL_API)
                .setClient(new OkClient(new OkHttpClient()))
                .setRequestInterceptor(new RequestInterceptor() {
                    // Runs for every request the proxy makes, so each call reads the session from
                    // `AppConfig` at send time and picks up a login or account switch with no
                    // re-init.
                    @Override
                    public void intercept(RequestFacade request) {
                        String cookie = AppConfig.getCookie();
                        // Added even when no one is logged in, in which case the cookie value is
                        // whatever `AppConfig` returns for the empty session.
                        request.addQueryParam("authenticationId", cookie);
                        // `userId` is attached only for a stored user with a positive id, so a
                        // user object whose id is still 0 sends only the authentication parameter.
                        if(AppConfig.getCurrentUser()!=null
                                && AppConfig.getCurrentUser().getUserId()>0){
                            request.addQueryParam("userId",AppConfig.getCurrentUser().getUserId()+"");
                        }

                    }
                })
                .build();
        rest = builder.create(REST.class);
    }

    /**
     * 结构化Json字符串到Model
     */
    public static <T> T convetModel(Object result, Class<T> cls){
        // Round-trips a loosely typed body, such as the `Object` inside `Result<Object>`, through
        // JSON to get a typed model. Any parse exception is swallowed and the method returns null,
        // so callers must handle a null model.
        T obj=null;
        //动态添加适配器
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(TableInfo.class, new JsonSerializer<TableInfo>() {
                    public JsonElement serialize(TableInfo src, Type typeOfSrc, JsonSerializationContext context) {
                        return null;
                    }
                })
                .create();

        // `toJson(null)` gives a non-empty JSON null literal, so a null body still reaches
        // `Result.parse` and yields whatever that parser makes of it, or null through the catch.
        String json = gson.toJson(result);
        if(!StringUtils.isEmpty(json)){
        	 try {
                 obj = Result.parse(json, cls);
             }catch (Exception e) {
             }
        }
       
        return obj;
    }

    /**
     * Local persistence helpers over ActiveAndroid models. They run synchronously on the calling
     * thread, and several keep "one row per key" rules by deleting before they save.
     */
    public static class Db {

        /**
         * Counts unread push rows (`_readed = 0`), across all types when `pushtype` is empty or
         * null, otherwise for that one type. Any query exception yields 0, not an error.
         */
        public static int getPushMsgCount(String pushtype) {
            int result = 0 ;
            try {
                if (StringUtils.isEmpty(pushtype)) {
                    result = new Select().from(JpushMessage.class).where("_readed = ?", 0).count();
                } else {
                    result = new Select().from(JpushMessage.class).where("_readed = ? AND type=?", 0, pushtype).count();
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Marks unread push rows as read, either all of them or only those of `pushtype`,
         * mirroring `getPushMsgCount`. Failures are swallowed, so the caller cannot tell whether
         * the update ran.
         */
        public static void resetPushMsgCount(String pushtype){
            try {
                if (StringUtils.isEmpty(pushtype)) {
                    new Update(JpushMessage.class).set("_readed = 1").where("_readed = 0 ").execute();
                }else {
                    new Update(JpushMessage.class).set("_readed = 1").where("_readed = 0 AND type=?",pushtype).execute();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Returns the value of ActiveAndroid's `save()`, which is the row id of the saved model.
         */
        public static long addWeight(Weight weight) {
            return weight.save();
        }

        public static long addSport(Sport sport) {
            return sport.save();
        }

        /**
         * Keeps at most one `LocalSport` per minute: any row with the same year, month, day, hour
         * and minute is deleted first, so a re-delivered minute replaces the old reading and is
         * not counted twice.
         */
        public static long addSport(LocalSport sport) {
            new Delete().from(LocalSport.class)
            .and("year   = ?", sport.getYear())
            .and("month  = ?", sport.getMonth())
            .and("day    = ?", sport.getDay())
            .and("hour   = ?", sport.getHour())
            .and("minute = ?", sport.getMinute())
            .execute();
            // The new row is saved only after the delete, so the minute slot is never empty once
            // this returns normally.
            return sport.save(); 
        }
        /**
         * Converts a raw pedometer sample to a `LocalSport` and goes through the per-minute
         * replace above.
         */
        public static long addSport(PedoMeter p) {
            LocalSport s = LocalSport.parse(p);
            return addSport(s);
        }

        /**
         * Converts a device day total to a `DailySport` and goes through the one-row-per-date
         * replace below.
         */
        public static long addDaySport(DayPedoMeter dayPedoMeter) {
            DailySport s = DailySport.parse(dayPedoMeter);
            return addDaySport(s);
        }


        public static long addDaySport(DailySport s) {
            // Keeps one `DailySport` per `daily_date` by removing the previous row for that date
            // before saving the new total.
            new Delete().from(DailySport.class)
            .where("daily_date = ?", s.getDaily_date())
            .execute(); 

            return s.save();
        }

        /**
         * Returns the most recently stamped reading for the given date string, or null when that
         * day has none.
         */
        public static Weight getWeight(String date) {
            Weight weight = new Select().from(Weight.class).where("weight_date = ?", date).orderBy("timestamp DESC").executeSingle();
            if (weight == null) {
                weight = null;
            }
            return weight;
        }

        /**
         * Offset 0 is the reading with the largest `timestamp`, offset 1 the one before it, and so
         * on. It returns null past the end. `upload_weights` rewrites `timestamp` to the upload
         * time, so "latest" means latest saved, not latest measured.
         */
        public static Weight getWeight(int offset) {
            return new Select().from(Weight.class).orderBy("timestamp DESC").limit(1).offset(offset).executeSingle();
        }

        /**
         * Same as `getWeight(int)` but counts from the oldest reading, so offset 0 is the first
         * one ever stored.
         */
        public static Weight getWeightAsc(int offset) {
            return new Select().from(Weight.class).orderBy("timestamp ASC").limit(1).offset(offset).executeSingle();
        }

        /**
         * Picks a single weight for a chart bucket. It never returns null: no matching row, or a
         * `datetype` outside 0–3, gives an empty `new Weight()`.
         */
        public static Weight getWeightByDayAndDatetyep(Date date_start,Date date_end,int datetype) {
            Weight weight = null;
            switch (datetype) {
                // Window of one hour after `date_start`, both ends exclusive. For example a start
                // of 1000 s matches timestamps 1001–4599 and returns the newest.
                case 0://hour
                    weight = new Select().from(Weight.class).where("timestamp > ? and timestamp < ?",    date_start.getUnixTimestamp()
                            , date_start.getUnixTimestamp() + 3600 /**1小时的unix时间戳**/).orderBy("timestamp DESC").executeSingle();
                    break;
                // Window of one day after `date_start`, exclusive at both ends; `date_end` is
                // ignored here as in case 0.
                case 1://bydate
                    weight = new Select().from(Weight.class).where("timestamp > ? and timestamp < ?", date_start.getUnixTimestamp()
                            , date_start.getUnixTimestamp() + 86400 /**1天的unix时间戳**/).orderBy("timestamp DESC").executeSingle();
                    break;
                // Window from `date_start` to `date_end`, exclusive, newest reading wins.
                case 2:

                    weight = new Select().from(Weight.class).where("timestamp > ? and timestamp < ?", date_start.getUnixTimestamp()
                            , date_end.getUnixTimestamp()).orderBy("timestamp DESC").executeSingle();

                    break;
                // Returns one synthetic row holding the average `weight` and `body_fat` over the
                // range. Only those two columns are selected, so every other field keeps its
                // default.
                case 3://byweek

                    weight = new Select(new Select.Column("AVG(weight)",
                            "weight"), new Select.Column("AVG(body_fat)",
                            "body_fat")).from(Weight.class).where("timestamp > ?  and timestamp < ? ", date_start.getUnixTimestamp()
                            , date_end.getUnixTimestamp()).orderBy("timestamp DESC").executeSingle();
                    break;
                
            }
            if (weight == null) {
                weight = new Weight();
            }
            return weight;
        }
        
        /**
         * 根据时间段参数查询timestamp最大或最小的一条记录
         */
        public static Weight getWeightByBwteen(Date date_start,Date date_end,boolean isLast){
        	// With `isLast` true the newest reading strictly inside the range comes back,
        	// otherwise the oldest. It never returns null: an empty range gives a blank `Weight`.
        	Weight weight = new Select().from(Weight.class).where("timestamp > ? and timestamp < ?", 
        			date_start.getUnixTimestamp()
                    , date_end.getUnixTimestamp()).orderBy("timestamp "+(isLast ? "DESC" : "ASC")).executeSingle();
        	
        	  if (weight == null) {
                  weight = new Weight();
              }
              return weight;
        }


        /**
         * Returns the newest-stamped `Sport` row for one date string, or null.
         * `getNeedUploadSportList` uses it to find the row it merges into.
         */
        public static Sport getSport(String date) {
            Sport sport = new Select().from(Sport.class).where("sport_date = ?", date).orderBy("timestamp DESC").executeSingle();
            if (sport == null) {
                sport = null;
            }

            return sport;
        }

        /**
         * Orders by date first and then stamp, so offset 0 is the latest stamped row on the latest
         * sport date. `download_data` compares its timestamp with the server's last sync time.
         */
        public static Sport getSport(int offset) {
            Sport sport = new Select().from(Sport.class).orderBy("sport_date DESC , timestamp DESC").limit(1).offset(offset).executeSingle();
            if (sport == null) {
                sport = null;
            }

            return sport;
        }

        /**
         * Inclusive date-string range, newest date first. Several rows for one date can all come
         * back, since nothing here keeps them unique.
         */
        public static List<Sport> getSports(String startDate, String endDate) {

            return new Select().from(Sport.class).where("sport_date >= ? and sport_date <= ?", startDate, endDate).orderBy("sport_date DESC, timestamp DESC").execute();
        }

        /**
         * Like `getSports`, but keeps only rows whose `timestamp`, turned into a local calendar
         * date by SQLite, equals their own `sport_date`. That is, rows last stamped on the day
         * they describe.
         */
        public static List<Sport> getSyncSportsRecord(String startDate, String endDate) {
            return new Select().from(Sport.class).where(
                    "sport_date >= ? and sport_date <= ? and  date(datetime(timestamp , 'unixepoch') , 'localtime') = sport_date", 
                    startDate, 
                    endDate
                    ).orderBy("sport_date DESC, timestamp DESC").execute();
        }

        /**
         * Newest `DailySport` for the date string, or null. `addDaySport` normally leaves at most
         * one row per date.
         */
        public static DailySport getDaySport(String date) {
            DailySport dailySport = new Select().from(DailySport.class).where("daily_date = ?", date).orderBy("timestamp DESC").executeSingle();

            if (dailySport == null) {
                dailySport = null;
            }

            return dailySport;
        }

        /**
         * Builds one `Weight` per calendar day from `startDate` through `endDate` inclusive, for
         * charting. Gaps are filled from earlier data and future days are marked -1. Fallback
         * body-fat values are set only in memory and never saved.
         */
        public static List<Weight> getWeightList(String startDate, String endDate) {
            // Today at day precision, used to tell past or present days, which get carried-forward
            // values, from future ones, which get -1.
            Date now = Date.valueOf(new Date().getYyyyMMddDate());
            // Only id, date, weight and body fat are loaded. The sort puts each date's newest
            // reading first, which the map below relies on.
            List<Weight> results = new Select("id","weight_date","weight","body_fat").from(Weight.class).where("weight_date >= ? and weight_date <= ?", startDate, endDate).orderBy("weight_date ASC, timestamp DESC").execute();
            Map<String, Weight> resultMap = new HashMap<String, Weight>();
            // Keeps the first row seen per date, which is the newest for that day thanks to the
            // `timestamp DESC` order.
            for (Weight weight : results) {
                if (!resultMap.containsKey(weight.getWeightDate())) {
                    resultMap.put(weight.getWeightDate(), weight);
                }
            }
            List<Weight> weights = new ArrayList<Weight>();
            Date startDt = Date.valueOf(startDate);
            Date endDt = Date.valueOf(endDate);
            // A do-while, so at least one day is produced even when `endDate` is before
            // `startDate`. `startDt` is advanced in place by `addDay(1)`.
            do {
                if (resultMap.containsKey(startDt.getYyyyMMddDate())) {
                    Weight weight = resultMap.get(startDt.getYyyyMMddDate());
                    // A real reading without body fat borrows it: from the previous day in the
                    // list, or, for the first day, from the newest earlier reading with `body_fat
                    // > 0` before the range.
                    if (weight.getBodyFat() == 0) {
                        if (weights.size() == 0) {
                            Weight last_bodyfat = new Select("id","weight_date","body_fat").from(Weight.class).where("weight_date < ?",startDate).and("body_fat > 0").orderBy("timestamp DESC").executeSingle();
                            if (last_bodyfat != null) {
                                weight.setBodyFat(last_bodyfat.getBodyFat());
                            }
                        } else {
                            weight.setBodyFat(weights.get(weights.size()-1).getBodyFat());
                        }
                    }
                    weights.add(weight);
                } else {
                    // A day with no reading gets a synthetic entry dated that day. Its values
                    // depend on whether the day is in the future and on what came before.
                    Weight weight = new Weight();
                    weight.setWeightDate(startDt.getYyyyMMddDate());
                    // 当前的日期大于今天的日期执行不补数据
                    if (startDt.compareDay(now) <= 0) {
                        // `flag` stays true while no entry so far has both weight and body fat
                        // other than -1. In that case nothing usable exists in the list yet, so
                        // the database is asked again below.
                        boolean flag = true;
                        for (Weight w : weights) {
                            if (w.getWeight() !=-1 && w.getBodyFat()!=-1 ) {
                                flag = false;
                                break;
                            }
                        }

                        // Looks back before this day for the newest weight and the newest positive
                        // body fat separately. For example, a range starting on an empty day finds
                        // an older 70 kg reading and an older 20% fat reading and uses both.
                        if (weights.size() == 0 || flag) {
                            Weight last_weight = new Select("id", "weight_date", "weight").from(Weight.class).where("weight_date < ?", startDt.getYyyyMMddDate()).orderBy("timestamp DESC").executeSingle();
                            Weight last_bodyfat = new Select("id", "weight_date", "body_fat").from(Weight.class).where("weight_date < ?", startDt.getYyyyMMddDate()).and("body_fat > 0").orderBy("timestamp DESC").executeSingle();
                            if (last_weight != null) {
                                weight.setWeight(last_weight.getWeight());
                            }

                            if (last_bodyfat != null) {
                                weight.setBodyFat(last_bodyfat.getBodyFat());
                            }
                            // -1 marks "no data at all" for the chart. When only one of the two
                            // lookups found something, the other field keeps its `Weight()`
                            // default.
                            if (last_weight == null && last_bodyfat == null){
                                weight.setWeight(-1);
                                weight.setBodyFat(-1);
                            }
                        } else {
                            // Once the list holds a usable entry, an empty day simply repeats the
                            // previous day's values, so a run of empty days repeats the last
                            // reading.
                            if (weights.size() >0) {
                                weight.setWeight(weights.get(weights.size()-1).getWeight());
                                weight.setBodyFat(weights.get(weights.size()-1).getBodyFat());
                            }
                        }
                    } else {
                        // Days after today are always -1/-1, even when older data exists.
                        weight.setWeight(-1);
                        weight.setBodyFat(-1);
                    }
                    weights.add(weight);
                }
                startDt.addDay(1);
            } while(startDt.compareDay(endDt) <= 0);
            return weights;
        }

        /**
         * Rows with `_uploaded = 0`: new local readings that `upload_weights` still has to send.
         */
        public static List<Weight> getNeedUploadWeightList() {
            return new Select().from(Weight.class).where("_uploaded=?", 0).execute();
        }

        /**
         * Folds the device's raw per-minute rows into per-day `Sport` rows of 288 five-minute
         * slots (1440 minutes ÷ 5), corrects the totals, and then returns every `Sport` still
         * marked for upload. The merge runs only when today's `DailySport` exists and is not yet
         * converted.
         */
        public static List<Sport> getNeedUploadSportList() {
            String today = new Date().getYyyyMMddDate();
            /*************************每日记录器处理**********************************/
            DailySport today_daily_sport = Db.getDaySport(today);
            if (today_daily_sport != null && today_daily_sport.get_converted() == 0) {
                Date todate = new Date();
                // Checks whether any minute rows for today are still unconverted. If none are,
                // today's `Sport` totals are taken straight from the device's day total.
                List<LocalSport> todayLocalSports = new Select().from(LocalSport.class)
                .and("_converted = ?",    0)
                .and("year       = ?",    todate.getYear())
                .and("month      = ?",    todate.getMonth())
                .and("day        = ?",    todate.getDay())
                .execute();

                if (todayLocalSports == null || todayLocalSports.size() == 0) {
                    // 当天没有未转换的本地记录，用每日记录矫正当天的sports记录
                    Sport todaySport = Db.getSport(today);
                    // Used only when today has no `Sport` row yet: they become 288 comma-joined
                    // `"0"` strings so the detail columns always hold a full day of slots.
                    String[] arr_steps  = new String[288];
                    String[] arr_calorie = new String[288];
                    String[] arr_distance = new String[288];
                    String[] arr_sleep = new String[288];

                    if (todaySport == null) {
                        todaySport = new Sport();
                        todaySport.setSportDate(today);
                        for (int i=0; i<288; i++) {
                            arr_steps[i] = "0";
                            arr_calorie[i] = "0";
                            arr_distance[i] = "0";
                            arr_sleep[i] = "0";
                        }

                        todaySport.setSleepCount(0);
                        todaySport.setStepDetail(StringUtils.implode(",", arr_steps));
                        todaySport.setCalorieDetail(StringUtils.implode(",", arr_calorie));
                        todaySport.setDistanceDetail(StringUtils.implode(",", arr_distance));
                        todaySport.setSleepDetail(StringUtils.implode(",", arr_sleep));
                    }

                    // Only step counts are compared. Calorie and distance are copied along with
                    // the steps and never checked on their own, so a change in them alone does not
                    // trigger a save.
                    if(today_daily_sport.getSteps() != todaySport.getStepCount()){
                        todaySport.setStepCount(today_daily_sport.getSteps());
                        todaySport.setCalorieCount(today_daily_sport.getCalorie());
                        todaySport.setDistanceCount(today_daily_sport.getDistance());
                        // A new stamp and `_uploaded = 0` make this row show up in the final
                        // `_uploaded = 0` query.
                        todaySport.setTimestamp(new Date().getUnixTimestamp());
                        todaySport.setUploaded(0);
                        todaySport.clearPk();
                        todaySport.save();
                    }
                }

                // One representative `LocalSport` per calendar day that still has unconverted
                // minutes, oldest day first. Only its year, month and day are used below.
                List<LocalSport> dates = new Select()
                .from(LocalSport.class)
                .where("_converted=?", 0)
                .groupBy("year, month, day")
                .orderBy("year ASC, month ASC, day ASC")
                .execute();


                for(LocalSport day : dates) {

                    String[] arr_steps  = new String[288];
                    String[] arr_calorie = new String[288];
                    String[] arr_distance = new String[288];
                    String[] arr_sleep = new String[288];

                    // The day's existing `Sport`, if any, is the base, so slots converted earlier
                    // keep their values and only newly converted slots are overwritten.
                    Sport sport = Db.getSport(new Date(day.getYear(),day.getMonth(),day.getDay()).getYyyyMMddDate());
                    // A missing `Sport` starts as 288 zero slots for that date.
                    if (sport == null) {
                        sport = new Sport();
                        sport.setSportDate(new Date(day.getYear(),day.getMonth(),day.getDay()).getYyyyMMddDate());
                        int i;
                        for (i=0; i<288; i++) {
                            arr_steps[i] = "0";
                            arr_calorie[i] = "0";
                            arr_distance[i] = "0";
                            arr_sleep[i] = "0";
                        }
                    }
                    sport.clearPk();
                    /**保留之前已转换过的Sport数据,并合并数组**/
                    if (sport != null) {
                        // An existing non-empty detail string replaces the zero arrays. Its
                        // comma-split pieces become the slots the new minute values are written
                        // into.
                        if (!StringUtils.isEmpty(sport.getStepDetail())) {
                            arr_steps = StringUtils.explode(",", sport.getStepDetail());
                        }
                        if (!StringUtils.isEmpty(sport.getCalorieDetail())) {
                            arr_calorie = StringUtils.explode(",", sport.getCalorieDetail());
                        }
                        if (!StringUtils.isEmpty(sport.getDistanceDetail())) {
                            arr_distance = StringUtils.explode(",", sport.getDistanceDetail());
                        }
                        if (!StringUtils.isEmpty(sport.getSleepDetail())) {
                            arr_sleep = StringUtils.explode(",", sport.getSleepDetail());
                        }
                    }



                    // `unSum*` total only the minute rows consumed in this run, so an existing
                    // total can be topped up by exactly that amount below.
                    int idx = 0;
                    int unSumStep = 0;
                    float unSumCalorie = 0;
                    float unSumDistance = 0;
                    List<LocalSport> localSportList = new ArrayList<LocalSport>();
                    // Walks the day in 5-minute steps. `m / 60` and `m % 60` give the clock time
                    // and `idx` the slot, e.g. m = 125 is 02:05 and slot 25. Minute rows not on a
                    // multiple of five are never looked up here.
                    for (long m=0;m<1440; m+=5) {
                        // `_converted = 0` keeps rows already merged in an earlier run from being
                        // counted again.
                        LocalSport localSport = new Select().from(LocalSport.class)
                        .and("_converted = ?",    0)
                        .and("year       = ?",    day.getYear())
                        .and("month      = ?",    day.getMonth())
                        .and("day        = ?",    day.getDay())
                        .and("hour       = ?",    m / 60)
                        .and("minute     = ?",    m % 60)
                        .executeSingle();
                        // A found row overwrites its slot with that minute's values rather than
                        // adding to them, and it is kept in `localSportList` so it can be flagged
                        // converted once the `Sport` is saved.
                        if (localSport != null) {
                            /**计算未转换成5分钟数据的历史原始数据综合**/
                            unSumStep +=localSport.getMinuteSteps();
                            unSumCalorie+=localSport.getMinuteCalorie();
                            unSumDistance+=localSport.getMinuteDistance();
                            /**计算未转换成5分钟数据的历史原始数据综合 结束**/

                            arr_steps[idx]    = String.valueOf(localSport.getMinuteSteps());
                            arr_sleep[idx]    = String.valueOf("0");
                            arr_distance[idx] = String.valueOf(localSport.getMinuteDistance());
                            arr_calorie[idx]  = String.valueOf(localSport.getMinuteCalorie());
                            localSportList.add(localSport);
                        }
                        // `idx` moves forward every iteration, found row or not, so slot numbers
                        // stay tied to clock time.
                        idx+=1;
                    }

                    // 先累计5分钟数据值得综合
                    float sumCalorie = 0;
                    float sumDistance = 0;
                    int sumStep = 0;
                    int sumSleep = 0;
                    // Totals are taken over all 288 slots, old and new. Every slot must parse as a
                    // number here, and sleep is summed from slots that this merge sets to `"0"`.
                    for(int i=0; i< 288; i++) {
                        sumStep     += Integer.valueOf(arr_steps[i]);
                        sumCalorie  += Float.valueOf(arr_calorie[i]);
                        sumDistance += Float.valueOf(arr_distance[i]);
                        sumSleep    += Integer.valueOf(arr_sleep[i]);
                    }

                    DailySport daily_sport =Db.getDaySport(new Date(day.getYear(),day.getMonth(),day.getDay()).getYyyyMMddDate());
                    // When the device also reported a day total, each of the three totals becomes
                    // the larger of that and the slot sum. For example 5200 device steps against a
                    // 4800 slot sum gives 5200.
                    if(daily_sport!=null){
                        // 取每日记录与5分钟数据之和中较大的值
                        if(daily_sport.getCalorie() > sumCalorie){
                            sumCalorie = daily_sport.getCalorie();
                        }
                        if(daily_sport.getDistance() > sumDistance){
                            sumDistance = daily_sport.getDistance();
                        }
                        if(daily_sport.getSteps() > sumStep){
                            sumStep = daily_sport.getSteps();
                        }
                    }else{
                        // 已有的sport总量较大时，加上本次未转换的原始数据
                        if(sport.getCalorieCount() > sumCalorie){
                            // Without a day total, an existing count above the slot sum is kept
                            // and increased by this run's new minutes, e.g. 5000 stored, 3000 in
                            // slots, 400 new gives 5400. Otherwise the slot sum stands.
                            sumCalorie = sport.getCalorieCount() + unSumCalorie;
                        }
                        if(sport.getStepCount() > sumStep){
                            sumStep = sport.getStepCount() + unSumStep;
                        }
                        if(sport.getDistanceCount() > sumDistance){
                            sumDistance = sport.getDistanceCount() + unSumDistance;
                        }
                    }

                    // The totals and the joined slot strings are written back together, so the
                    // detail columns and counts describe the same merged day.
                    sport.setStepCount(sumStep);
                    sport.setCalorieCount(sumCalorie);
                    sport.setDistanceCount(sumDistance);
                    sport.setSleepCount(sumSleep);


                    sport.setStepDetail(StringUtils.implode(",", arr_steps));
                    sport.setCalorieDetail(StringUtils.implode(",", arr_calorie));
                    sport.setDistanceDetail(StringUtils.implode(",", arr_distance));
                    sport.setSleepDetail(StringUtils.implode(",", arr_sleep));
                    // A new stamp and `_uploaded = 0` queue the merged day for `upload_sports`.
                    // The server receives this stamp as `syncAt`.
                    sport.setTimestamp(new Date().getUnixTimestamp());
                    sport.setUploaded(0);

                    // Minute rows are flagged converted only after the `Sport` row saved with a
                    // positive id. If the save fails, they stay unconverted and are merged again
                    // next time.
                    if (sport.save() > 0) {
                        for (LocalSport localSport : localSportList) {
                            // sport保存成功后，把已合并的本地记录标记为已转换
                            localSport.setTimestamp(new Date().getUnixTimestamp());
                            localSport.setConverted(1);
                            localSport.save();
                        }
                    }
                }
            }
            // Covers every `Sport` row still marked unsent, whether or not the merge above ran.
            return new Select().from(Sport.class).where("_uploaded=?", 0).execute();
        }

        /**
         * Removes every row of the listed local tables. It is used when the account changes so one
         * user's data never mixes with another's.
         */
        public static void clear() {
            new Delete().from(Weight.class).execute();
            new Delete().from(Sport.class).execute();
            new Delete().from(DailySport.class).execute();
            new Delete().from(LocalSport.class).execute();
            new Delete().from(Nutritionist.class).execute();
            new Delete().from(Dynamic.class).execute();
            new Delete().from(NutritionistMessage.class).execute();
            new Delete().from(JpushMessage.class).execute();
        }
    }

    /**
     * Retrofit 1 declarations. Methods that take a `Callback` run in the background and report
     * through it. Methods that return a value block and throw `RetrofitError` on failure, so they
     * must not run on Android's main thread.
     */
    public interface REST {
        @FormUrlEncoded
        @POST(URLs.VERFI_CODE)
        void verify_code(@Field("mobile") String mobile, @Field("code") String code, Callback<Result> callback);

        @FormUrlEncoded
        @POST(URLs.GET_VERFI_CODE)
        void get_verify_code(@Field("mobile") String mobile, Callback<Result> callback);

        /**
         * `type` is sent as given. `Ranking` holds the short period codes kept in this class.
         */
        @GET(URLs.WEIGHT_RANKING)
        void get_weight_ranking(@Query("type") String type,@Query("pageNum") int pageNum ,Callback<Result<BasePageModel<RankWeight>>> callback);

        @GET(URLs.SPORT_RANKING)
        void get_sport_ranking(@Query("type") String type,@Query("pageNum") int pageNum ,Callback<Result<BasePageModel<RankSport>>> callback);

        @GET(URLs.KEEP_RANKING)
        void get_keep_ranking(@Query("pageNum") int pageNum ,Callback<Result<BasePageModel<RankKeep>>> callback);

        /**
         * These answer with a bare model, not a `Result` wrapper, unlike most endpoints here.
         */
        @GET(URLs.HONOR)
        void get_user_honor(Callback<Honor> callback);

        @GET(URLs.SCORES)
        void get_user_score(Callback<MyPoints> callback);

        /**
         * 切换到家庭成员账号
         */
        @FormUrlEncoded
        @POST(URLs.FAMILY_SWITCH)
        void family_switch(@Field("os") String os,@Field("version") int version,@Field("familyUserId") long familyUserId, Callback<Result<Login>> callback);

        @GET(URLs.FAMILY_ACCOUNTS)
        void get_family_account(Callback<Result<List<FamilyAccount>>> callback);

        /**
         * The parameter travels in the query and the caller's empty string goes out as the request
         * body of this POST.
         */
        @POST(URLs.FAMILY_ACCOUNT_DELETE)
        void family_account_delete(@Query("dismissUserId") int dismissUserId, @Body String empty, Callback<Result<String>> callback);

        /**
         * A multipart POST whose `username` goes in the query while the other fields go as parts.
         * A null `photo` comes from the wrapper when no image was chosen.
         */
        @Multipart
        @POST(URLs.FAMILY_ACCOUNT_CREATE)
        void family_account_create(@Query("username") String username,@Part("password") String password,@Part("email") String email, @Part("nickname") String nickname,@Part("sex") int sex, @Part("birthday") String birthday,@Part("height") int height,@Part("work") int work, @Part("photo") TypedFile photo,Callback<Result<String>> callback);

        /**
         * As with the delete above, real data is in the query string and the body is the caller's
         * empty string.
         */
        @POST(URLs.FAMILY_ACCOUNT_CREATE_FIND)
        void family_account_create_find(@Query("username")String username,@Query("pwd")String pwd,@Body String empty,Callback<Result<String>> callback);

        @GET(URLs.CHALLENGE_ACCEPT)
        void challenge_accept(@Query("challengeId")int challengeId,@Query("isAccepted")int isAccepted,Callback<Result<String>> callback);

        @GET(URLs.CHALLENGE_VS)
        void challenge_vs(@Query("userChallengId") int userChallengId,@Query("otherUserId")int otherUserId,Callback<Result<List<User>>> callback);

        @GET(URLs.CHALLENGE_INVITE)
        void challenge_invite(Callback<Result<List<ChallengeInvite>>> callback);

        @GET(URLs.CHALLENGE_INFO)
        void challenge(@Query("userChallengId") int userChallengId,Callback<Result<List<User>>> callback);

        @GET(URLs.CHALLENGE_FRIEND_LIST)
        void challenge_friends(@Query("challengeNam") String challengeName,@Query("startTime") long startTime,@Query("duration") int duration, Callback<Result<List<User>>> callback);

        @FormUrlEncoded
        @POST(URLs.ADD_CHALLENGE)
        void put_challenge(@Field("challengeName") String challengeName, @Field("timeType") int timeType, @Field("timeValue") int timeValue,@Field("beginTime") long beginTime,@Field("invitationUserIds") String invitationUserIds,@Field("invitedContent") String invitedContent,Callback<Result<String>> callback);

        @GET(URLs.CHALLENGE_LIST)
        void get_challenges(@Query("status") int status,Callback<Result<List<Challenge>>> callback);

        /**
         * Answers with a bare list, not a `Result`, unlike the similar message endpoints.
         */
        @GET(URLs.NUTRITIONIST_MSG_LIST)
        void get_nutritionist_msg_list(Callback<List<NutritionistMessage>> callback);

        @GET(URLs.NUTRITIONIST_NEW_MSG)
        void get_nutritionist_new_msg(@Query("last_sync_at")String last_sync_at, Callback<NewMessageCount> callback);

        @GET(URLs.MY_MSG_LIST)
        void get_my_msgs(@Query("pageNum")int pageNum, Callback<Result<BasePageModel<MessageContent>>> callback);

        @GET(URLs.USER_MSG_LIST)
        void get_user_msgs(@Query("page") int page,@Query("to") int to, Callback<Result<List<MessageContent>>> callback);

        @FormUrlEncoded
        @POST(URLs.USER_MSG)
        void put_user_msg(@Field("to")int toUserId,@Field("content")String content,Callback<Result<String>> callback);

        // 我关注的人
        @GET(URLs.MY_FOLLOW)
        void get_my_follow(@Query("pageNum")int pageNum,@Query("targetUserId")int target,Callback<Result<BasePageModel<User>>> callback);

        // 关注我的人
        @GET(URLs.MY_FANS)
        void get_my_fans(@Query("pageNum")int pageNum,@Query("targetUserId")int target,Callback<Result<BasePageModel<User>>> callback);

        @FormUrlEncoded
        @POST(URLs.FOLLOW)
        void follow(@Field("followUserId") int followUserId, Callback<Result<String>> callback);

        @FormUrlEncoded
        @POST(URLs.UNFOLLOW)
        void unfollow(@Field("followUserId") int followUserId, Callback<Result<String>> callback);

        @GET(URLs.SPACE_USERINFO)
        void userinfo(@Query("appointedUserId") int appointedUserId, Callback<Result<Object>> callback);

        @GET(URLs.USER_DYNAMIC_LIST)
        void get_dynamics(@Query("pageNum") int pageNum,@Query("targetUserId") int target, Callback<Result<BasePageModel<Dynamic>>> callback);

        @GET(URLs.TOPIC_DYNAMIC_LIST)
        void get_topic_dynamics(@Query("postTypeId") int id,@Query("pageNum") int pageNum, Callback<Result<BasePageModel<Dynamic>>> callback);

        /**
         * Same path as `get_history_lines`, just without `appointedUserId`.
         */
        @GET(URLs.HISTORY_LINE_LIST)
        void get_my_message(@Query("pageNum") int pageNum, Callback<Result<BasePageModel<HistoryLine>>> callback);

        @GET(URLs.HISTORY_LINE_LIST)
        void get_history_lines(@Query("pageNum") int pageNum,@Query("appointedUserId") int id, Callback<Result<BasePageModel<HistoryLine>>> callback);

        @GET(URLs.TOPIC_LIST)
        void get_topics(Callback<Result<List<Topic>>> callback);

        @GET(URLs.GROUP_TOPIC_LIST)
        void get_group_topics(Callback<Result<List<GroupTopic>>> callback);

        @GET(URLs.DYNAMIC_LIST)
        void get_dynamics(@Query("pageNum") int pageNum, Callback<Result<BasePageModel<Dynamic>>> callback);

        @GET(URLs.DYNAMIC)
        void get_dynamic(@Query("id") int id, Callback<Dynamic> callback);

        @FormUrlEncoded
        @POST(URLs.DYNAMIC_DEL)
        void del_dynamic(@Field("topicId")int id, Callback<Result<String>> callback);

        @FormUrlEncoded
        @POST(URLs.DYNAMIC_LIKE)
        void put_dynamic_like(@Field("postId") int id, Callback<Like> callback);

        /**
         * Nine parts share the name `photo`, so the server gets up to nine images under one field.
         * `put_dynamic(String, List, ...)` fills them in order and passes null for the rest, which
         * Retrofit 1 leaves out of the multipart body.
         */
        @Multipart
        @POST(URLs.DYNAMIC_NEW)
        void put_dynamic(@Part("content") String content, @Part("postTypeId") int postTypeId,@Part("photo") TypedFile photo_1,@Part("photo") TypedFile photo_2,@Part("photo") TypedFile photo_3,@Part("photo") TypedFile photo_4,@Part("photo") TypedFile photo_5,@Part("photo") TypedFile photo_6,@Part("photo") TypedFile photo_7,@Part("photo") TypedFile photo_8,@Part("photo") TypedFile photo_9,Callback<Result> callback);

        /**
         * The single-image form, with no `postTypeId` part.
         */
        @Multipart
        @POST(URLs.DYNAMIC_NEW)
        void put_dynamic(@Part("content") String content,@Part("photo") TypedFile photo,Callback<Result> callback);

        /**
         * Uses the same path as `get_dynamic`, but sends `pageNum` and `topicId` and expects a
         * `DynamicDetail` wrapped in `Result`.
         */
        @GET(URLs.DYNAMIC)
        void get_comment(@Query("pageNum") int pageNum, @Query("topicId") int blog_id, Callback<Result<DynamicDetail>> callback);

        @FormUrlEncoded
        @POST(URLs.DYNAMIC_COMMENT)
        void put_comment(@Field("topicId") int blog_id, @Field("content") String content, @Field("replyPostId") int parentId, @Field("replyUserId") int replyUserId, Callback<Result> callback);

        @GET(URLs.UPDATER)
        void updater(@Query("os")String os, @Query("versionName")String versionName, Callback<Result<Version>> callback);

        @FormUrlEncoded
        @POST(URLs.SIGNIN)
        void signin(@Field("os")String os, @Field("versionName")String versionName, @Field("username")String username, @Field("password")String password, Callback<Result<Login>> callback);

        @Multipart
        @POST(URLs.SIGNUP)
        void signup(@Part("os")String os, @Part("versionName")String versionName, @Part("nickname")String nickname, @Part("username")String username, @Part("password")String password, @Part("age") int age, @Part("height") int height, @Part("weight") float weight, @Part("sex") int sex, @Part("birthday") String birthday, @Part("work") int work, @Part("email") String email, @Part("taobao") String taobao, @Part("weibo") String weibo, @Part("photo") TypedFile photo,Callback<Result<String>> callback);

        @GET(URLs.USERINFO)
        void userinfo(Callback<Result<Object>> callback);

        @FormUrlEncoded
        @POST(URLs.GOAL)
        void put_goal(@Field("startWeight") float startWeight,@Field("goalWeight") int goalWeight,@Field("speed") int speed,@Field("height") int height, Callback<Result<TargetTask>> callback);

        @FormUrlEncoded
        @POST(URLs.KEEP_GOAL)
        void keep_goal(@Field("startWeight") float startWeight,@Field("height") int height, Callback<Result<TargetTask>> callback);

        @FormUrlEncoded
        @POST(URLs.ADJUST_GOAL)
        void adjustUserTask(@Field("taskId") long taskId,@Field("startWeight") float startWeight,@Field("goalWeight") int goalWeight,@Field("speed") int speed, Callback<Result<TargetTask>> callback);

        @FormUrlEncoded
        @POST(URLs.CONTINUE_GOAL)
        void continue_goal(@Field("taskId") long taskId,  Callback<Result<TargetTask>> callback);

        @FormUrlEncoded
        @POST(URLs.PASSWORD)
        void password(@Field("oldPwd") String oldPwd,
        			  @Field("newPwd") String newPwd,Callback<Result> callback);

        @Multipart
        @POST(URLs.PROFILE)
        void profile(@Part("nickname") String nickname, @Part("height") int height,@Part("age") int age,@Part("sex") int sex,@Part("mobile") String mobile,@Part("weight") float weight, @Part("birthday") String birthday, @Part("work") int work, @Part("photo") TypedFile photo, Callback<Result<String>> callback);

        @GET(URLs.PROFILE)
        void get_profile(@Query("user_id")int user_id, Callback<User> callback);

        /**
         * Blocking. Called only from the worker thread in `upload_weights`. On success the body is
         * the server id of the stored reading.
         */
        @FormUrlEncoded
        @POST(URLs.ADDWEIGHTS)
        Result<String> put_weight(@Field("weight") float weight, @Field("bone") float bone, @Field("bodyFat") float bodyFat, @Field("vfat") int vfat, @Field("bodyWater") float bodyWater, @Field("hot") int hot, @Field("bmi") float bmi, @Field("muscle") float muscle, @Field("weightAt") String weightAt);

        @FormUrlEncoded
        @POST(URLs.DELETE_WEIGHT)
        void del_weight(@Field("weightId") int id,Callback<Result<String>> callback);

        /**
         * Blocking. Returns the server readings from `weightAt` onward as remote models that
         * `download_data` converts to local `Weight` rows.
         */
        @FormUrlEncoded
        @POST(URLs.GETWEIGHTS)
        Result<List<com.belsatec.weight.model.result.Weight>> get_weights(@Field("weightAt") String weightAt);

        /**
         * Blocking. The detail strings are the comma-joined 288-slot arrays built in
         * `getNeedUploadSportList`, and the body returned on success is the server id.
         */
        @FormUrlEncoded
        @POST(URLs.ADDSPORTS)
        Result<String> put_sport(@Field("stepCount") int stepCount, @Field("calorie") float calorie, @Field("distance") float distance, @Field("dateMark") String dateMark, @Field("stepDetail") String stepDetail, @Field("calorieDetail") String calorieDetail, @Field("distanceDetail") String distanceDetail, @Field("syncAt") String syncAt);

        /**
         * Blocking, used by `download_data` with the same time-string format as `get_weights`.
         */
        @FormUrlEncoded
        @POST(URLs.GETSPORTS)
        Result<List<SportRecord>> get_sports(@Field("syncAt") String syncAt);

        @GET(URLs.NUTRITIONISTS)
        void get_nutritionists(Callback<Result<List<Nutritionist>>> callback);

        @GET(URLs.CONTACT_NUTRITIONISTS)
        void get_contact_nutritionists(Callback<Result<List<Nutritionist>>> callback);

        @GET(URLs.MY_NUTRITIONISTS)
        void get_my_nutritionists(Callback<Result<List<Nutritionist>>> callback);

        /**
         * The id goes in the query and the caller supplies an empty string as the POST body.
         */
        @POST(URLs.NUTRITIONIST)
        void nutritionist(@Query("dietitiansUserId") int id, @Body String empty, Callback<Result<NutritionistInfo>> callback);
        
        @GET(URLs.EASY_MOB_NUTRITIONISTS)
        void get_easymob_contact(@Query("hxIds") String hxIds, Callback<Result<List<Nutritionist>>> callback);

        @GET(URLs.CATEGORIES)
        void get_category(Callback<Result<List<Category>>> callback);

        @GET(URLs.QUESTIONS)
        void get_question(@Query("page")int page,@Query("category_id")int category_id, Callback<Result<List<Question>>> callback);

        @GET(URLs.QUESTION)
        void get_question(@Query("question_id")int question_id, Callback<Result<Question>> callback);

        @FormUrlEncoded
        @POST(URLs.FEEDBACK)
        void put_feedback(@Field("content") String content, Callback<Result> callback);

        @GET(URLs.GET_FEEDBACK)
        void get_feedback(Callback<Result<List<Feedback>>> callback);

        @FormUrlEncoded
        @POST(URLs.SCORES)
        void put_score(@Field("key") String key, Callback<Result> callback);

        @FormUrlEncoded
        @POST(URLs.FORGET_PASSWORD)
        void reset_password(
                @Field("mobile") String mobile,
                @Field("code") String code,
                @Field("password") String password,
                Callback<Result> callback
        );

        @FormUrlEncoded
        @POST(URLs.SEARCH)
        void search_user(@Field("pageNum") int pageNum,
                         @Field("nickname")String nickname,
                         Callback<Result<BasePageModel<User>>> callback);

        @GET(URLs.SYSTEM_MSG)
        void get_system_msg(@Query("pageNum") int pageNum, Callback<Result<BasePageModel<SystemMessage>>> callback);
    }

    /**
     * #接口地址
     */
    public static class URLs{
        /**
         * Read once at class load from the `weight.api` system property, with a built-in fallback.
         * Retrofit uses it as the endpoint, and `userinfo` removes it from photo paths.
         */
        public static final String URL_API=System.getProperty("weight.api", "http://203.0.113.10");
        /**
         * Reads the same `weight.api` property as `URL_API`, so both resolve to the same value.
         */
        public static final String URL_FILE=System.getProperty("weight.api", "http://203.0.113.10");
        /**
         * The first few constants are full page addresses built on `URL_API`. The ones after them
         * are relative paths that Retrofit appends to the endpoint.
         */
        public static final String QUESTION_PAGE=URL_API+"/app/question_page";
        public static final String PROTOCOL=URL_API+"/disclaimer.imybest";//protocol
        public static final String GOAL_PAGE=URL_API+"/usertask/index.imybest";
        /**
         * A format string: the caller fills `%d` with a message id, e.g. via `String.format`.
         */
        public static final String SYSTEM_MSG_DETAIL=URL_API+"/app/myMessagesDetailed.imybest?lwId=%d";
        public static final String UPDATER=                     "/app/version.imybest";//版本检测
        public static final String SIGNIN=                      "/app/login.imybest";
        public static final String SIGNUP=                      "/app/reg.imybest";
        public static final String USERINFO=                    "/app/userInfo.imybest";
        public static final String PROFILE=                     "/app/userProfile.imybest";
        public static final String VERFI_CODE=                  "/app/verifyCode.imybest";
        public static final String GET_VERFI_CODE=              "/app/getVerificationCode.imybest";
        public static final String PASSWORD=                    "/app/userPwd.imybest";
        public static final String FORGET_PASSWORD=             "/app/resetPassword.imybest";
        public static final String DYNAMIC_LIST=                "/app/getFollowPostList.imybest";//我的来往列表
        public static final String DYNAMIC_NEW=                 "/app/savePost.imybest";
        public static final String DYNAMIC=                     "/app/topicdetail.imybest";
        public static final String DYNAMIC_COMMENT=             "/app/postReply.imybest";
        public static final String DYNAMIC_LIKE=                "/app/likePost.imybest";
        public static final String DYNAMIC_DEL=                "/app/deleteMyTopic.imybest";
        public static final String GOAL=                        "/app/createUserTask.imybest";  //设置目标
        public static final String ADJUST_GOAL=                 "/app/adjustUserTask.imybest";  //调整目标
        public static final String CONTINUE_GOAL=               "/app/continueUserTask.imybest";  //继续目标
        public static final String ADDWEIGHTS=                  "/app/saveWeight.imybest";
        public static final String DELETE_WEIGHT =              "/app/deleteWeight.imybest";
        public static final String GETWEIGHTS=                  "/app/getWeights.imybest";
        public static final String GET_FEEDBACK=                "/app/getfeedBackByUserId.imybest";
        public static final String ADDSPORTS=                   "/app/saveSport.imybest";
        public static final String GETSPORTS=                   "/app/getSports.imybest";
        public static final String NUTRITIONISTS=               "/app/getDietitians.imybest";
        public static final String CONTACT_NUTRITIONISTS =      "/app/getMyDietitian.imybest";
        public static final String MY_NUTRITIONISTS =           "/app/getAppointedDietitians.imybest";
        public static final String EASY_MOB_NUTRITIONISTS=      "/app/getDietitianByHxIds.imybest";
        public static final String NUTRITIONIST=                "/app/getDietitian.imybest";
        public static final String CATEGORIES=                  "/app/categories.imybest";
        public static final String QUESTIONS=                   "/app/questions.imybest";
        public static final String QUESTION=                    "/app/question_page.imybest";
        public static final String FEEDBACK=                    "/app/addUserAdviceFeedback.imybest";
        public static final String SCORES=                      "/app/scores";
        public static final String NUTRITIONIST_NEW_MSG=        "/app/new_message_count";
        public static final String NUTRITIONIST_MSG_LIST=       "/app/doctor_message_list";
        public static final String SEARCH=                      "/app/findUsersByNickname.imybest";
        public static final String MY_MSG_LIST=                 "/app/fetchLeaveWords.imybest";
        public static final String USER_MSG_LIST=               "/app/fetchAppointedLeaveWords.imybest";
        public static final String USER_MSG=                    "/app/sendLeaveWords.imybest";
        public static final String MY_FOLLOW=                   "/app/myFollow.imybest";
        public static final String MY_FANS=                     "/app/myFans.imybest";
        public static final String FOLLOW=                      "/app/follow.imybest";
        public static final String UNFOLLOW=                    "/app/unFollow.imybest";
        public static final String SPACE_USERINFO=              "/app/userMainPage.imybest";
        public static final String USER_DYNAMIC_LIST=           "/app/getMyTopicList.imybest";
        public static final String TOPIC_DYNAMIC_LIST=          "/app/getPostListByPostTypeId.imybest";
        public static final String HISTORY_LINE_LIST=           "/app/myProgress.imybest";
        public static final String TOPIC_LIST=                  "/app/getPostType.imybest";
        public static final String GROUP_TOPIC_LIST=            "/app/getPostTypeGroup.imybest";
        public static final String CHALLENGE_LIST=              "/app/findChallengeByStatus.imybest";
        public static final String CHALLENGE_INFO=              "/app/findUserChallengByChallengeId.imybest";
        public static final String ADD_CHALLENGE=               "/app/createChallenge.imybest";
        public static final String CHALLENGE_FRIEND_LIST=       "/app/invitationUser.imybest";
        public static final String CHALLENGE_ACCEPT=            "/app/isAcceptChallenge.imybest";
        public static final String CHALLENGE_VS=                "/app/viewDetailed.imybest";
        public static final String CHALLENGE_INVITE=            "/app/findGauntleBookVoByUserId.imybest";
        //我的 begin
        public static final String WEIGHT_RANKING=              "/app/getWeightChallengeRanking.imybest";
        public static final String SPORT_RANKING=               "/app/getSportsChallengeRanking.imybest";
        public static final String KEEP_RANKING=               "/app/getPersistenceRanking.imybest";
        public static final String KEEP_GOAL=                  "/app/createKeepTask.imybest";  //保持目标
        public static final String HONOR=                       "/app/honor";
        public static final String  FAMILY_SWITCH=            "/app/familyLogin.imybest";
        public static final String FAMILY_ACCOUNTS=             "/app/fetchFamilyMember.imybest";
        public static final String FAMILY_ACCOUNT_DELETE=       "/app/relieveMember.imybest";
        public static final String FAMILY_ACCOUNT_CREATE=       "/app/userCreateFamily.imybest";
        public static final String FAMILY_ACCOUNT_CREATE_FIND=  "/app/findCreateMember.imybest";
        public static final String SYSTEM_MSG=                  "/app/findMyUserMessagesFromApp.imybest";
        //我的 end



        /**
         * #生成url
         * @param p_url 地址前缀
         * @param params 参数
         */
        public static String makeURL( String p_url, Map<String, Object> params ){
            // Appends each map entry as `&name=value`, then collapses a leading `?&`. For example
            // `"/a"` with x=1, y=2 gives `"/a?x=1&y=2"`, and `"/a?z=3"` gives `"/a?z=3&x=1"`.
            StringBuilder url = new StringBuilder( p_url );
            if( url.indexOf("?") < 0 )
                url.append('?');

            // Pair order follows the map's key order, and values go through `String.valueOf` with
            // no URL encoding, so a null value appears as `null` and reserved characters pass
            // through as they are.
            for( String name : params.keySet() ){
                url.append('&');
                url.append( name );
                url.append('=');
                url.append( String.valueOf(params.get(name)));
            }

            // `replace` acts on every `?&` in the string, not just the first one.
            return url.toString().replace("?&", "?");
        }
    }

    /**
     * #user score key
     */
    public class Score{
        /**
         * Each key's value is its own name, and the strings are the `key` values for `put_score`.
         * The class is an inner class but holds only compile-time constants.
         */
        public static final String APP_FIRST_USE="APP_FIRST_USE";

        public static final String APP_FIRST_REVIEW="APP_FIRST_REVIEW";

        public static final String APP_FIRST_COMMENT="APP_FIRST_COMMENT";

        public static final String APP_FIRST_BAND="APP_FIRST_BAND";

        public static final String APP_FIRST_SCALE="APP_FIRST_SCALE";

        public static final String APP_FIRST_FEED="APP_FIRST_FEED";

        public static final String WEIGHTING_7="WEIGHTING_7";

        public static final String WEIGHTING_14="WEIGHTING_14";

        public static final String DAILY_SCALE="DAILY_SCALE";

        public static final String DAILY_BAND="DAILY_BAND";

        public static final String DAILY_CALL_DOCTOR="DAILY_CALL_DOCTOR";

        public static final String DAILY_VIEW_SUGGEST="DAILY_VIEW_SUGGEST";

        public static final String DAILY_SHARE="DAILY_SHARE";

        public static final String DAILY_SET_GOAL="DAILY_SET_GOAL";

        public static final String DAILY_COMPLETE_GOAL="DAILY_COMPLETE_GOAL";

        public static final String DAILY_FEEDBACK="DAILY_FEEDBACK";

        public static final String WEIGHT_WEEK_TOP_3="WEIGHT_WEEK_TOP_3";

        public static final String WEIGHT_MONTH_TOP_3="WEIGHT_MONTH_TOP_3";

        public static final String WEIGHT_SEASON_TOP_3="WEIGHT_SEASON_TOP_3";

        public static final String WEIGHT_WEEK_TOP_1="WEIGHT_WEEK_TOP_1";

        public static final String WEIGHT_MONTH_TOP_1="WEIGHT_MONTH_TOP_1";

        public static final String WEIGHT_SEASON_TOP_1="WEIGHT_SEASON_TOP_1";

        public static final String WEIGHT_WEEK_TOP_10="WEIGHT_WEEK_TOP_10";

        public static final String WEIGHT_MONTH_TOP_10="WEIGHT_MONTH_TOP_10";

        public static final String WEIGHT_SEASON_TOP_10="WEIGHT_SEASON_TOP_10";

        public static final String WEIGHT_WEEK_TOP_100="WEIGHT_WEEK_TOP_100";

        public static final String WEIGHT_MONTH_TOP_100="WEIGHT_MONTH_TOP_100";

        public static final String WEIGHT_SEASON_TOP_100="WEIGHT_SEASON_TOP_100";


        public static final String SPORT_WEEK_TOP_3="SPORT_WEEK_TOP_3";

        public static final String SPORT_MONTH_TOP_3="SPORT_MONTH_TOP_3";

        public static final String SPORT_WEEK_TOP_1="SPORT_WEEK_TOP_1";

        public static final String SPORT_MONTH_TOP_1="SPORT_MONTH_TOP_1";

        public static final String SPORT_WEEK_TOP_10="SPORT_WEEK_TOP_10";

        public static final String SPORT_MONTH_TOP_10="SPORT_MONTH_TOP_10";

        public static final String SPORT_WEEK_TOP_100="SPORT_WEEK_TOP_100";

        public static final String SPORT_MONTH_TOP_100="SPORT_MONTH_TOP_100";


    }

    /**
     * #用户分类排行
     */

    public class RankType{
        /**
         * Plain int codes for the three ranking lists. Nothing in this class passes them to the
         * server.
         */
        public static final int WEIGHT=0;
        public static final int SPORT=1;
        public static final int KEEP=2;
    }

    /**
     * #排行的分类
     */
    public class Ranking{
        /**
         * One-letter period codes of the kind passed as `type` to the ranking endpoints.
         */
        public static final String WEEK="w";
        public static final String MONTH="m";
        public static final String DAY="d";
    }

    /**
     * Asks the server for the newest version and keeps it in `AppConfig` only when it is newer
     * than the installed build. `callback` may be null.
     */
    public static void updater(final Callback<Result<Version>> callback) {

        String os = "android";
        String versionName = AppConfig.getPackageInfo().versionName;
        rest.updater(os, versionName, new Callback<Result<Version>>() {
            public void success(Result<Version> result, Response response) {
                // The pending update is cleared first, so a failed check or an older server
                // version never leaves a stale update offer.
                AppConfig.setUpdater(null);
                if(result.isSuccess()&&result.getBody()!=null){
                    Version v = result.getBody();

                    // Compares integer build codes, not version names, e.g. server 42 against
                    // installed 41 stores the update and 42 against 42 does not.
                    if(v.getVersion() > AppConfig.getPackageInfo().versionCode){
                        AppConfig.setUpdater(v);
                    }
                }
                if(callback!=null){
                    callback.success(result, response);
                }
            }

            // A network failure also clears any stored update before it is passed on.
            public void failure(RetrofitError cause) {
                AppConfig.setUpdater(null);
                if(callback!=null){
                    callback.failure(cause);
                }
            }
        });
    }

    /**
     * 用户注册
     */
    public static void signup(String nickname, String username, String password, int age, int height, float weight, int sex, String birthday, int work, String taobao, String weibo, File photo, final Callback<Result<String>> callback) {

        String os = "android";
        String versionName = AppConfig.getPackageInfo().versionName;

        // No photo means a null part, which Retrofit 1 omits from the multipart body.
        TypedFile tmpphoto = null;
        if (photo != null) {
            tmpphoto = new TypedFile("application/octet-stream", photo);
        }

        // The server gets an email built from the username, since the sign-up form gathers none.
        String email = username + "@weight-app.example";

        // A thin pass-through: the wrapper callback only forwards, so `callback` must be non-null.
        rest.signup(os, versionName, nickname, username, password, age, height, weight, sex, birthday, work, email, taobao, weibo, tmpphoto, new Callback<Result<String>>() {
            public void success(Result<String> result, Response response) {
                callback.success(result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    /**
     * 用户登录
     * @param username
     * @param password
     * @param callback
     */
    public static void signin(final String username, final String password, final Callback<Result<Login>> callback) {
        // Logs in with the platform name and installed version name and, on success, stores the
        // new session. `callback` always sees the raw result.
        String os = "android";
        String versionName = AppConfig.getPackageInfo().versionName;
        rest.signin(os, versionName, username, password, new Callback<Result<Login>>() {
            public void success(Result<Login> result, Response response) {
                // Stores username and password on the returned user so later calls can read them
                // from `AppConfig`.
                if (result.isSuccess()) {
                    User user = result.getBody().getUser();
                    user.setUsername(username);
                    user.setPassword(password);
                    // Logging into a different account first wipes the previous account's session,
                    // local tables and chat login. This must happen before the new cookie and user
                    // are stored, since `clearAccountData` resets both.
                    if (AppConfig.getCurrentUser() != null && user.getUserId() != AppConfig.getCurrentUser().getUserId()) {
                        clearAccountData();
                    }
                    AppConfig.setCookie(result.getBody().getAuth().getId());
                    AppConfig.setCurrentUser(user);
                    AppConfig.setLogged(new Date());
                } else {
                    // A refused login only sets the push-alias flag. The stored session is left as
                    // it was.
                    AppConfig.setJPushAlias(true);
                }
                callback.success(result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    /**
     * 获取用户信息
     * @param callback
     */
    public static void userinfo(final Callback<Result<User>> callback) {
        // Fetches the logged-in user's profile as an untyped body, converts it to `User`, and
        // merges selected fields into the stored user.
        rest.userinfo(new Callback<Result<Object>>() {
            public void success(Result<Object> result, Response response) {

                // `convetModel` may return null here, and that null is still set as the body
                // below.
                User remote = AppData.convetModel(result.getBody(),User.class);

                // The stored user must exist: its fields are changed in place and it is saved
                // back.
                User user = AppConfig.getCurrentUser();
                ((Result<User>)(Result)result).setBody(remote);
                if (result.isSuccess()) {
                    user.setBirthday(remote.getBirthday());
                    user.setHeight(remote.getHeight());
                    user.setMobile(remote.getMobile());
                    user.setEmail(remote.getEmail());
                    user.setNickname(remote.getNickname());
                    // The URL prefix is removed from the photo address, so the stored path is
                    // relative to the API host.
                    user.setPhoto(remote.getPhoto().replace(AppData.URLs.URL_API,""));
                    user.setWork(remote.getWork());
                    // Sex is re-set from the local user and never taken from `remote`.
                    int gender = user.getSex();
                    user.setSex(gender);
                    user.setLastSyncAt(remote.getLastSyncAt());
                    user.setLastWeightAt(remote.getLastWeightAt());
                    user.setWeightTask(remote.getWeightTask());
                    AppConfig.setCurrentUser(user);

                }
                // The raw casts let the same object travel as `Result<User>` to the caller, now
                // carrying the converted model.
                callback.success((Result<User>)(Result) result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    /**
     * 获取某一用户信息
     * @param userid
     * @param callback
     */
    public static void userinfo(final int userid,final Callback<Result<User>> callback) {
        // Fetches another user's page. Unlike `userinfo(Callback)` it only converts the body to
        // `User` and leaves the stored session untouched.
        rest.userinfo(userid, new Callback<Result<Object>>() {
            public void success(Result<Object> result, Response response) {
            	 User remote = AppData.convetModel(result.getBody(),User.class);
                ((Result<User>)(Result)result).setBody(remote);
                callback.success((Result<User>)(Result) result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    public static void signout(final Callback<Result> callback) {
        // Bound to the calling thread's `Looper`, so the caller must have one (normally the main
        // thread). The result reaches `callback` there, with a null `Response`.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Result result = (Result) msg.obj;
                    callback.success(result, null);
                } else {

                    RetrofitError cause = (RetrofitError) msg.obj;
                    callback.failure(cause);

                }
            }
        };

        // The local wipe, including deleting all tables, runs on a worker thread. An empty
        // `Result` is then posted as success, and no server call is made.
        new Thread() {
            public void run() {
                clearAccountData();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = new Result();
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Switches the session to a family member's account with the server's answer. On success the
     * old local data is wiped before the new session is stored.
     */
    public static void familySwitch(final long familyUserId,final Callback<Result<Login>> callback) {
        String os = "android";
        int version = AppConfig.getPackageInfo().versionCode;
        rest.family_switch(os, version, familyUserId, new Callback<Result<Login>>() {
            public void success(Result<Login> result, Response response) {
                if (result.isSuccess()) {
                    // Both ids are read before `clearAccountData`, because that call resets the
                    // current user and the family main id.
                    int currentUserId = AppConfig.getCurrentUser().getUserId();
                    int mainUserId = AppConfig.getFamilyMainUserId();
                    clearAccountData();
                    User user = result.getBody().getUser();
                    AppConfig.setCookie(result.getBody().getAuth().getId());
                    // The switching user is recorded as the family main account only when the
                    // value read before the wipe was -1.
                    if(mainUserId == -1){
                        AppConfig.setFamilyMainUserId(currentUserId);
                    }
                    // Stores the md5 value the server returns for the new account together with
                    // its cookie and user.
                    AppConfig.setMd5Password(result.getBody().getMd5());
                    AppConfig.setCurrentUser(user);
                    AppConfig.setLogged(new Date());
                } else {
                    // On a refused switch only the push-alias flag is set, as in `signin`.
                    AppConfig.setJPushAlias(true);
                }
                callback.success(result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }


    public static void download_data(final Callback<Result> callback) {
        // Created on the calling thread's `Looper`. `what` 1 is success, 0 carries a
        // `RetrofitError`, and any other code calls `failure(null)`, so `callback.failure` must
        // accept null.
        final Handler handler = new Handler(){
            public void handleMessage(Message msg){
                if(msg.what==1){
                    Result result = (Result) msg.obj;
                    callback.success(result, null);
                }else if(msg.what==0){
                    RetrofitError cause = (RetrofitError) msg.obj;
                    callback.failure(cause);
                }else{
                    callback.failure(null);
                }
            }
        };
        // Pulls server weights and sports into the local tables with blocking calls. Each record
        // is upserted by server id, and exactly one message is sent back whatever the outcome.
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                List<com.belsatec.weight.model.result.Weight> weights = null;
                List<SportRecord> sports = null;
                try {
                    String weightAt = null;
                    String syncAt = null;
                    // With no earlier download, both lists are fetched from a fixed start date.
                    if (AppConfig.getDownloaded() == null) {
                        Date lastLogin = new Date(2014, 1, 1);
                        weightAt = lastLogin.getYyyyMMdd_HHmmssDate();
                        syncAt = weightAt;
                    } else {
                        // On later runs a list is fetched only when the server's last-change time
                        // is newer than the newest local row, and then only from that row's time
                        // on.
                        Weight lastWeight = Db.getWeight(0);
                        Sport lastSport = Db.getSport(0);
                        User user = AppConfig.getCurrentUser();
                        // `getLastWeightAt` is in milliseconds and local timestamps in seconds,
                        // hence the division. For example 1,700,000,000,000 ms becomes
                        // 1,700,000,000 s; if that beats a local 1,699,990,000, weights since the
                        // local time are fetched.
                        if (user != null
                                && lastWeight != null
                                && ((user.getLastWeightAt() / 1000) > lastWeight.getTimestamp())) {
                            weightAt = (new Date(lastWeight.getTimestamp(),true)).getYyyyMMdd_HHmmssDate();
                        }
                        if (user != null
                                && lastSport != null
                                && ((user.getLastSyncAt() / 1000) > lastSport.getTimestamp())) {
                            syncAt = (new Date(lastSport.getTimestamp(),true)).getYyyyMMdd_HHmmssDate();
                        }
                    }

                    // A null `weightAt`, meaning no newer server data or no local row to compare,
                    // skips the weight request completely.
                    if (!StringUtils.isEmpty(weightAt)) {
                        weights = rest.get_weights(weightAt).getBody();

                        // `fix()` runs on each converted row before it is saved.
                        for (com.belsatec.weight.model.result.Weight remoteWeight : weights) {
                            Weight weight = remoteWeight.convert();
                            weight.fix();
                            // An existing row with the same positive id is deleted before the
                            // save, so a server record re-sent later replaces the local copy.
                            if (weight.getId() > 0) {
                                new Delete().from(Weight.class).where("id = ?", weight.getId()).execute();
                            }
                            weight.save();
                        }
                    }

                    if (!StringUtils.isEmpty(syncAt)) {
                        sports = rest.get_sports(syncAt).getBody();

                        for (SportRecord remoteSport : sports) {
                            Sport sport = remoteSport.convert();
                            // Rows from the server are marked uploaded so `upload_sports` never
                            // sends them back.
                            sport.setUploaded(1);
                            // Rows dated before a fixed minimum year are dropped and never stored.
                            if(Date.valueOf(sport.getSportDate()).getYear()>=2014){
                                if (sport.getId() > 0) {
                                    new Delete().from(Sport.class).where("id = ?", sport.getId()).execute();
                                }
                                sport.save();
                            }
                        }
                    }
                    msg.what=1;
                    msg.obj=new Result(0,"");
                    // The download time is stored only after both lists are saved, so a failed run
                    // repeats the full first-time fetch next time if no download had succeeded
                    // before.
                    AppConfig.setDownloaded(new Date());
                    handler.sendMessage(msg);
                } catch (RetrofitError e) {
                    msg.what=0;
                    msg.obj=e;
                    handler.sendMessage(msg);
                }catch (Exception e){
                     msg.what=9;
                     msg.obj=e;
                     handler.sendMessage(msg);
                }

            }
        }.start();
    }

    /**
     * 设置用户信息
     */
    public static void profile(final String nickname,final int height,final int age,final int sex,final String mobile,final float weight, final String birthday, final int work, final File avatar,final Callback<Result<String>> callback) {
        // Sends profile edits as multipart and, on success, copies only some of them into the
        // stored user.
        TypedFile tmpavatar = null;
        if (avatar != null) {
            tmpavatar = new TypedFile("application/octet-stream", avatar);
        }
        rest.profile(nickname, height,age, sex, mobile, weight, birthday, work, tmpavatar, new Callback<Result<String>>() {
            public void success(Result<String> result, Response response) {
                User user = AppConfig.getCurrentUser();
                // Nickname, height, sex, work and birthday are copied locally. Age, mobile and
                // weight go to the server only.
                if (result.isSuccess()) {
                    user.setNickname(nickname);
                    user.setHeight(height);
                    user.setSex(sex);
                    user.setWork(work);
                    // `birthday` must be a string `Date.valueOf` can parse, and it is stored as
                    // that date's timestamp.
                    user.setBirthday(Date.valueOf(birthday).getTimestamp());
                    // The server body is taken as the new photo path only when an avatar was sent.
                    if (avatar != null) {
                        user.setPhoto(result.getBody());
                    }
                    AppConfig.setCurrentUser(user);
                }
                callback.success(result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    /**
     * 获取个人详细信息
     * @param user_id
     * @param callback
     */
    public static void get_profile(final int user_id, final Callback<User> callback) {
        rest.get_profile(user_id, callback);
    }

    /**
     * #修改密码
     * @param old_pwd
     * @param new_pwd
     * @param callback
     */
    public static void password(final String old_pwd,final String new_pwd, final Callback<Result> callback) {
        // On a successful change the new password replaces the stored one, so it matches what
        // `signin` stored at login.
        rest.password(old_pwd, new_pwd, new Callback<Result>() {
            public void success(Result result,Response response) {
                User user = AppConfig.getCurrentUser();
                if (result.isSuccess()) {
                    user.setPassword(new_pwd);
                    AppConfig.setCurrentUser(user);
                }
                callback.success(result,response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    public static void upload_weights(final Callback<Result<String>> callback) {
        // The pending list is read on the calling thread before the worker starts. Readings saved
        // after this call wait for the next upload.
        final List<Weight> weights = Db.getNeedUploadWeightList();
        // Bound to the main `Looper`, so `callback` always runs on the main thread with a null
        // `Response`.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Result result = (Result) msg.obj;
                    callback.success(result, null);
                } else {
                    RetrofitError cause = (RetrofitError) msg.obj;
                    callback.failure(cause);
                }
            }
        };
        // Sends readings one by one with blocking calls, stopping at the first refused or failed
        // one. The caller gets one message per run: the last result, the first refusal, or the
        // first error.
        new Thread() {
            public void run() {
                // An empty queue reports success with an empty `Result`, and the loop below then
                // does nothing.
                if (weights.isEmpty()) {
                    handler.sendMessage(handler.obtainMessage(1, new Result<String>(0, "")));
                }
                for (int i = 0; i < weights.size(); i++) {
                    Message msg = new Message();
                    Weight w = weights.get(i);
                    float weight = w.getWeight();
                    float bone = w.getBone();
                    float body_fat = w.getBodyFat();
                    int vfat = w.getVfat();
                    float body_water = w.getBodyWater();
                    int hot = w.getHot();
                    float bmi = w.getBmi();
                    float muscle = w.getMuscle();
                    long timestamp = w.getTimestamp();
                    // The reading's own timestamp, formatted as a date-time string, tells the
                    // server when it was measured.
                    String weightAt =(new Date(timestamp,true)).getYyyyMMdd_HHmmssDate();
                    try {
                        Result<String> result = rest.put_weight(weight, bone, body_fat, vfat, body_water, hot, bmi, muscle, weightAt);
                        if (result.isSuccess()) {
                            // The local row takes the server id and a new stamp, then is marked
                            // sent. From here on, ordering by `timestamp` reflects upload time.
                            w.setId(Integer.valueOf(result.getBody()));
                            w.setTimestamp(new Date().getUnixTimestamp());
                            w.setUploaded(1);
                            w.save();
                        }
                        // A refused reading stops the run and is reported through `success`, so
                        // the callback must check `isSuccess()`. Readings after it stay queued.
                        if (!result.isSuccess() || i == weights.size() - 1) {
                            msg.what = 1;
                            msg.obj = result;
                            handler.sendMessage(msg);
                            break;
                        }
                    } catch (RetrofitError e) {
                        // A transport failure stops the loop. Readings before it are already
                        // marked sent, and the rest stay queued.
                        msg.what = 0;
                        msg.obj = e;
                        handler.sendMessage(msg);
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * The local row with the same id is deleted only after the server confirms, so a failed call
     * leaves local data unchanged.
     */
    public static void del_weight(final int id, final Callback<Result<String>> callback) {
        rest.del_weight(id, new Callback<Result<String>>() {
            @Override
            public void success(Result<String> result, Response response) {
                if (result.isSuccess()) {
                    new Delete().from(Weight.class).where("id = ?", id).execute();
                }
                callback.success(result, response);
            }

            @Override
            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    public static void upload_sports(final Callback<Result<String>> callback) {
        // `getNeedUploadSportList` first runs the five-minute merge on the calling thread, so that
        // database work happens before the worker starts.
        final List<Sport> sports = Db.getNeedUploadSportList();
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {

                    Result<String> result = (Result<String>) msg.obj;
                    callback.success(result, null);

                } else {

                    RetrofitError cause = (RetrofitError) msg.obj;
                    callback.failure(cause);
                }
            }
        };

        // Same send-one-by-one, stop-on-first-failure pattern as `upload_weights`, posting one
        // message to the main thread.
        new Thread() {
            public void run() {
                if (sports.isEmpty()) {
                    handler.sendMessage(handler.obtainMessage(1, new Result<String>(0, "")));
                }
                for (int i = 0; i < sports.size(); i++) {
                    Message msg = new Message();
                    Sport sport = sports.get(i);
                    int step_count = sport.getStepCount();
                    float calorie = sport.getCalorieCount();
                    float distance = sport.getDistanceCount();
                    // The `syncAt` sent is the row's stamp, which the merge set to the time it
                    // last rebuilt the day.
                    String sync_at = (new Date(sport.getTimestamp(),true)).getYyyyMMdd_HHmmssDate();
                    String step_detail = sport.getStepDetail();
                    String calorie_detail = sport.getCalorieDetail();
                    String distance_detail = sport.getDistanceDetail();
                    String date_mark = sport.getSportDate();
                    try {
                        Result<String> result = rest.put_sport(step_count, calorie, distance, date_mark, step_detail, calorie_detail, distance_detail, sync_at);
                        // Unlike weights, the row keeps its stamp. It only gets the server id and
                        // is marked sent.
                        if (result.isSuccess()) {
                            sport.setUploaded(1);
                            sport.setId(Integer.valueOf(result.getBody()));
                            sport.save();
                        }
                        // The first refusal or the last item ends the run, and the result goes
                        // through `success` either way.
                        if (!result.isSuccess() || i == sports.size() - 1) {
                            msg.what = 1;
                            msg.obj = result;
                            handler.sendMessage(msg);
                            break;
                        }
                    } catch (RetrofitError e) {
                        msg.what = 0;
                        msg.obj = e;
                        handler.sendMessage(msg);
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * 获取来往动态
     * @param pageNum
     * @param callback
     */
    public static void get_dynamics(int pageNum,int postTypeId, final Callback<Result<BasePageModel<Dynamic>>> callback) {
        // `postTypeId` 0 is the general feed, and its first result is passed to
        // `DynamicCacheCallback` with the page number. Any other value fetches that topic's feed
        // straight into `callback`.
        if(postTypeId==0){
            rest.get_dynamics(pageNum,new Callback<Result<BasePageModel<Dynamic>>>() {
                @Override
                public void success(Result<BasePageModel<Dynamic>> basePageModelResult, Response response) {
                    new DynamicCacheCallback(callback, pageNum).success(basePageModelResult,response);
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.failure(error);
                }
            });
        }else{
            rest.get_topic_dynamics(postTypeId,pageNum,callback);
        }
    }

    public static void get_history_lines(int pageNum,int id, final Callback<Result<BasePageModel<HistoryLine>>> callback) {
        rest.get_history_lines(pageNum,id,callback);
    }

    public static void get_my_message(int pageNum,final Callback<Result<List<Topic>>> callback) {
    }

    public static void get_topics(final Callback<Result<List<Topic>>> callback) {
        rest.get_topics(callback);
    }

    public static void get_group_topics(final Callback<Result<List<GroupTopic>>> callback) {
        rest.get_group_topics(callback);
    }

    public static void get_user_dynamics(int pageNum, int user_id, final Callback<Result<BasePageModel<Dynamic>>> callback) {
        // Calls the two-argument endpoint, so `user_id` goes as `targetUserId`, giving that user's
        // own posts.
        rest.get_dynamics(pageNum, user_id, callback);
    }

    public static void get_dynamic(final int id, final Callback<Dynamic> callback) {
        rest.get_dynamic(id, callback);
    }

    /**
     * #点赞
     * @param blog_id
     * @param callback
     */
    public static void put_dynamic_like(final int blog_id, final Callback<Like> callback) {
        rest.put_dynamic_like(blog_id, callback);
    }

    /**
     * Single-image post with no topic id. A null `photo` sends no image part.
     */
    public static void put_dynamic(String content, File photo, final Callback<Result> callback) {
        TypedFile tmpphoto=null;
        if(photo!=null){
            tmpphoto = new TypedFile("application/octet-stream", photo);
        }
        rest.put_dynamic(content, tmpphoto, callback);
    }

    /**
     * Posts up to nine images under one topic. Files beyond the ninth are ignored, and a null or
     * empty list sends no image parts.
     */
    public static void put_dynamic(String content,List<File> imageFiles,int postTypeId, final Callback<Result> callback) {
        TypedFile tmpphoto1=null;
        TypedFile tmpphoto2=null;
        TypedFile tmpphoto3=null;
        TypedFile tmpphoto4=null;
        TypedFile tmpphoto5=null;
        TypedFile tmpphoto6=null;
        TypedFile tmpphoto7=null;
        TypedFile tmpphoto8=null;
        TypedFile tmpphoto9=null;
        if(imageFiles!=null&&imageFiles.size()>0){
            // Fills slots in order until `get` goes past the end. For example 3 files fill photos
            // 1–3, `get(3)` throws, and slots 4–9 stay null.
            try {
                tmpphoto1 = new TypedFile("application/octet-stream", imageFiles.get(0));
                tmpphoto2 = new TypedFile("application/octet-stream", imageFiles.get(1));
                tmpphoto3 = new TypedFile("application/octet-stream", imageFiles.get(2));
                tmpphoto4 = new TypedFile("application/octet-stream", imageFiles.get(3));
                tmpphoto5 = new TypedFile("application/octet-stream", imageFiles.get(4));
                tmpphoto6 = new TypedFile("application/octet-stream", imageFiles.get(5));
                tmpphoto7 = new TypedFile("application/octet-stream", imageFiles.get(6));
                tmpphoto8 = new TypedFile("application/octet-stream", imageFiles.get(7));
                tmpphoto9 = new TypedFile("application/octet-stream", imageFiles.get(8));
            }catch (IndexOutOfBoundsException exception){
                // 图片不足9张时，其余保持为null
            }
        }
        rest.put_dynamic(content,postTypeId, tmpphoto1,tmpphoto2,tmpphoto3,tmpphoto4,tmpphoto5,tmpphoto6,tmpphoto7,tmpphoto8,tmpphoto9, callback);
    }

    /**
     * #得到评论列表
     * @param pageNum
     * @param blog_id
     * @param callback
     */
    public static void get_comment(int pageNum, final int blog_id, final Callback<Result<DynamicDetail>> callback) {
        rest.get_comment(pageNum, blog_id, callback);
    }

    /**
     * #发表评论
     * @param blog_id
     * @param content
     * @param parentId
     * @param reply_user_id
     * @param callback
     */
    public static void put_comment(final int blog_id, String content, final int parentId, final int reply_user_id, final Callback<Result> callback) {
        rest.put_comment(blog_id, content, parentId, reply_user_id, callback);
    }

    /**
     * #删除来往
     * @param id 来往表的个人id
     * @param callback
     */
    public static void del_dynamic(final int id, final Callback<Result<String>> callback) {
        rest.del_dynamic(id, new Callback<Result<String>>() {
            @Override
            public void success(Result<String> result, Response response) {
                // On success, cached `Dynamic` rows for the same topic id are removed so the
                // deleted post disappears from the local list.
                if (result.isSuccess()) {
                   new Delete().from(Dynamic.class).where("topicId=?",id).execute();
                }

                callback.success(result, response);
            }

            @Override
            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    public static void get_easymob_contact(String easymob_contact_id, Callback<Result<List<Nutritionist>>> callback) {
        rest.get_easymob_contact(easymob_contact_id,callback);
    }

    public static void get_weight_ranking(String date_type,int pageNum,  Callback<Result<BasePageModel<RankWeight>>> callback){
        rest.get_weight_ranking(date_type,pageNum, callback);
    }

    public static void get_sport_ranking(String date_type,int pageNum,Callback<Result<BasePageModel<RankSport>>> callback){
        rest.get_sport_ranking(date_type, pageNum, callback);
    }

    public static void get_keep_ranking(int pageNum,Callback<Result<BasePageModel<RankKeep>>> callback){
        rest.get_keep_ranking(pageNum, callback);
    }

    public static void get_family_account(Callback<Result<List<FamilyAccount>>> callback){
        rest.get_family_account(callback);
    }

    public static void family_account_delete(int dismissUserId,Callback<Result<String>> callback){
        // The empty string is the POST body the interface requires. The member id travels in the
        // query.
        rest.family_account_delete(dismissUserId,"",callback);
    }

    public static void family_account_create(String nickname,
                                                     String username,
                                                     String password,
                                                     int age,
                                                     int height,
                                                     float weight,
                                                     int sex,
                                                     String birthday,
                                                     int work,
                                                     File photo,
                                                     Callback<Result<String>> callback){
        TypedFile tmpphoto=null;
        if (photo != null) {
            tmpphoto = new TypedFile("application/octet-stream", photo);
        }
        // Builds the email from the username, as `signup` does. Age and weight are accepted but
        // not sent.
        String email=username + "@weight-app.example";

        rest.family_account_create(username, password, email, nickname, sex, birthday, height, work, tmpphoto, callback);
    }

    public static void family_account_create_find(String username,String pwd,Callback<Result<String>> callback){
        rest.family_account_create_find(username,pwd,"",callback);
    }

    /**
     * Type 1 lists all nutritionists through `NutritionistCallback` and reorders them below. Any
     * other type returns the user's contacted nutritionists as the server sent them.
     */
    public static void get_nutritionists(int type,final Callback<Result<List<Nutritionist>>> callback) {

        if (type==1){
            rest.get_nutritionists(new NutritionistCallback(new Callback<Result<List<Nutritionist>>>() {
                @Override
                public void success(Result<List<Nutritionist>> listResult, Response response) {
                    //local sort
                    if (listResult.isSuccess()){
                        // Online entries (1) first, then offline (0), each group in server order.
                        // For example [A0, B1, C0, D1] becomes [B, D, A, C]. Entries with any
                        // other value are left out.
                        List<Nutritionist> sorted = new ArrayList<Nutritionist>();
                        for (Nutritionist nutritionist:listResult.getBody()){

                            if (nutritionist.getOnline()==1){
                                sorted.add(nutritionist);
                            }
                        }
                        for (Nutritionist nutritionist1:listResult.getBody()){
                            if (nutritionist1.getOnline()==0){
                                sorted.add(nutritionist1);
                            }
                        }
                        listResult.setBody(sorted);
                    }
                    callback.success(listResult,response);
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.failure(error);
                }
            }));
        }else {
            rest.get_contact_nutritionists(callback);
        }

    }

    /**
     * Forwards both outcomes unchanged to `callback`.
     */
    public static void getMyNutritionists(final Callback<Result<List<Nutritionist>>> callback) {
        rest.get_my_nutritionists(new Callback<Result<List<Nutritionist>>>() {
            @Override
            public void success(Result<List<Nutritionist>> listResult, Response response) {
                callback.success(listResult,response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public static void nutritionist(int id, Callback<Result<NutritionistInfo>> callback) {
        // Empty POST body, with the id in the query, as in the other body-less POSTs.
        rest.nutritionist(id, "", callback);
    }

    public static void get_category(Callback<Result<List<Category>>> callback) {
        rest.get_category(callback);
    }

    public static void get_question(int page,int category_id,Callback<Result<List<Question>>> callback) {
        rest.get_question(page,category_id, callback);
    }

    public static void get_question_detail(final int question_id,final Callback<Result<Question>> callback) {
        rest.get_question(question_id, callback);
    }

    public static void get_user_score( Callback<MyPoints> callback){
        rest.get_user_score(callback);
    }

    public static void get_user_honor(Callback<Honor> callback){
        rest.get_user_honor(callback);
    }

    public static void get_feedback(Callback<Result<List<Feedback>>> callback) {
        rest.get_feedback(callback);
    }

    public static void put_feedback(final String content,final Callback<Result> callback) {
        rest.put_feedback(content, callback);
    }

    public static void put_score(String key,Callback<Result> callback){
        rest.put_score(key,callback);
    }

    public static void get_verify_code(final String mobile,Callback<Result> callback) {
        rest.get_verify_code(mobile, callback);
    }

    public static void verify_code(final String mobile,final String code, final Callback<Result> callback) {
        rest.verify_code(mobile, code, callback);
    }

    public static void reset_password(final String mobile,final String code,final  String pwd,final Callback<Result> callback){
        rest.reset_password(mobile,code,pwd,callback);
    }

    /** A plan starts from the latest weight: without one the caller gets a refused result, and true. */
    private static boolean refusedWithoutWeight(Weight weight, Callback<Result<TargetTask>> callback) {
        if (weight != null) return false;
        // Result code 1 with a message asking the user to weigh in first. The `Response` is null
        // because no request was made.
        callback.success(new Result<TargetTask>(1, "请先称重再设置目标！"), null);
        return true;
    }

    /**
     * The plan's start weight is the newest local reading and the height comes from the stored
     * user, so a logged-in user is required. On success the returned task is kept on the user.
     */
    public static void put_goal(final int goalWeight, final int speed, final Callback<Result<TargetTask>> callback) {
        Weight weight = Db.getWeight(0);
        if (refusedWithoutWeight(weight, callback)) return;
        rest.put_goal(weight.getWeight(), goalWeight, speed, AppConfig.getCurrentUser().getHeight(), new Callback<Result<TargetTask>>() {
            @Override
            public void success(Result<TargetTask> result, Response response) {
                // The same store-task-on-success step closes every goal method here, so the
                // profile always holds the latest task returned by the server.
                if (result.isSuccess()) {
                    User user = AppConfig.getCurrentUser();
                    user.setWeightTask(result.getBody());
                    AppConfig.setCurrentUser(user);
                }
                callback.success(result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    /**
     * A maintenance plan needs only the latest weight and height, with no target or speed.
     */
    public static void keep_goal(final Callback<Result<TargetTask>> callback) {
        Weight weight = Db.getWeight(0);
        if (refusedWithoutWeight(weight, callback)) return;
        int height = AppConfig.getCurrentUser().getHeight();
        rest.keep_goal(weight.getWeight(), height, new Callback<Result<TargetTask>>() {
            @Override
            public void success(Result<TargetTask> result, Response response) {
                if (result.isSuccess()) {
                    User user = AppConfig.getCurrentUser();
                    user.setWeightTask(result.getBody());
                    AppConfig.setCurrentUser(user);
                }
                callback.success(result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    /**
     * Re-sends the newest local weight as the start weight, so an adjusted plan starts from the
     * current reading, not the original one.
     */
    public static void adjustUserTask(long taskid,int goalWeight,int speed, final Callback<Result<TargetTask>> callback){
        Weight weight = Db.getWeight(0);
        if (refusedWithoutWeight(weight, callback)) return;
        rest.adjustUserTask(taskid ,weight.getWeight() ,goalWeight ,speed, new Callback<Result<TargetTask>>() {
            @Override
            public void success(Result<TargetTask> result, Response response) {
                if (result.isSuccess()) {
                    User user = AppConfig.getCurrentUser();
                    user.setWeightTask(result.getBody());
                    AppConfig.setCurrentUser(user);
                }
                callback.success(result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });
    }

    /**
     * Needs no local weight: only the task id is sent, and the returned task replaces the stored
     * one.
     */
    public static void continue_goal(long taskid, final Callback<Result<TargetTask>> callback){
        rest.continue_goal(taskid ,new Callback<Result<TargetTask>>() {
            @Override
            public void success(Result<TargetTask> result, Response response) {
                if (result.isSuccess()) {
                    User user = AppConfig.getCurrentUser();
                    user.setWeightTask(result.getBody());
                    AppConfig.setCurrentUser(user);
                }
                callback.success(result, response);
            }

            public void failure(RetrofitError cause) {
                callback.failure(cause);
            }
        });

    }

    public static void get_user_msgs(int page,int to, Callback<Result<List<MessageContent>>> callback) {
        rest.get_user_msgs(page,to, callback);
    }

    public static void get_my_msgs(int page, Callback<Result<BasePageModel<MessageContent>>> callback) {
        rest.get_my_msgs(page, callback);
    }

    public static void put_user_msg(final int userid,final String content,final Callback<Result<String>> callback) {
        rest.put_user_msg(userid, content,callback);
    }

    public static void get_nutritionist_new_msg(String last_sync_at,Callback<NewMessageCount> callback) {
        rest.get_nutritionist_new_msg(last_sync_at,callback);
    }

    public static void follow(final int followUserId,final Callback<Result<String>> callback) {
        rest.follow(followUserId, callback);
    }

    public static void unfollow(final int followUserId,final Callback<Result<String>> callback) {
        rest.unfollow(followUserId, callback);
    }
    
    public static void get_system_msg(int pageNum,Callback<Result<BasePageModel<SystemMessage>>> callback) {
        rest.get_system_msg(pageNum, callback);
    }
    
    public static void get_friend(int pageNum,final int type,final int targetUserId, final Callback<Result<BasePageModel<User>>> callback) {
    	// `type` 1 lists the target user's fans. Every other value lists the users they follow.
    	if(type==1){
    		rest.get_my_fans(pageNum, targetUserId,callback);
    	}else{
    		rest.get_my_follow(pageNum, targetUserId,callback);
    	}
    }

    public static void search_user(int pageNum,String nickName,final Callback<Result<BasePageModel<User>>> callback) {
        rest.search_user(pageNum, nickName, callback);
    }

    public static void get_challenges(int status, Callback<Result<List<Challenge>>> callback) {
    	rest.get_challenges(status, callback);
    }

    public static void get_challenge_friends(final long beginTime,final int duration,final Callback<Result<List<User>>> callback){
        // The challenge name is sent empty. Only the start time and duration filter the friend
        // list.
        rest.challenge_friends("", beginTime, duration, callback);
    }

    public static void put_challenge(String content,int timeType,int timeValue,long beginTime,String invitationUserIds,String invitedContent,Callback<Result<String>> callback){
        rest.put_challenge(content, timeType, timeValue, beginTime, invitationUserIds, invitedContent, callback);
    }

    public static void get_challenge(int id,Callback<Result<List<User>>> callback){
        rest.challenge(id, callback);
    }
  
    public static void get_challenge_vs(int id,final int userId,final Callback<Result<List<User>>> callback){
        rest.challenge_vs(id,userId,callback);
    }

    public static void challenge_accept(int challengeId,int isAccepted,Callback<Result<String>> callback){
        rest.challenge_accept(challengeId, isAccepted, callback);
    }

    public static void challenge_invite(Callback<Result<List<ChallengeInvite>>> callback){
        rest.challenge_invite(callback);
    }

    /**
     * Resets every session value in `AppConfig`, deletes the local tables and logs out of chat.
     * Any exception is printed and swallowed, so the steps after it are skipped without the caller
     * knowing.
     */
    public static void clearAccountData() {
        try {
            // The push-alias flag is set before the session is cleared, the same way a refused
            // login or switch sets it.
            AppConfig.setJPushAlias(true);
            AppConfig.setCookie(null);
            AppConfig.setMd5Password(null);
            AppConfig.setFamilyMainUserId(null);
            AppConfig.setCurrentUser(null);
            AppConfig.setLogged(null);
            AppConfig.setDownloaded(null);
            AppConfig.setGoalPreparation(null);
            // Table data goes only after the session values are cleared, so even a failing delete
            // leaves no logged-in user.
            Db.clear();
            // Logs out the chat session last, after local data is gone.
            EMChatManager.getInstance().logout();
        }catch (Exception exception){
            exception.printStackTrace();
        }
       
    }

}
