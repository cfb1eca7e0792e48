/*
 * Event carrying a tab identifier string fixed at construction; the nested Tab class lists known
 * identifiers as String constants whose values equal their own names.
 */
package com.belsatec.weight.bus;

public class TabChangedEvent {
    private String tab;

    public TabChangedEvent(String tab) {
        this.tab = tab;
    }

    /**
     * These are plain Strings, not an enum, so the constructor accepts any String, including null
     * or one outside this list; compare with equals.
     */
    public static class Tab {
        public static final String Community = "Community";
        public static final String CommunityDynamic = "CommunityDynamic";
        public static final String CommunityRanking = "CommunityRanking";
        public static final String Friend = "Friend";
        public static final String Weight = "Weight";
        public static final String HomeWeightInfo = "HomeWeightInfo";
        public static final String HomeWeightChart = "HomeWeightChart";
        public static final String HomeSportInfo = "HomeSportInfo";
        public static final String HomeSportChart = "HomeSportChart";
        public static final String Sport = "Sport";
        public static final String Goal = "Goal";
        public static final String GoalSetPlan = "GoalSetPlan";
        public static final String GoalDayTask = "GoalDayTask";
        public static final String GoalPreparation = "GoalPreparation";
        public static final String GoalUpdatePlan = "GoalUpdatePlan";
        public static final String GoalJump = "GoalJump";
    }

    /**
     * Returns exactly the String given to the constructor, unchecked.
     */
    public String getTabName() {
        return tab;
    }
}
