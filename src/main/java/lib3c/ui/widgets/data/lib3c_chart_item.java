/*
 * A mutable value holder pairing a color int, a long count and an optional label string, with
 * constructors that fill any leading subset of the three and a clone that yields an independent
 * copy of those fields.
 */
package lib3c.ui.widgets.data;

public class lib3c_chart_item implements Cloneable {
    public int Color;
    public long Count;
    public String Label;

    @Override
    public lib3c_chart_item clone() {
        try {
            // super.clone() already copies all three fields shallowly, so the assignments below
            // repeat that; Label is shared by reference, which is harmless for an immutable
            // String.
            lib3c_chart_item i = (lib3c_chart_item) super.clone();
            i.Color = Color;
            i.Count = Count;
            i.Label = Label;
            return i;
        } catch (CloneNotSupportedException e) {
            // Won't happen
            return new lib3c_chart_item(Color, Count, Label);
        }
    }
    
    public lib3c_chart_item () {
    }

    public lib3c_chart_item (int color) {
        Color = color;
    }

    @SuppressWarnings("unused")
    public lib3c_chart_item (int color, long count) {
        Color = color;
        Count = count;
    }

    public lib3c_chart_item (int color, long count, String label) {
        Color = color;
        Count = count;
        Label = label;
    }
}
