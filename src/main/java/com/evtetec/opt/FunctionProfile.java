package com.evtetec.opt;

import com.evtetec.tickbudget.TickBudget;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wall time, call count, longest run and CPU time per datapack function id.
 *
 * Off by default; `on` starts from the config value `universal.function_profile`. At most 4000 distinct ids are
 * kept, runs of any further id are added to one overflow entry.
 */
public final class FunctionProfile {
	public static volatile boolean on = TickBudget.configBool("universal.function_profile", false);
	// Opt-in via `-Dstructure_omg_optimization.universal.function_profile_cpu`.
	public static volatile boolean cpu = Boolean.getBoolean("structure_omg_optimization.universal.function_profile_cpu");

	/** Whether executed functions should be charged at all: the table on its own or one command's tree. */
	public static boolean collecting() {
		// && binds tighter than ||: the table alone, or both who and whoFunctions.
		return on || OmgOpt.who && OmgOpt.whoFunctions;
	}

	// Cap on distinct ids in BY_ID; past it, new ids are charged to OVERFLOW.
	private static final int MAX_KEYS = 4000;

	/**
	 * Keyed by the plain id object, so its equals/hashCode decide what counts as the same
	 * function.
	 */
	private static final ConcurrentHashMap<Object, long[]> BY_ID = new ConcurrentHashMap<>();
	private static final long[] OVERFLOW = new long[4];

	public static volatile Object current;

	private FunctionProfile() {}

	// { calls, wall ns, max wall ns, cpu ns } -- all four grow together, under the same lock
	public static void record(Object id, long nanos) {
		record(id, nanos, 0L);
	}

	public static void record(Object id, long nanos, long cpuNanos) {
		long[] stats = BY_ID.get(id);
		// The size check and insert are not atomic, so concurrent callers can push BY_ID a little
		// past MAX_KEYS.
		if (stats == null) stats = BY_ID.size() >= MAX_KEYS ? OVERFLOW : BY_ID.computeIfAbsent(id, k -> new long[4]);
		// Each array is its own lock; readers clone under the same lock so they never see a
		// half-updated row.
		synchronized (stats) {
			stats[0] += 1;
			stats[1] += nanos;
			if (nanos > stats[2]) stats[2] = nanos;
			stats[3] += cpuNanos;
		}
	}

	/** Current thread's CPU time, 0 when reading it throws. */
	public static long cpuNow() {
		try {
			return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
		} catch (Throwable t) {
			return 0L;
		}
	}

	public static void reset() {
		BY_ID.clear();
		// OVERFLOW is filled, not replaced, since record() may hold a reference to it.
		Arrays.fill(OVERFLOW, 0L);
	}

	private static volatile Map<Object, long[]> mark = new HashMap<>();

	/** Snapshot every counter, so reportSinceMark() shows only what came after. */
	public static void markRecordStart() {
		Map<Object, long[]> m = new HashMap<>();
		for (Map.Entry<Object, long[]> e : BY_ID.entrySet()) {
			long[] a = e.getValue();
			// Cloned, since the live arrays keep changing after the mark.
			synchronized (a) { m.put(e.getKey(), a.clone()); }
		}
		mark = m;
	}

	/** The delta since markRecordStart(), most total nanos first. */
	public static List<String> reportSinceMark(int top) {
		// Read once, so a concurrent markRecordStart() cannot mix two baselines in one report.
		Map<Object, long[]> base = mark;
		List<Object[]> rows = new ArrayList<>();
		long calls = 0;
		long nanos = 0;
		for (Map.Entry<Object, long[]> e : BY_ID.entrySet()) {
			long[] now;
			synchronized (e.getValue()) { now = e.getValue().clone(); }
			long[] before = base.get(e.getKey());
			long dc = now[0] - (before == null ? 0L : before[0]);
			long dn = now[1] - (before == null ? 0L : before[1]);
			// Ids with no calls since the mark are dropped; ids reset away since the mark are not
			// shown.
			if (dc <= 0L) continue;
			// a new all-time peak inside the window is known exactly: it is above everything it was before.
			boolean grew = before == null || now[2] > before[2];
			rows.add(new Object[]{e.getKey(), dc, dn, grew ? now[2] : -1L});
			calls += dc;
			nanos += dn;
		}
		// Sorted by the delta in wall time, index 2 of each row.
		rows.sort((x, y) -> Long.compare((Long) y[2], (Long) x[2]));
		List<String> out = new ArrayList<>();
		out.add("DATAPACK FUNCTIONS during the record (exact wall time of ServerFunctionManager.execute; "
				+ "a tick-tag function runs once per tick; nested calls stay in the outer function): "
				+ calls + " runs, " + nanos / 1_000_000 + " ms in all, " + rows.size() + " distinct functions");
		for (int i = 0; i < Math.min(top, rows.size()); i++) {
			Object[] r = rows.get(i);
			long dc = (Long) r[1];
			long dn = (Long) r[2];
			long lg = (Long) r[3];
			out.add(String.format(Locale.ROOT, "  %9.1f ms %5.1f%%  %7d calls  %8.1f us/call  longest %s  %s",
				dn / 1e6, nanos == 0L ? 0.0 : 100.0 * dn / nanos, dc, dc == 0L ? 0.0 : dn / 1000.0 / dc,
				lg < 0L ? "(before the record)" : String.format(Locale.ROOT, "%7.2f ms", lg / 1e6), r[0]));
		}
		return out;
	}

	/** Table as log lines, most total wall time first: a summary line, a heading, then up to top rows. */
	public static List<String> report(int top) {
		List<Map.Entry<Object, long[]>> list = new ArrayList<>(BY_ID.entrySet());
		// Reads stats[1] without the lock; a row updated during the sort may order slightly off.
		list.sort(Comparator.<Map.Entry<Object, long[]>>comparingLong(e -> e.getValue()[1]).reversed());
		long calls = 0;
		long nanos = 0;
		long cpuNanos = 0;
		// OVERFLOW is not included in these totals; its runs show only in the count suffix.
		for (long[] stats : BY_ID.values()) {
			calls += stats[0];
			nanos += stats[1];
			cpuNanos += stats[3];
		}
		List<String> out = new ArrayList<>();
		out.add("FUNCTION PROFILE: " + calls + " function runs, " + nanos / 1_000_000 + " ms in total, "
			+ BY_ID.size() + " distinct functions"
			+ (cpuNanos > 0L ? ", " + cpuNanos / 1_000_000 + " ms of it on the CPU of the server thread" : "")
			+ (OVERFLOW[0] > 0L ? " (+" + OVERFLOW[0] + " runs past the 4000-key cap)" : ""));
		out.add("--- most wall time first (calls ~ ticks for a tick-tag function) ---");
		for (int i = 0; i < Math.min(top, list.size()); i++) {
			long[] stats = list.get(i).getValue();
			out.add(String.format(Locale.ROOT, "%9.1f ms %5.1f%%  %8d calls  %8.1f us/call  longest %7.2f ms  %s%s",
				stats[1] / 1e6, nanos == 0L ? 0.0 : 100.0 * stats[1] / nanos, stats[0],
				stats[0] == 0L ? 0.0 : stats[1] / 1000.0 / stats[0], stats[2] / 1e6, list.get(i).getKey(),
				stats[3] > 0L ? String.format(Locale.ROOT, "  (cpu %.0f%% of wall)",
					stats[1] == 0L ? 0.0 : 100.0 * stats[3] / stats[1]) : ""));
		}
		return out;
	}

	/**
	 * Writes report(300) to a timestamped file in dir; returns the file, or null on an I/O error.
	 */
	public static Path write(Path dir) {
		try {
			Files.createDirectories(dir);
			// Timestamp to the second: two writes in the same second overwrite one file.
			Path f = dir.resolve("function-profile-"
				+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
			Files.write(f, report(300), StandardCharsets.UTF_8);
			return f;
		} catch (IOException e) {
			return null;
		}
	}
}
