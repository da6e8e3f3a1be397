package com.selbelor.lucidpix.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.selbelor.lucidpix.R;

/**
 * An LPDialog with a Lottie animation above the title, played from headerLottieRes. The header
 * view is set once the dialog is shown.
 */
public class LottieHeaderDialog extends LPDialog {

    public LottieAnimationView mHeaderLottieView;

    public LottieHeaderDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_lottie_header;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHeaderLottieView = findViewById(R.id.dialog_header_lottie);
        if (headerLottieRes != 0) {
            mHeaderLottieView.setAnimation(headerLottieRes);
            mHeaderLottieView.playAnimation();
        } else {
            mHeaderLottieView.setVisibility(View.GONE);
        }
    }
}
