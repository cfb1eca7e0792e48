/*
 * Checks two AppData.Db jobs against the real database: the weight list over a date range, and the
 * merge of the band's minute records into per-day Sport rows. weight(), band() and daily() store
 * rows as the app would, with distance and calorie derived from steps so totals can be checked.
 * list() renders each day of a range as "date kg/fat" so whole ranges compare as lists.
 */
package com.belsatec.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.belsatec.weight.model.DailySport;
import com.belsatec.weight.model.Date;
import com.belsatec.weight.model.LocalSport;
import com.belsatec.weight.model.Sport;
import com.belsatec.weight.model.Weight;
import com.belsatec.weight.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.wellevex.shadow.model.PedoMeter;

import org.junit.Test;
import org.junit.runner.RunWith;

/** AppData.Db: the weight list with its gaps filled, band records merged into 288 five-minute slots. */
@RunWith(AppTestRunner.class)
public class AppDataDbTest {

    private static void weight(String date, int hour, float kg, float fat) {
        Weight w = new Weight();
        w.setWeightDate(date);
        w.setWeight(kg);
        w.setBodyFat(fat);
        // The timestamp is the day's start plus the hour, which orders two records of one day. On
        // 2020-03-02 the 8 o'clock record (70/20) wins over the 7 o'clock one.
        w.setTimestamp(Date.valueOf(date).getUnixTimestamp() + hour * 3600);
        AppData.Db.addWeight(w);
    }

    private static List<String> list(String from, String to) {
        List<String> rows = new ArrayList<>();
        for (Weight w : AppData.Db.getWeightList(from, to))
            rows.add(w.getWeightDate() + " " + w.getWeight() + "/" + w.getBodyFat());
        return rows;
    }

    @Test
    public void theWeightListFillsEachDayFromTheDaysBefore() {
        weight("2020-02-20", 8, 72, 22);
        weight("2020-03-02", 7, 71, 21);
        weight("2020-03-02", 8, 70, 20);
        weight("2020-03-04", 8, 69, 0);
        // Days without a record carry the latest earlier one: 03-01 takes 72/22 from 02-20, and
        // 03-03 takes the 70/20 of 03-02. The body fat of 0 on 03-04 keeps the earlier 20.
        assertEquals(Arrays.asList("2020-03-01 72.0/22.0", "2020-03-02 70.0/20.0", "2020-03-03 70.0/20.0",
                "2020-03-04 69.0/20.0", "2020-03-05 69.0/20.0"), list("2020-03-01", "2020-03-05"));
        // Days before the first record have nothing to carry and read -1/-1.
        assertEquals(Arrays.asList("2020-02-18 -1.0/-1.0", "2020-02-19 -1.0/-1.0", "2020-02-20 72.0/22.0",
                "2020-02-21 72.0/22.0"), list("2020-02-18", "2020-02-21"));
        String today = new Date().getYyyyMMddDate(), tomorrow = new Date().addDay(1).getYyyyMMddDate();
        // Today is filled from the last record, but tomorrow is not, so future days read -1/-1.
        assertEquals(Arrays.asList(today + " 69.0/20.0", tomorrow + " -1.0/-1.0"), list(today, tomorrow));
    }

    private static void band(Date day, int hour, int minute, int steps) {
        PedoMeter p = new PedoMeter();
        p.setYear(day.getYear());
        p.setMonth(day.getMonth());
        p.setDay(day.getDay());
        p.setHour(hour);
        p.setMinute(minute);
        p.setMinuteSteps(steps);
        p.setMinuteDistance(steps * 0.5f);
        p.setMinuteCalorie(steps * 0.25f);
        AppData.Db.addSport(p);
    }

    private static void daily(Date day, int steps) {
        DailySport d = new DailySport();
        d.setDaily_date(day.getYyyyMMddDate());
        d.setSteps(steps);
        d.setDistance(steps * 0.5f);
        d.setCalorie(steps * 0.25f);
        d.setTimestamp(new Date().getUnixTimestamp());
        AppData.Db.addDaySport(d);
    }

    @Test
    public void bandRecordsAreMergedIntoFiveMinuteSlots() throws InterruptedException {
        // Two days ago, so the test day is apart from today, which gets its own day total of 500.
        Date day = new Date().addDay(-2);
        String date = day.getYyyyMMddDate();
        daily(new Date(), 500);
        band(day, 0, 5, 90);
        // Both records fall in the 00:05 slot, so the second replaces the first and only two
        // LocalSport rows remain.
        band(day, 0, 5, 100);
        band(day, 10, 30, 50);
        assertEquals("a slot keeps its last record", 2, new Select().from(LocalSport.class).count());

        // Converts the pending LocalSport rows into Sport rows, here one for the test day and one
        // for today, and marks them converted.
        List<Sport> pending = AppData.Db.getNeedUploadSportList();
        Sport sport = AppData.Db.getSport(date);
        String[] steps = StringUtils.explode(",", sport.getStepDetail());
        // One slot per five minutes gives 24 × 12 = 288 slots, with index (hour × 60 + minute) /
        // 5. So 00:05 is slot 1 and 10:30 is slot 630 / 5 = 126.
        assertEquals(288, steps.length);
        assertEquals("100", steps[1]);
        assertEquals("50", steps[126]);
        // With no day total for that day, the totals are the slot sums: 100 + 50 = 150 steps and
        // 150 × 0.5 = 75 distance.
        assertEquals(150, sport.getStepCount());
        assertEquals(75f, sport.getDistanceCount(), 0.01);
        // Today has no band slots, and its day total of 500 is taken as is.
        assertEquals(500, AppData.Db.getSport(new Date().getYyyyMMddDate()).getStepCount());
        assertEquals(2, pending.size());
        assertEquals(0, new Select().from(LocalSport.class).where("_converted = ?", 0).count());

        // a later sync of that day adds a slot; the band's day total is larger than the slots
        Thread.sleep(1100); // the newest Sport row of a day is found by its timestamp in seconds
        band(day, 0, 10, 30);
        daily(day, 400);
        AppData.Db.getNeedUploadSportList();
        sport = AppData.Db.getSport(date);
        steps = StringUtils.explode(",", sport.getStepDetail());
        assertEquals("100", steps[1]);
        // The new 00:10 record lands in slot 2, and the earlier slots are kept.
        assertEquals("30", steps[2]);
        assertEquals("50", steps[126]);
        // The day total of 400 now wins over the slot sum of 180, and the changed row is waiting
        // for upload again.
        assertEquals(400, sport.getStepCount());
        assertTrue(sport.getUploaded() == 0);
    }
}
