/*
 * Shows a list dialog of the labels from a new LabelCatalog, each row drawn with the label's name
 * and its icon, and passes the tapped label's name to the parent fragment's generatePhoto. The
 * dialog has to be shown as a child of a PhotoEditFragment, because the click handler casts
 * getParentFragment to that type.
 */
package com.selbelor.lucidpix.ui.experience.label.convert;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.edit.PhotoEditFragment;
import com.selbelor.lucidpix.ui.experience.label.convert.catalog.LabelCatalog;
import com.selbelor.lucidpix.ui.experience.label.convert.label.Label;

import java.util.List;

/**
 * Asks for the photo's label (LabelCatalog's labels, each with its icon); the pick is handed to the
 * parent PhotoEditFragment, which converts the photo with it.
 */
public class QuestionnaireDialog extends DialogFragment {

    public static QuestionnaireDialog newInstance() {
        return new QuestionnaireDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Label> labels = new LabelCatalog().labels;
        // The stock select_dialog_item row is a single TextView, so getView reuses it and
        // overwrites its text and left drawable instead of inflating a custom row.
        ArrayAdapter<Label> adapter = new ArrayAdapter<Label>(requireContext(), android.R.layout.select_dialog_item, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                Label<Integer> label = getItem(position);
                view.setText(label.getName());
                // getValue is used as a drawable resource id placed on the left; the zeros put no
                // drawable on the other three sides.
                view.setCompoundDrawablesWithIntrinsicBounds(label.getValue(), 0, 0, 0);
                // The gap between icon and text is made equal to the row's left padding.
                view.setCompoundDrawablePadding(view.getPaddingLeft());
                return view;
            }
        };
        // The click's which is the tapped row's position in the same labels list the adapter
        // shows, so labels.get(which) is the tapped label.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.questionnaire_title)
                .setAdapter(adapter, (d, which) ->
                        ((PhotoEditFragment) getParentFragment()).generatePhoto(labels.get(which).getName()))
                .create();
    }
}
