// Stand-in for the PhotoEditor library fork (see ViewType): collects text style values and applies them to a TextView.
package ja.burhanrashid52.photoeditor;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TextStyleBuilder {

    public enum TextStyle {
        SIZE,
        COLOR,
        FONT_FAMILY
    }

    public final Map<TextStyle, Object> values = new HashMap<>();

    public void withTextColor(int color) {
        values.put(TextStyle.COLOR, color);
    }

    public void withTextFont(Typeface typeface) {
        values.put(TextStyle.FONT_FAMILY, typeface);
    }

    public void applyStyle(TextView textView) {
        for (Map.Entry<TextStyle, Object> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case SIZE:
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((Number) entry.getValue()).floatValue());
                    break;
                case COLOR:
                    textView.setTextColor((Integer) entry.getValue());
                    break;
                case FONT_FAMILY:
                    textView.setTypeface((Typeface) entry.getValue());
                    break;
                default:
                    break;
            }
        }
    }
}
