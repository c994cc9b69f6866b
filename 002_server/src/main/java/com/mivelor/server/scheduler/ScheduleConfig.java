/*
 * Describes when a scheduled task fires and turns that into a six-field Spring cron string, a next
 * fire time in epoch milliseconds, a Chinese display text and a serializable map. toCronExpression
 * builds the cron from type, the HH:mm time and the day fields. computeNextFireTime evaluates that
 * cron in the system default time zone, except for once, whose time holds a delay in minutes.
 * fromMap and toMap convert to and from the map form, filling a missing type and time with daily
 * and 09:00.
 */
package com.mivelor.server.scheduler;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.scheduling.support.CronExpression;

/**
 * 定时任务调度配置。
 *
 * <p>调度类型支持：daily / workday / hourly / weekly / monthly / cron / once
 *
 * <p>提供 {@link #toCronExpression()} 转换为 6 段 Spring CronTrigger 表达式，
 * 以及 {@link #computeNextFireTime(long)} 计算下次执行时间。
 */
public record ScheduleConfig(
    String type,
    String time,
    Integer dayOfWeek,
    Integer dayOfMonth,
    String cronExpr,
    String daysOfWeek
) {
    /**
     * 将调度配置转换为 Spring 6 段 CronTrigger 表达式。
     *
     * @return cron 表达式字符串，null 表示一次性任务
     */
    public String toCronExpression() {
        // Type once has no cron, so callers get null. A cron type with a blank cronExpr falls
        // through to the daily format below.
        if ("once".equals(type)) return null;
        if ("cron".equals(type) && cronExpr != null && !cronExpr.isBlank()) {
            // 自定义 cron 表达式——直接使用，不做拼接
            return cronExpr.trim();
        }

        int[] hm = parseTime();
        int hour = hm[0], minute = hm[1];
        String cron;
        // A null or unknown type is built as daily. With time "08:30", workday gives "0 30 8 * *
        // MON-FRI" and hourly gives "0 30 * * * *", which ignores the hour.
        switch (type != null ? type : "daily") {
            case "daily" -> cron = String.format("0 %d %d * * *", minute, hour);
            case "workday" -> cron = String.format("0 %d %d * * MON-FRI", minute, hour);
            case "hourly" -> cron = String.format("0 %d * * * *", minute);
            case "weekly" -> {
                String dowExpr = buildWeeklyDaysExpr();
                cron = String.format("0 %d %d * * %s", minute, hour, dowExpr);
            }
            case "monthly" -> {
                // The day is clamped to 1..28, so dayOfMonth 31 yields 28 and 0 yields 1; a
                // missing value means the 1st.
                int dom = dayOfMonth != null ? Math.max(1, Math.min(28, dayOfMonth)) : 1;
                cron = String.format("0 %d %d %d * *", minute, hour, dom);
            }
            default -> cron = String.format("0 %d %d * * *", minute, hour);
        }
        return cron;
    }

    /**
     * 计算从 {@code fromMs}（epoch 毫秒）起下次执行的时间戳。
     *
     * @return next fire time (epoch ms)，0 表示无下次执行或计算失败
     */
    public long computeNextFireTime(long fromMs) {
        if ("once".equals(type)) {
            // 一次性：fromMs + 解析延迟时间
            int delayMinutes = parseDelayMinutes();
            // The long literal keeps the product in long arithmetic; from 1_000 with a 30-minute
            // delay the result is 1_801_000.
            return fromMs + delayMinutes * 60_000L;
        }
        try {
            String cron = toCronExpression();
            if (cron == null) return 0;
            // CronExpression.next returns the first match strictly after from. Any parse error,
            // such as a custom cronExpr that is not six-field Spring syntax, lands in the catch
            // and yields 0.
            CronExpression expr = CronExpression.parse(cron);
            LocalDateTime from = LocalDateTime.ofInstant(Instant.ofEpochMilli(fromMs),
                    ZoneId.systemDefault());
            LocalDateTime next = expr.next(from);
            if (next == null) return 0;
            return next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 可读描述，兼容前端展示。
     */
    public String toHumanReadable() {
        String timeStr = time != null ? time : "00:00";
        return switch (type != null ? type : "daily") {
            case "daily" -> "每天 " + timeStr;
            case "workday" -> "工作日 " + timeStr;
            case "hourly" -> {
                int[] hm = parseTime();
                // Only the minute is shown, zero-padded: time "8:5" gives ":05".
                yield "每小时 :" + String.format("%02d", hm[1]);
            }
            case "once" -> parseDelayMinutes() + " 分钟后执行一次";
            case "weekly" -> {
                yield "每" + buildWeeklyDaysChinese() + " " + timeStr;
            }
            case "monthly" -> "每月" + (dayOfMonth != null ? dayOfMonth : 1) + "日 " + timeStr;
            case "cron" -> "自定义: " + (cronExpr != null ? cronExpr : "");
            default -> "每天 " + timeStr;
        };
    }

    /**
     * 转换为 Map 以便序列化
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type);
        map.put("time", time);
        // type and time are always written, even when null. The optional fields are omitted when
        // null, and LinkedHashMap keeps this key order.
        if (dayOfWeek != null) map.put("dayOfWeek", dayOfWeek);
        if (dayOfMonth != null) map.put("dayOfMonth", dayOfMonth);
        if (cronExpr != null) map.put("cronExpr", cronExpr);
        if (daysOfWeek != null) map.put("daysOfWeek", daysOfWeek);
        return map;
    }

    /**
     * 从 Map 还原
     */
    public static ScheduleConfig fromMap(Map<String, Object> map) {
        // getOrDefault applies only when a key is absent, so a key present with a null value gives
        // null, which the switches then treat as daily. Day fields accept any Number and truncate
        // through intValue; a non-Number becomes null.
        if (map == null) return new ScheduleConfig("daily", "09:00", null, null, null, null);
        return new ScheduleConfig(
            (String) map.getOrDefault("type", "daily"),
            (String) map.getOrDefault("time", "09:00"),
            map.get("dayOfWeek") instanceof Number n ? n.intValue() : null,
            map.get("dayOfMonth") instanceof Number n ? n.intValue() : null,
            (String) map.get("cronExpr"),
            (String) map.get("daysOfWeek")
        );
    }

    /**
     * 解析 HH:mm 格式时间字符串
     */
    private int[] parseTime() {
        // A missing colon or a non-numeric part gives the 09:00 default; otherwise the numbers are
        // returned as parsed, e.g. "8:5" gives {8, 5}.
        if (time == null || !time.contains(":")) return new int[]{9, 0};
        try {
            String[] parts = time.split(":");
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (NumberFormatException e) {
            return new int[]{9, 0};
        }
    }

    /**
     * 将 dayOfWeek 数字（1=Mon..7=Sun）映射为 cron 日期英文缩写
     */
    private static String mapDayOfWeek(int dow) {
        return switch (dow) {
            case 1 -> "MON";
            case 2 -> "TUE";
            case 3 -> "WED";
            case 4 -> "THU";
            case 5 -> "FRI";
            case 6 -> "SAT";
            case 7 -> "SUN";
            // Any number outside 1..7 maps to MON.
            default -> "MON";
        };
    }

    /**
     * 将 dayOfWeek 数字映射为中文名称
     */
    private static String dayOfWeekChinese(int dow) {
        return switch (dow) {
            case 1 -> "周一";
            case 2 -> "周二";
            case 3 -> "周三";
            case 4 -> "周四";
            case 5 -> "周五";
            case 6 -> "周六";
            case 7 -> "周日";
            default -> "周一";
        };
    }

    /**
     * 解析 once 类型的延迟分钟数。
     *
     * <p>time 字段直接存储延迟分钟数（整数字符串），如 "30" 表示 30 分钟后。
     * 若 time 为空则默认 30 分钟；非整数格式时回落到 HH:mm 解析（时*60 + 分）。
     */
    public int parseDelayMinutes() {
        // A plain integer is floored at 1, so "0" and "-5" both give 1. Otherwise "1:30" gives 90,
        // and "abc" (no colon) falls to the parseTime default 9:00, giving 540.
        if (time == null || time.isBlank()) return 30;
        try {
            return Math.max(1, Integer.parseInt(time.trim()));
        } catch (NumberFormatException e) {
            // 回落到 HH:mm 格式解析
            int[] hm = parseTime();
            return Math.max(1, hm[0] * 60 + hm[1]);
        }
    }

    /**
     * 构建 weekly 类型的 cron 日期域（英文缩写），支持多天 CSV。
     *
     * <p>优先使用 daysOfWeek CSV 字段（如 "1,3,5" → "MON,WED,FRI"），
     * 回落到单日 dayOfWeek 字段。
     */
    private String buildWeeklyDaysExpr() {
        if (daysOfWeek != null && !daysOfWeek.isBlank()) {
            StringBuilder sb = new StringBuilder();
            // Non-numeric entries are skipped and duplicates kept. Out-of-range numbers still map
            // to MON, so "1,x,8" gives "MON,MON", and a list with no numbers gives "MON".
            for (String part : daysOfWeek.split(",")) {
                try {
                    int d = Integer.parseInt(part.trim());
                    if (sb.length() > 0) sb.append(',');
                    sb.append(mapDayOfWeek(d));
                } catch (NumberFormatException e) { /* 忽略非数字 */ }
            }
            return sb.length() > 0 ? sb.toString() : "MON";
        }
        return mapDayOfWeek(dayOfWeek != null ? dayOfWeek : 1);
    }

    private String buildWeeklyDaysChinese() {
        // Uses the same parsing as buildWeeklyDaysExpr, so the display lists the same days as the
        // cron, joined with 、 instead of commas.
        if (daysOfWeek != null && !daysOfWeek.isBlank()) {
            StringBuilder sb = new StringBuilder();
            for (String part : daysOfWeek.split(",")) {
                try {
                    int d = Integer.parseInt(part.trim());
                    if (sb.length() > 0) sb.append('、');
                    sb.append(dayOfWeekChinese(d));
                } catch (NumberFormatException e) { /* 忽略非数字 */ }
            }
            return sb.length() > 0 ? sb.toString() : "周一";
        }
        return dayOfWeekChinese(dayOfWeek != null ? dayOfWeek : 1);
    }
}
