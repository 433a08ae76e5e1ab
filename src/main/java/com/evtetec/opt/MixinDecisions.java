package com.evtetec.opt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ledger of what the plugin DECLINED to apply, with reason.
 *
 * A declined mixin is a decision, not a regression; the audit reports it as such instead of as a missing handler.
 */
public final class MixinDecisions {
	private static final Map<String, String> DECLINED = new ConcurrentHashMap<>();

	private MixinDecisions() {}

	/** Records a declined mixin; the first reason recorded for a class is kept. */
	public static void declined(String mixinClassName, String reason) {
		// Slashes are normalised to dots so that internal-form names match the dotted names the
		// audit looks up.
		DECLINED.putIfAbsent(mixinClassName.replace('/', '.'), reason);
	}

	/** Non-null ⇔ the plugin declined this mixin, with reason. */
	public static String declinedReason(String mixinClassName) {
		// The lookup is exact, so callers must pass the dotted fully qualified name.
		return DECLINED.get(mixinClassName);
	}
}
