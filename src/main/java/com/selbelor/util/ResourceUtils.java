/*
 * Two static helpers: one reads a float resource value and the other formats a double with at most
 * two decimals.
 */
package com.selbelor.util;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public final class ResourceUtils {

    //获取对应的float值
    public static float getFloatResource(@NonNull Context context,@NonNull  Integer id) {
        final TypedValue tv = new TypedValue();
        // resolveRefs true follows resource references to the final value before getFloat reads
        // it.
        context.getResources().getValue(id, tv, true);
        return tv.getFloat();
    }

    //保留最多两位小数，向下舍入
    public static String formatTwoDecimals(double app) {
        RoundingMode roundingMode = RoundingMode.DOWN;
        StringBuilder sb = new StringBuilder();
        sb.append("0.");
        for (int i = 0; i < 2; i++) {
            sb.append("#");
        }
        // Builds the pattern "0.##" with RoundingMode DOWN, truncating toward zero: 1.239 gives
        // "1.23", -1.239 gives "-1.23" and 2.0 gives "2". The separator comes from the default
        // locale.
        DecimalFormat decimalFormat = new DecimalFormat(sb.toString());
        decimalFormat.setRoundingMode(roundingMode);
        return decimalFormat.format(app);
    }
}
