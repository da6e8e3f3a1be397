/*
 * Builds a message dialog from chained setters called before show. The setters only record values
 * in fields. onCreate, which runs when the dialog is first shown, inflates getLayoutRes and
 * applies the icon, texts, divider, button texts, colours and listeners, and show applies
 * cancelable just before each showing. Subclasses can swap the layout through getLayoutRes as long
 * as it holds the same view ids. Both buttons route to onButtonClicked with their own listener.
 */
package com.selbelor.lucidpix.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selbelor.lucidpix.R;

/**
 * The app's message dialog: an optional icon, a title, a message and a positive and an optional
 * negative button. The public fields and the setters are read when the dialog is first shown.
 * A button click first notifies its listener and then dismisses the dialog.
 */
public class LPDialog extends Dialog {

    public static final int STANDARD = 0;

    public String titleText;
    public String messageText;
    /** Drawable shown above the title; 0 shows none. */
    public int iconRes;
    /**
     * Applied in show; it is false by default, so the back key and outside taps do not cancel
     * unless setCancelable is called or this is set.
     */
    public boolean cancelable;
    /** Colour resource for the positive button; 0 keeps the layout's colour. */
    public int positiveButtonColor;
    /** 0 colours the positive button's text, 1 fills the positive button with the colour. */
    public int buttonStyle;
    /** Raw Lottie animation for dialogs with a header animation; 0 shows none. */
    public int headerLottieRes;

    private int dialogType = STANDARD;
    private int positiveTextRes;
    private int negativeTextRes;
    private OnButtonClickListener positiveListener;
    private OnButtonClickListener negativeListener;
    private boolean negativeButtonShown;
    /**
     * The divider starts shown; only hideDivider turns it off.
     */
    private boolean dividerShown = true;

    public interface OnButtonClickListener {
        void onDialogButtonClicked(LPDialog dialog);
    }

    public LPDialog(Context context) {
        super(context);
    }

    /**
     * Overridden by LottieHeaderDialog; any replacement layout needs every id onCreate looks up,
     * or onCreate fails on a null view.
     */
    protected int getLayoutRes() {
        return R.layout.dialog_lp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutRes());

        ImageView icon = findViewById(R.id.dialog_icon);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        } else {
            icon.setVisibility(View.GONE);
        }
        bindText(findViewById(R.id.dialog_title), titleText);
        bindText(findViewById(R.id.dialog_message), messageText);
        findViewById(R.id.dialog_divider).setVisibility(dividerShown ? View.VISIBLE : View.GONE);

        TextView positive = findViewById(R.id.dialog_positive_button);
        // 0 keeps the layout's own button text.
        if (positiveTextRes != 0) {
            positive.setText(positiveTextRes);
        }
        if (positiveButtonColor != 0) {
            int color = ContextCompat.getColor(getContext(), positiveButtonColor);
            // Example: with positiveButtonColor set and buttonStyle 1 the button is filled with
            // the colour and gets white text; any other style only recolours the text.
            if (buttonStyle == 1) {
                positive.setBackgroundColor(color);
                positive.setBackgroundTintList(ColorStateList.valueOf(color));
                positive.setTextColor(Color.WHITE);
            } else {
                positive.setTextColor(color);
            }
        }
        positive.setOnClickListener(v -> onButtonClicked(positiveListener));

        TextView negative = findViewById(R.id.dialog_negative_button);
        if (negativeTextRes != 0) {
            negative.setText(negativeTextRes);
        }
        // Hidden unless withNegativeButton or showNegativeButton ran before the first show.
        negative.setVisibility(negativeButtonShown ? View.VISIBLE : View.GONE);
        negative.setOnClickListener(v -> onButtonClicked(negativeListener));
    }

    @Override
    public void show() {
        // Applied on each show, so setCancelable() or the public field set between showings takes
        // effect at the next one.
        super.setCancelable(cancelable);
        super.show();
    }

    private static void bindText(TextView view, String text) {
        // Null or empty text hides the view instead of leaving a blank line.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    private void onButtonClicked(OnButtonClickListener listener) {
        if (listener != null) {
            listener.onDialogButtonClicked(this);
        }
        // Dismissal follows the listener, so the listener still sees the dialog showing and can
        // read its fields.
        dismiss();
    }

    /**
     * Resolves the string at once through the dialog's context; title and setTitle end up here as
     * well.
     */
    public LPDialog withTitle(int titleRes) {
        return setTitle(getContext().getString(titleRes));
    }

    public LPDialog title(int titleRes) {
        return withTitle(titleRes);
    }

    public LPDialog setTitle(String title) {
        titleText = title;
        return this;
    }

    public LPDialog withMessage(int messageRes) {
        return setMessage(getContext().getString(messageRes));
    }

    public LPDialog message(int messageRes) {
        return withMessage(messageRes);
    }

    public LPDialog setMessage(String message) {
        messageText = message;
        return this;
    }

    public LPDialog withPositiveButton(int textRes, OnButtonClickListener listener) {
        positiveTextRes = textRes;
        positiveListener = listener;
        return this;
    }

    public LPDialog positiveButton(int textRes, OnButtonClickListener listener) {
        return withPositiveButton(textRes, listener);
    }

    public LPDialog setPositiveButton(int textRes, OnButtonClickListener listener) {
        return withPositiveButton(textRes, listener);
    }

    public LPDialog withNegativeButton(int textRes, OnButtonClickListener listener) {
        negativeTextRes = textRes;
        negativeListener = listener;
        // Setting a negative button also makes it visible.
        return showNegativeButton();
    }

    public LPDialog negativeButton(int textRes, OnButtonClickListener listener) {
        return withNegativeButton(textRes, listener);
    }

    public LPDialog setNegativeButton(int textRes, OnButtonClickListener listener) {
        return withNegativeButton(textRes, listener);
    }

    public LPDialog showNegativeButton() {
        negativeButtonShown = true;
        return this;
    }

    public LPDialog hideDivider() {
        dividerShown = false;
        return this;
    }

    /**
     * Takes no argument and only sets the field; it is distinct from Dialog's
     * setCancelable(boolean), which show calls with that field.
     */
    public LPDialog setCancelable() {
        cancelable = true;
        return this;
    }

    public LPDialog setStandardType() {
        return setDialogType(STANDARD);
    }

    public LPDialog setDialogType(int type) {
        dialogType = type;
        return this;
    }
}
