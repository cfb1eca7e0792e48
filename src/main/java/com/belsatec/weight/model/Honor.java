/*
 * Persisted medal counts parsed from JSON with Gson, plus two builders that turn the counts into
 * rows of drawable and count pairs. getHaveHonorData collects counters above zero, and
 * getWithoutHonorData collects counters exactly zero, so a negative counter appears in neither.
 * Both walk the twelve counters in the same fixed order, split the result into rows of up to three
 * and add rows of three transparent placeholders until there are at least three rows. HonorData is
 * the pair both builders emit.
 */
package com.belsatec.weight.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.Gson;
import com.belsatec.weight.R;

import java.util.ArrayList;
import java.util.List;

@Table(name="Honor")
public class Honor extends Result {

    @Column(name="share_award")
    private int share_award;

    @Column(name="task_award_gold")
    private int task_award_gold;

    @Column(name="task_award_silver")
    private int task_award_silver;

    @Column(name="task_award_copper")
    private int task_award_copper;

    @Column(name="sport_one_week")
    private int sport_one_week;

    @Column(name="sport_two_week")
    private int sport_two_week;

    @Column(name="sport_three_week")
    private int sport_three_week;

    @Column(name="sport_four_week")
    private int sport_four_week;

    @Column(name="weight_one_week")
    private int weight_one_week;

    @Column(name="weight_two_week")
    private int weight_two_week;

    @Column(name="weight_three_week")
    private int weight_three_week;

    @Column(name="weight_four_week")
    private int weight_four_week;

    /**
     * Gson fills fields by matching JSON keys to field names such as task_award_gold, so a missing
     * key leaves that count at 0; a new Gson is created on each call.
     */
    public static Honor parse(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Honor.class);
    }


    /**
     * Medal order is fixed: share, gold, silver, bronze, sport weeks one to four, then weight
     * weeks one to four, each with its bright drawable and its count.
     */
    public List<ArrayList<HonorData>> getHaveHonorData() {
        List<HonorData> hd = new ArrayList<HonorData>();
        if (this.share_award > 0) {
            hd.add(new HonorData(R.drawable.medal_share,this.share_award));
        }
        if (this.task_award_gold > 0) {
            hd.add(new HonorData(R.drawable.medal_gold,this.task_award_gold));
        }
        if (this.task_award_silver > 0) {
            hd.add(new HonorData(R.drawable.medal_silver,this.task_award_silver));
        }
        if (this.task_award_copper > 0) {
            hd.add(new HonorData(R.drawable.medal_bronze,this.task_award_copper));
        }
        if (this.sport_one_week > 0) {
            hd.add(new HonorData(R.drawable.medal_sport_1,this.sport_one_week));
        }
        if (this.sport_two_week > 0) {
            hd.add(new HonorData(R.drawable.medal_sport_2,this.sport_two_week));
        }
        if (this.sport_three_week > 0) {
            hd.add(new HonorData(R.drawable.medal_sport_3,this.sport_three_week));
        }
        if (this.sport_four_week >0) {
            hd.add(new HonorData(R.drawable.medal_sport_4,this.sport_four_week));
        }
        if (this.weight_one_week > 0) {
            hd.add(new HonorData(R.drawable.medal_weigh_1,this.weight_one_week));
        }
        if (this.weight_two_week > 0) {
            hd.add(new HonorData(R.drawable.medal_weigh_2,this.weight_two_week));
        }
        if (this.weight_three_week > 0) {
            hd.add(new HonorData(R.drawable.medal_weigh_3,this.weight_three_week));
        }
        if (this.weight_four_week > 0) {
            hd.add(new HonorData(R.drawable.medal_weigh_4,this.weight_four_week));
        }



        // A row is closed when it reaches three items or at the last item, so 7 medals give rows
        // of 3, 3 and 1; the last row is not filled out to three.
        List<ArrayList<HonorData>> honors = new ArrayList<ArrayList<HonorData>>();
        ArrayList<HonorData> hds = new ArrayList<HonorData>();
        for (int i=0; i<hd.size(); i++) {
            hds.add(hd.get(i));
            if (hds.size() == 3 || i == hd.size()-1) {
                honors.add(hds);
                hds = new ArrayList<HonorData>();
            }
        }

        // Pads only up to three rows in total. With 2 medals there is one row, so two placeholder
        // rows are added; with none, three are added; with 7, nothing is added. With 10 or more
        // medals the result has four rows.
        for (int i=honors.size(); i<3; i++) {
            ArrayList<HonorData> emptyHd = new ArrayList<HonorData>();
            emptyHd.add(new HonorData(R.drawable.medal_transparent_bg, 0));
            emptyHd.add(new HonorData(R.drawable.medal_transparent_bg, 0));
            emptyHd.add(new HonorData(R.drawable.medal_transparent_bg, 0));
            honors.add(emptyHd);
        }

        return honors;
    }

    /**
     * Same layout as getHaveHonorData but with dark drawables and only counters equal to zero, so
     * every entry here has num 0.
     */
    public List<ArrayList<HonorData>> getWithoutHonorData() {
        List<HonorData> hd = new ArrayList<HonorData>();
        if (this.share_award == 0) {
            hd.add(new HonorData(R.drawable.medal_share_dark,this.share_award));
        }
        if (this.task_award_gold == 0) {
            hd.add(new HonorData(R.drawable.medal_gold_dark,this.task_award_gold));
        }
        if (this.task_award_silver == 0) {
            hd.add(new HonorData(R.drawable.medal_silver_dark,this.task_award_silver));
        }
        if (this.task_award_copper == 0) {
            hd.add(new HonorData(R.drawable.medal_bronze_dark,this.task_award_copper));
        }
        if (this.sport_one_week == 0) {
            hd.add(new HonorData(R.drawable.medal_sport_1_dark,this.sport_one_week));
        }
        if (this.sport_two_week == 0) {
            hd.add(new HonorData(R.drawable.medal_sport_2_dark,this.sport_two_week));
        }
        if (this.sport_three_week == 0) {
            hd.add(new HonorData(R.drawable.medal_sport_3_dark,this.sport_three_week));
        }
        if (this.sport_four_week == 0) {
            hd.add(new HonorData(R.drawable.medal_sport_4_dark,this.sport_four_week));
        }
        if (this.weight_one_week == 0) {
            hd.add(new HonorData(R.drawable.medal_weigh_1_dark,this.weight_one_week));
        }
        if (this.weight_two_week == 0) {
            hd.add(new HonorData(R.drawable.medal_weigh_2_dark,this.weight_two_week));
        }
        if (this.weight_three_week == 0) {
            hd.add(new HonorData(R.drawable.medal_weigh_3_dark,this.weight_three_week));
        }
        if (this.weight_four_week == 0) {
            hd.add(new HonorData(R.drawable.medal_weigh_4_dark,this.weight_four_week));
        }

        // Same chunking as above; if all twelve counters are zero, this gives four full rows and
        // no padding.
        List<ArrayList<HonorData>> honors = new ArrayList<ArrayList<HonorData>>();
        ArrayList<HonorData> hds = new ArrayList<HonorData>();
        for (int i=0; i<hd.size(); i++) {
            hds.add(hd.get(i));
            if (hds.size() == 3 || i == hd.size()-1) {
                honors.add(hds);
                hds = new ArrayList<HonorData>();
            }
        }


        // If every counter is nonzero, the list above is empty and three placeholder rows are
        // returned.
        for (int i=honors.size(); i<3; i++) {
            ArrayList<HonorData> emptyHd = new ArrayList<HonorData>();
            emptyHd.add(new HonorData(R.drawable.medal_transparent_bg,0));
            emptyHd.add(new HonorData(R.drawable.medal_transparent_bg,0));
            emptyHd.add(new HonorData(R.drawable.medal_transparent_bg,0));
            honors.add(emptyHd);
        }

        return honors;
    }

    public int getShare_award() {
        return share_award;
    }

    public void setShare_award(int share_award) {
        this.share_award = share_award;
    }

    public int getTask_award_gold() {
        return task_award_gold;
    }

    public void setTask_award_gold(int task_award_gold) {
        this.task_award_gold = task_award_gold;
    }

    public int getTask_award_silver() {
        return task_award_silver;
    }

    public void setTask_award_silver(int task_award_silver) {
        this.task_award_silver = task_award_silver;
    }

    public int getTask_award_copper() {
        return task_award_copper;
    }

    public void setTask_award_copper(int task_award_copper) {
        this.task_award_copper = task_award_copper;
    }

    public int getSport_one_week() {
        return sport_one_week;
    }

    public void setSport_one_week(int sport_one_week) {
        this.sport_one_week = sport_one_week;
    }

    public int getSport_two_week() {
        return sport_two_week;
    }

    public void setSport_two_week(int sport_two_week) {
        this.sport_two_week = sport_two_week;
    }

    public int getSport_three_week() {
        return sport_three_week;
    }

    public void setSport_three_week(int sport_three_week) {
        this.sport_three_week = sport_three_week;
    }

    public int getSport_four_week() {
        return sport_four_week;
    }

    public void setSport_four_week(int sport_four_week) {
        this.sport_four_week = sport_four_week;
    }

    public int getWeight_one_week() {
        return weight_one_week;
    }

    public void setWeight_one_week(int weight_one_week) {
        this.weight_one_week = weight_one_week;
    }

    public int getWeight_two_week() {
        return weight_two_week;
    }

    public void setWeight_two_week(int weight_two_week) {
        this.weight_two_week = weight_two_week;
    }

    public int getWeight_three_week() {
        return weight_three_week;
    }

    public void setWeight_three_week(int weight_three_week) {
        this.weight_three_week = weight_three_week;
    }

    public int getWeight_four_week() {
        return weight_four_week;
    }

    public void setWeight_four_week(int weight_four_week) {
        this.weight_four_week = weight_four_week;
    }

    /**
     * Public mutable pair of a drawable resource id and the count shown with it; placeholder and
     * dark entries carry count 0.
     */
    public static class HonorData {
        public int rid;
        public int num;

        public HonorData(int rid, int num) {
            this.rid = rid;
            this.num = num;
        }
    }
}
