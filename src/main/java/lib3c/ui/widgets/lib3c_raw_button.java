/*
 * A button that tints its compound drawables with a usage color and grays them, along with its
 * text, when disabled. The color comes from settings at construction, but only when the icon color
 * theme is on and not in edit mode, or from setThemeColor later; 0 means no tint. Drawable
 * resource ids, whether read from XML in init or passed to the id-based setters, are recorded in
 * int_ds so that setThemeColor can reload them with a new color. The Drawable-based setters and
 * setEnabled reapply the gray filter for the current enabled state through updateDrawables or
 * updateDrawablesV17.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import lib3c.settings.lib3c_settings;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_hue_drawables;

public class lib3c_raw_button extends AppCompatButton
{
	/**
	 * Color passed to the tint or hue loaders; 0 selects the untinted branch in the id-based
	 * setters.
	 */
	private int usage_color;
	/**
	 * Last resource ids given to an id setter, in setter order (left or start, top, right or end,
	 * bottom); null until init sees attributes or an id setter runs.
	 */
	private int[] int_ds;
	
	public lib3c_raw_button(Context context)
	{
		super(context);
		init(null);
	}
	
	public lib3c_raw_button(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}
	
	private void init(AttributeSet attrs)
	{
        // In edit mode settings are not read, so usage_color stays 0 and icons load untinted.
        if (!isInEditMode() && lib3c_settings.getIconColorTheme())
		    usage_color = lib3c_settings.getUsageColor();

		if (attrs != null) {
			int_ds = new int[4];

			// A reference read from compiled XML arrives as "@" followed by its decimal resource
			// id, and a theme attribute as "?" followed by its decimal attribute id, resolved through
			// the theme. Any other form leaves that slot at 0.
			String left = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableLeft");
			if (left != null && (left.startsWith("@") || left.startsWith("?"))) {
				try {
					// A suffix that isn't a decimal int throws NumberFormatException, which is
					// caught so this slot stays 0 and the other sides still load.
					int_ds[0] = parseDrawableRef(left);
				} catch (NumberFormatException e) {
					// Nothing
				}
			}
			String top = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableTop");
			if (top != null && (top.startsWith("@") || top.startsWith("?"))) {
				try {
					int_ds[1] = parseDrawableRef(top);
				} catch (NumberFormatException e) {
					// Nothing
				}
			}
			String right = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableRight");
			if (right != null && (right.startsWith("@") || right.startsWith("?"))) {
				try {
					int_ds[2] = parseDrawableRef(right);
				} catch (NumberFormatException e) {
					// Nothing
				}
			}
			String bottom = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "drawableBottom");
			if (bottom != null && (bottom.startsWith("@") || bottom.startsWith("?"))) {
				try {
					int_ds[3] = parseDrawableRef(bottom);
				} catch (NumberFormatException e) {
					// Nothing
				}
			}

			// Routing the parsed ids through the overridden id setter applies the usage tint and
			// replaces the drawables the superclass built from the same attributes.
			setCompoundDrawablesWithIntrinsicBounds(int_ds[0], int_ds[1], int_ds[2], int_ds[3]);
		}


		// Rebuilds the text colors so a disabled button shows gray and every other state shows the
		// color read here; a 0 in a state spec matches any state.
		int color = getTextColors().getDefaultColor();
		setTextColor(new ColorStateList(
				new int[][] { new int[]{ -android.R.attr.state_enabled },  new int[] { 0 } },
				new int[] { Color.GRAY, color }
		));
		
		setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	}
		
	private int parseDrawableRef(String value)
	{
		int id = Integer.parseInt(value.substring(1));
		if (value.startsWith("@"))
			return id;
		TypedValue tv = new TypedValue();
		if (getContext().getTheme().resolveAttribute(id, tv, true))
			return tv.resourceId;
		return 0;
	}

	/**
	 * Stores the color, then replays the recorded ids through the id setter so they are tinted
	 * again. Without recorded ids it re-sets the current Drawable objects, which gets no usage
	 * tint.
	 */
	public void setThemeColor(int color)
	{
		usage_color = color;

		if (int_ds != null) {
			Log.d("3c.ui", "setThemeColor on button " + String.format("%x", color) + " - " +
			int_ds[0] + " - " + int_ds[1] + " - " + int_ds[2] + " - " + int_ds[3]);
			setCompoundDrawablesWithIntrinsicBounds(int_ds[0], int_ds[1], int_ds[2], int_ds[3]);
		} else {
			setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
		}
	}
	
    @Override
    protected void finalize() throws Throwable
	{
        super.finalize();
        super.setCompoundDrawables(null, null, null, null);
    }
    
	/**
	 * Reapplies the gray filter so the icons follow the new enabled state.
	 */
	@Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        updateDrawables(enabled);
    }
    
    /**
     * A color set by int is wrapped the same way as in init, so disabled text stays gray.
     */
    @Override
        public void setTextColor(int color)
        {
    	super.setTextColor(new ColorStateList(
				new int[][] { new int[]{ -android.R.attr.state_enabled },  new int[] { 0 } },
				new int[] { Color.GRAY, color }
		));
}
    
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
    {
    	super.setCompoundDrawables(left, top, right, bottom);
    	updateDrawables(isEnabled());
    }

    /**
     * Records the ids, then loads each nonzero one; 0 leaves that side empty. In edit mode or with
     * no usage color the plain drawable is used; otherwise the material theme setting picks a
     * tinted drawable over a hue-shifted one.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom)
    {
        int_ds = new int[] {left, top, right, bottom};

   		if (isInEditMode() || usage_color == 0)
   		{
   			Drawable[] ds = new Drawable[4];
   			if (left != 0)
   				ds[0] = lib3c_drawables.getDrawable(getContext(), left);
   			if (top != 0)
   				ds[1] = lib3c_drawables.getDrawable(getContext(), top);
   			if (right != 0)
   				ds[2] = lib3c_drawables.getDrawable(getContext(), right);
   			if (bottom != 0)
   				ds[3] = lib3c_drawables.getDrawable(getContext(), bottom);
   			super.setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], ds[2], ds[3]);
   		}
   		else
   		{
			Drawable[] ds = new Drawable[4];
			if (lib3c_settings.getMaterialTheme()) {
				if (left != 0)
					ds[0] = lib3c_drawables.getTintDrawable(getContext(), left, usage_color);
				if (top != 0)
					ds[1] = lib3c_drawables.getTintDrawable(getContext(), top, usage_color);
				if (right != 0)
					ds[2] = lib3c_drawables.getTintDrawable(getContext(), right, usage_color);
				if (bottom != 0)
					ds[3] = lib3c_drawables.getTintDrawable(getContext(), bottom, usage_color);
			} else {
				if (left != 0)
					ds[0] = lib3c_hue_drawables.getHueDrawable(getContext(), left, usage_color);
				if (top != 0)
					ds[1] = lib3c_hue_drawables.getHueDrawable(getContext(), top, usage_color);
				if (right != 0)
					ds[2] = lib3c_hue_drawables.getHueDrawable(getContext(), right, usage_color);
				if (bottom != 0)
					ds[3] = lib3c_hue_drawables.getHueDrawable(getContext(), bottom, usage_color);
			}
			super.setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], ds[2], ds[3]);
    	}
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom)
    {
    	super.setCompoundDrawablesRelative(start, top, end, bottom);
    	updateDrawablesV17(isEnabled());
    }

    /**
     * Mirrors the left/right id setter for start and end sides, but only usage_color decides
     * whether the plain drawable is used.
     */
    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom)
    {
        int_ds = new int[] {start, top, end, bottom};

   		if (usage_color == 0)
   		{
   			Drawable[] ds = new Drawable[4];
   			if (start != 0)
   				ds[0] = lib3c_drawables.getDrawable(getContext(), start);
   			if (top != 0)
   				ds[1] = lib3c_drawables.getDrawable(getContext(), top);
   			if (end != 0)
   				ds[2] = lib3c_drawables.getDrawable(getContext(), end);
   			if (bottom != 0)
   				ds[3] = lib3c_drawables.getDrawable(getContext(), bottom);
   			super.setCompoundDrawablesRelativeWithIntrinsicBounds(ds[0], ds[1], ds[2], ds[3]);
   		}
   		else
   		{
			Drawable[] ds = new Drawable[4];
			if (lib3c_settings.getMaterialTheme()) {
				if (start != 0)
					ds[0] = lib3c_drawables.getTintDrawable(getContext(), start, usage_color);
				if (top != 0)
					ds[1] = lib3c_drawables.getTintDrawable(getContext(), top, usage_color);
				if (end != 0)
					ds[2] = lib3c_drawables.getTintDrawable(getContext(), end, usage_color);
				if (bottom != 0)
					ds[3] = lib3c_drawables.getTintDrawable(getContext(), bottom, usage_color);
			} else {
				if (start != 0)
					ds[0] = lib3c_hue_drawables.getHueDrawable(getContext(), start, usage_color);
				if (top != 0)
					ds[1] = lib3c_hue_drawables.getHueDrawable(getContext(), top, usage_color);
				if (end != 0)
					ds[2] = lib3c_hue_drawables.getHueDrawable(getContext(), end, usage_color);
				if (bottom != 0)
					ds[3] = lib3c_hue_drawables.getHueDrawable(getContext(), bottom, usage_color);
			}
			super.setCompoundDrawablesRelativeWithIntrinsicBounds(ds[0], ds[1], ds[2], ds[3]);
    	}
    }

    /**
     * Mutates each drawable so the filter lands on this button's own copy, not on state shared
     * with other users of the same resource. Enabled clears the filter; disabled applies gray with
     * SRC_ATOP, a flat gray shape, on a light material theme, and otherwise with MULTIPLY, which
     * darkens the existing colors. Edit mode skips the gray.
     */
    protected void updateDrawables(boolean enabled)
    {
    	Drawable[] ds = getCompoundDrawables();
    	for (int i = 0, j = ds.length; i < j; i++)
    	{
			if (ds[i] != null)
			{
				Drawable d = ds[i].mutate();
				if (enabled)
				{
					d.setColorFilter(null);
				}
				else
				{
					if (!isInEditMode())
						d.setColorFilter(Color.GRAY, lib3c_settings.getLightTheme() && lib3c_settings.getMaterialTheme() ? PorterDuff.Mode.SRC_ATOP : PorterDuff.Mode.MULTIPLY);
				}
				ds[i] = d;
			}			
    	}
    	// Calls the superclass setter directly, since the overridden setCompoundDrawables would
    	// call back into this method without end.
    	super.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
    }
    
    /**
     * Same filter pass over the relative drawables, written back through the superclass relative
     * setter to avoid the same recursion; this pass reads settings even in edit mode.
     */
    protected void updateDrawablesV17(boolean enabled)
    {
    	Drawable[] ds = getCompoundDrawablesRelative();
    	for (int i = 0, j = ds.length; i < j; i++)
    	{
			if (ds[i] != null)
			{
				Drawable d = ds[i].mutate();
				if (enabled)
				{
					d.setColorFilter(null);
				}
				else
				{
					d.setColorFilter(Color.GRAY, lib3c_settings.getLightTheme() && lib3c_settings.getMaterialTheme() ? PorterDuff.Mode.SRC_ATOP : PorterDuff.Mode.MULTIPLY);
				}
				ds[i] = d;
			}			
    	}
    	Log.v("3c.ui", "Updating V17 drawables on " + this);
    	super.setCompoundDrawablesRelative(ds[0], ds[1], ds[2], ds[3]);
    }
}
