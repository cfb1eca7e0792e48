/*
 * Checks model.Date against fixed dates. Months are numbered from 1, getTimestamp is in
 * milliseconds and getUnixTimestamp in seconds. valueOf parses the dashed, full and
 * Chinese-character texts. The add and set methods change the date in place and return it, so
 * calls chain. The leap year 2016 makes day overflow and month ends testable.
 */
package com.belsatec.weight.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belsatec.weight.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** model.Date: 1-based months, ms and s timestamps, the texts the app reads and writes, day arithmetic. */
@RunWith(AppTestRunner.class)
public class DateTest {

    @Test
    public void fieldsTextsAndTimestamps() {
        // 29 February 2016 exists only because 2016 is a leap year.
        Date d = new Date(2016, 2, 29, 13, 5, 9);
        assertEquals(2016, d.getYear());
        assertEquals(2, d.getMonth());
        assertEquals(29, d.getDay());
        assertEquals("2016-02-29 13:05:09", d.getYyyyMMdd_HHmmssDate());
        assertEquals("2016-02-29", d.getYyyyMMddDate());
        assertEquals("2016-02", d.getYyyyMMDate());
        assertEquals("02-29", d.getMMddDate());
        assertEquals("13:05", d.getHHmmDate());
        assertEquals("2016-02-29 13:05:00", new Date(2016, 2, 29, 13, 5).getYyyyMMdd_HHmmssDate());
        assertEquals(d.getTimestamp() / 1000, d.getUnixTimestamp());
        // The boolean picks the unit: true reads seconds, false reads milliseconds.
        assertEquals(d.getTimestamp(), new Date(d.getUnixTimestamp(), true).getTimestamp());
        assertEquals(d.getTimestamp(), new Date(d.getTimestamp(), false).getTimestamp());
        assertEquals(d.getTimestamp(), new Date(new java.util.Date(d.getTimestamp())).getTimestamp());
    }

    @Test
    public void valueOfReadsEveryFormTheAppWrites() {
        assertEquals("2014-05-01 00:00:00", Date.valueOf("2014-05").getYyyyMMdd_HHmmssDate());
        assertEquals("2014-05-06 00:00:00", Date.valueOf("2014-05-06").getYyyyMMdd_HHmmssDate());
        assertEquals("2014-05-06 07:08:09", Date.valueOf("2014-05-06 07:08:09").getYyyyMMdd_HHmmssDate());
        assertEquals("2014-05-06", Date.valueOf("2014年5月6日").getYyyyMMddDate());
        assertEquals("2014-05-06", Date.valueOf("2014-5-6").getYyyyMMddDate());
        Date now = new Date();
        // Compared in seconds, because the text form drops the milliseconds that new Date() holds.
        assertEquals(now.getUnixTimestamp(), Date.valueOf(now.getYyyyMMdd_HHmmssDate()).getUnixTimestamp());
    }

    @Test
    public void arithmeticChangesTheDateAndReturnsIt() {
        Date d = new Date(2016, 1, 31);
        assertSame(d, d.addDay(1));
        // Day 32 of January rolls over into February.
        assertEquals("2016-02-01", d.getYyyyMMddDate());
        assertEquals("2016-03-01", d.addMonth(1).getYyyyMMddDate());
        // 2016-03-01 minus 18 years.
        assertEquals("1998-03-01", d.addYear(-18).getYyyyMMddDate());
        // the last day of a month as the weight tab builds it
        Date end = new Date(2016, 2, 10);
        end.setDay(1);
        // Feb 1 plus one month is Mar 1, and minus one day is Feb 29.
        end.addMonth(1).addDay(-1);
        assertEquals("2016-02-29", end.getYyyyMMddDate());
        // setMonth keeps day 29, so the result is April 29.
        end.setMonth(4);
        end.setHour(23);
        end.setMinute(59);
        end.setSecond(58);
        assertEquals("2016-04-29 23:59:58", end.getYyyyMMdd_HHmmssDate());

        // compareDay counts calendar days and ignores the clock: Feb 28 to Mar 1 in 2016 spans Feb
        // 29, so the result is 2 even though under 48 hours separate the times.
        assertEquals(2, new Date(2016, 3, 1, 0, 1).compareDay(new Date(2016, 2, 28, 23, 59)));
        assertEquals(-2, new Date(2016, 2, 28, 23, 59).compareDay(new Date(2016, 3, 1, 0, 1)));
        assertEquals(0, new Date(2016, 3, 1, 23, 0).compareDay(new Date(2016, 3, 1, 0, 0)));
        // 2016 has 366 days.
        assertEquals(366, new Date(2017, 1, 1).compareDay(new Date(2016, 1, 1)));
        assertTrue(new Date().isToday());
        assertFalse(new Date().addDay(-1).isToday());
    }
}
