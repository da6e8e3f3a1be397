/*
 * Declares the contract between the elapsed-progress presenter and its screen: the view exposes
 * indicator updates, hint phases, ticker ownership and a (flag, fraction) starting point, and the
 * presenter can stop progress.
 */
package com.selbelor.lucidpix.ui.base.progress;

import android.util.Pair;

import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.MvpPresenter;

import io.reactivex.disposables.Disposable;

public interface ProgressContract {

    interface ProgressView extends BaseView {

        int calculateKickoffPercent(Pair<Boolean, Float> fraction);

        void updateHint(int phase);

        void detachProgress();

        /**
         * progress is 0..100, or Integer.MAX_VALUE for a full bar; duration is the animation
         * length in ms.
         */
        void updateProgress(int progress, int duration);

        void onProgressChanged(int progress, int max);

        void onSecondaryProgressChanged(int progress, int max);

        void setDisposable(Disposable disposable);

        boolean isMonitorProgress();

        Pair<Boolean, Float> getProgressFraction();

    }

    interface ProgressPresenter<V extends ProgressView> extends MvpPresenter<V> {

        void stopProgress();

    }
}
