/*
 * An image view that recolors its icon by tint or hue according to lib3c_settings. This applies
 * both to the src or srcCompat given in the layout and to resources set later through
 * setImageResource.
 */
package lib3c.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import lib3c.settings.lib3c_settings;
import lib3c.ui.utils.lib3c_drawables;
import lib3c.ui.utils.lib3c_hue_drawables;

public class lib3c_image_view extends AppCompatImageView 
{
	public lib3c_image_view(Context context) 
	{
		this(context, null);
	}
	
	public lib3c_image_view(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (!isInEditMode())
		{
			if (lib3c_settings.getIconColorTheme())
			{
				if (attrs != null)
				{
					String icon = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
					if (icon == null)
						icon = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "srcCompat");
					if (icon != null && icon.startsWith("@"))
					{
						int resid = Integer.parseInt(icon.substring(1));
						if (lib3c_settings.getMaterialTheme())
							lib3c_drawables.setTintDrawable(this, resid);
						else
							lib3c_hue_drawables.setHueDrawable(context, this, resid);
					}
				}
			}
		}
	}
	
	@Override
	public void setImageResource(int res)
	{
		// Uses plain behavior in the layout editor, when icon theming is off, or for resource 0,
		// which clears the image. This keeps the theming helpers from receiving id 0.
		if (isInEditMode() || !lib3c_settings.getIconColorTheme() || res == 0)
		{
			super.setImageResource(res);
		}
		else if (lib3c_settings.getMaterialTheme())
			lib3c_drawables.setTintDrawable(this, res);
		else
			lib3c_hue_drawables.setHueDrawable(getContext(), this, res);
	}
}
