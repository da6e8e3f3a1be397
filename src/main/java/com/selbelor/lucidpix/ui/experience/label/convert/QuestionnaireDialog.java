package com.selbelor.lucidpix.ui.experience.label.convert;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;

/**
 * Asks the user how the 3D conversion turned out; the answer is logged.
 */
public class QuestionnaireDialog extends DialogFragment {

    public static QuestionnaireDialog newInstance() {
        return new QuestionnaireDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.questionnaire_title)
                .setPositiveButton(R.string.questionnaire_good, (d, w) -> AnalyticsHub.logEvent("questionnaire_good"))
                .setNegativeButton(R.string.questionnaire_bad, (d, w) -> AnalyticsHub.logEvent("questionnaire_bad"))
                .create();
    }
}
