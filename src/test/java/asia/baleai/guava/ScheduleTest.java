/*
 * Checks Schedule's pure helpers with times in milliseconds counted from a due time of 0, using
 * MIN as one minute, and without an Android runtime.
 */
package asia.baleai.guava;

import static asia.baleai.guava.Schedule.MIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScheduleTest {
    @Test
    public void nextTakesTheMarksBeforeArrivalThenEveryTwoMinutes() {
        // 30 minutes early gives the 20-minute mark and 1 minute early gives due itself; at or
        // after due, the alarm moves to the next two-minute step, so 0 becomes 2 and 5 becomes 6.
        assertEquals(-20 * MIN, Schedule.next(0, -30 * MIN));
        assertEquals(0, Schedule.next(0, -MIN));
        assertEquals(2 * MIN, Schedule.next(0, 0));
        assertEquals(6 * MIN, Schedule.next(0, 5 * MIN));
    }

    @Test
    public void phraseRoundsUpAndKeepsTheDueMinute() {
        // 30 seconds left rounds up to 1 minute, and 59 seconds past due still counts as the due
        // minute rather than overtime.
        assertEquals("还有 1 分钟出库，请提前准备", Schedule.phrase(30_000L, 0));
        assertEquals("已到出库时间，请马上拖出", Schedule.phrase(0, 59_000L));
        assertEquals("已超时 3 分钟，请马上拖出", Schedule.phrase(0, 3 * MIN));
    }

    @Test
    public void ownerLabelsBlankNullAndAdmin() {
        assertEquals("值班员", Schedule.owner(null));
        assertEquals("值班员", Schedule.owner(" NULL "));
        assertEquals("管理员", Schedule.owner("Admin"));
        assertEquals("阿梅", Schedule.owner(" 阿梅 "));
    }

    @Test
    public void announcementSpeaksMinutesInChineseNumerals() {
        assertEquals("请注意！管理员，您入库的芭乐，还有两分钟就可以出库了。一号库。",
                Schedule.announcement(2 * MIN, 0, "admin", "一号库"));
        assertTrue(Schedule.announcement(0, 30_000L, null, "").startsWith("到点出库！值班员"));
        assertTrue(Schedule.announcement(0, 12 * MIN, null, "").contains("超时十二分钟"));
        assertTrue(Schedule.announcement(35 * MIN, 0, null, "").contains("还有三十五分钟"));
        // At 100 minutes the count is spoken in digits instead of Chinese numerals.
        assertTrue(Schedule.announcement(100 * MIN, 0, null, "").contains("还有100分钟"));
    }
}
