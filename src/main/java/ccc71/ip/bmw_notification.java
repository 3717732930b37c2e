package ccc71.ip;

import android.content.Context;
import android.content.Intent;

import ccc71.at.icons.notification;
import ccc71.at.icons.preferences;

/**
 * Battery level icon pack: a sending app broadcasts the level (0-100), an optional text and
 * whether the battery is charging; the icon is the variant's level icon, the charging one
 * (<prefix>_levelc<N>) while charging.
 */
public class bmw_notification extends notification {

	static {
		dual = false;
		auto_scale = true;
		using_levels = true;
	}

	@Override
	protected void prepareData(Context ctx, Intent intent, boolean intervalChange) {
		// If the level extra is missing, the previous level is kept.
		level = intent.getIntExtra("level", level);
		boolean charging = intent.getBooleanExtra("charging", false);
		// The default text uses the level before clamping, so a level of 120 shows "120%".
		text = intent.getStringExtra("text");
		if (text == null)
			text = formatData(ctx, level);

		// Clamping keeps the drawable name inside the range of existing icons. For example, 120
		// while charging looks up <prefix>_levelc100.
		int shown = Math.max(0, Math.min(100, level));
		icon = ctx.getResources().getIdentifier(preferences.getVariantPrefix(ctx) + "_level" + (charging ? "c" : "") + shown, "drawable", ctx.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, for example a variant without
		// charging icons.
		if (icon == 0)
			icon = preferences.getVariantDefaultIcon(ctx);
	}

	@Override
	protected String formatData(Context ctx, int level) {
		return level + "%";
	}

	@Override
	protected int[] getDataRange() {
		return new int[]{0, 100};
	}
}
