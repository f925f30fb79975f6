/*
 * Works out when to remind about an arrival time and builds the on-screen and spoken text for each
 * reminder. All times are epoch milliseconds and MIN is one minute. Both text builders round the
 * remaining time up to whole minutes, so a target 30 seconds away still counts as one minute.
 */
package asia.baleai.guava;

public final class Schedule {
    static final long MIN = 60000L;

    /**
     * Returns the first of arrival minus 20, 10, 5 or 0 minutes that is still after now. Once the
     * arrival has passed, it steps forward in 2-minute units instead. For example, with arrival 0
     * and now at 5 minutes, 300000 / 120000 + 1 = 3, which gives 6 minutes. When now equals
     * arrival, it returns arrival plus 2 minutes.
     */
    static long next(final long arrival, final long now) {
        for (final int off : new int[]{20, 10, 5, 0}) {
            final long t = arrival - off * MIN;
            if (t > now) return t;
        }
        return arrival + ((now - arrival) / (2 * MIN) + 1) * (2 * MIN);
    }

    static String phrase(final long target, final long now) {
        // If the target is 30 seconds ago, ceil(-0.5) gives 0. So the due-now wording covers the
        // whole minute after the target.
        final long m = (long) Math.ceil((target - now) / (double) MIN);
        return m > 0 ? "还有 " + m + " 分钟出库，请提前准备"
                : m == 0 ? "已到出库时间，请马上拖出"
                : "已超时 " + (-m) + " 分钟，请马上拖出";
    }

    static String owner(final String raw) {
        final String s = raw == null ? "" : raw.trim();
        // A blank owner, a null owner or the literal text "null" becomes the duty-staff label.
        // "admin" in any case becomes the administrator label.
        return s.isEmpty() || s.equalsIgnoreCase("null") ? "值班员"
                : s.equalsIgnoreCase("admin") ? "管理员" : s;
    }

    /**
     * Writes 1 to 99 as Chinese numerals for speech. 10 to 19 leave out the leading one, so 12
     * becomes ten followed by two. 2 uses its spoken counting form, and values of 100 or more fall
     * back to plain digits.
     */
    private static String minutesSpoken(final long m) {
        if (m == 2) return "两";
        if (m >= 100) return Long.toString(m);
        final int tens = (int) (m / 10), ones = (int) (m % 10);
        if (tens == 0) return "零一二三四五六七八九".substring(ones, ones + 1);
        return (tens == 1 ? "" : "零一二三四五六七八九".substring(tens, tens + 1))
                + "十" + (ones == 0 ? "" : "零一二三四五六七八九".substring(ones, ones + 1));
    }

    static String announcement(final long target, final long now,
                               final String rawOwner, final String suffix) {
        final long m = (long) Math.ceil((target - now) / (double) MIN);
        final String who = owner(rawOwner) + "，您入库的芭乐";
        return (m > 0
                ? "请注意！" + who + "，还有" + minutesSpoken(m) + "分钟就可以出库了。"
                : m == 0
                ? "到点出库！" + who + "已经 OK 了，请马上拖出！"
                : "出库超时！" + who + "已经超时" + minutesSpoken(-m) + "分钟，请马上拖出！")
                + suffix + "。";
    }
}
