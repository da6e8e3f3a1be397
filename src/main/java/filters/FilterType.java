package filters;

import com.selbelor.lucidpix.R;

/**
 * The text styles' typefaces, as StyleList names them (font resources).
 */
public final class FilterType {
    public static final int LUCID = R.font.lucid;
    public static final int MODERN = R.font.modern;
    public static final int STRONG = R.font.strong;
    public static final int ITALIC = R.font.italic;
    public static final int TYPEWRITER = R.font.typewriter;
    public static final int SWEETY = R.font.sweety;

    private FilterType() {
    }
}
