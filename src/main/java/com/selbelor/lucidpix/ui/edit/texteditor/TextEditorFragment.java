/*
 * Full-screen dialog in which the user types text, picks a color from a palette and cycles through
 * fonts, then hands the result to a TextSubmitListener. newInstance packs the starting text, color
 * and font id into arguments and shows the dialog. onViewReady reads those arguments back, labels
 * the fonts, builds the palette and subscribes throttled click handlers. Both the done view and
 * kickMeToDone lead to submitText, which reports non-empty text with the chosen color and typeface
 * and then dismisses the dialog. onDestroyView releases the palette's static resources and the
 * font list.
 */
package com.selbelor.lucidpix.ui.edit.texteditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding3.view.RxView;
import com.selbelor.util.StyleList;
import com.selbelor.util.font.FontEntry;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.BaseDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Dialog for Add Text input.
 */
public class TextEditorFragment extends BaseDialog {
    private EditText editText;
    /**
     * Set by the caller on the returned fragment. When it is an ExtendedTextListener, its
     * keep-open flag seeds shadowEnabled, and the flag is handed back on submit.
     */
    TextSubmitListener listener;
    private TextView doneView;
    private InputMethodManager inputMethodManager;
    ColorPickerAdapter colorAdapter;
    private int colorCode;
    /**
     * Starts from ExtendedTextListener.isKeepOpen when available and is then updated by palette
     * clicks through onShadowChanged.
     */
    private boolean shadowEnabled;
    /**
     * Holds a position in fonts, not a font id. onViewReady maps the saved id to a position and
     * leaves it at 0 when no entry matches.
     */
    private int fontIndex = 0;
    private List<FontEntry> fonts;
    @BindView(R.id.tool_bar)
    Toolbar mToolbar;
    @BindView(R.id.kickMeToDone)
    View kickMeToDone;
    @BindView(R.id.font_select_btn)
    AppCompatButton mFontSelectBtn;

    public interface ExtendedTextListener extends TextSubmitListener {
        void onKeepOpenChanged(boolean on);

        boolean isKeepOpen();
    }

    public interface TextSubmitListener {
        void onTextSubmitted(String text, @ColorInt int colorCode, Typeface typeface);
    }

    /**
     * The dialog is shown under the tag TextEditorFragment before it is returned, with its
     * starting state read back from these argument keys in onViewReady.
     */
    public static TextEditorFragment newInstance(AppCompatActivity root, String inputText, int colorCode, int fontId) {
        Bundle args = new Bundle();
        args.putString("extra_input_text", inputText);
        args.putInt("extra_color_code", colorCode);
        args.putInt("extra_font_id", fontId);

        TextEditorFragment fragment = new TextEditorFragment();
        fragment.setArguments(args);
        fragment.show(root.getSupportFragmentManager(), "TextEditorFragment");
        return fragment;
    }

    public static TextEditorFragment newEmptyInstance(AppCompatActivity root) {
        // Starts with empty text, the white color resource and font id 0.
        return newInstance(root, "", ContextCompat.getColor(root, R.color.lucid_white), 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Setting the window to match parent in both directions with a transparent background lets
        // the dialog layout cover the whole screen.
        if (dialog != null && dialog.getWindow() != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_text, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public final void onViewReady(View rootView) {
        if (listener instanceof ExtendedTextListener) {
            shadowEnabled = ((ExtendedTextListener) listener).isKeepOpen();
        }

        editText = (EditText) rootView.findViewById(R.id.add_text_edit_text);
        editText.setTextSize(70.0f);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        doneView = (TextView) rootView.findViewById(R.id.add_text_done_tv);
        int savedFontId = getArguments().getInt("extra_font_id");
        fonts = StyleList.getStyles();
        int fontIdx = 0;
        // Ids 0 to 6 get labels from string resources, and any other id keeps its existing label.
        // If several entries share the saved id, the last one's position wins.
        for (FontEntry font : fonts) {
            switch (font.id) {
                case 0: font.label = getString(R.string.premium_font_classic); break;
                case 1: font.label = getString(R.string.lucid_string); break;
                case 2: font.label = getString(R.string.premium_font_modern); break;
                case 3: font.label = getString(R.string.premium_font_strong); break;
                case 4: font.label = getString(R.string.premium_font_italic); break;
                case 5: font.label = getString(R.string.premium_font_typewriter); break;
                case 6: font.label = getString(R.string.premium_font_sweety); break;
            }
            if (savedFontId == font.id) fontIndex = fontIdx;
            fontIdx += 1;
        }

        FontEntry currFont = fonts.get(fontIndex);

        mFontSelectBtn.setText(currFont.label);
        editText.setTypeface(currFont.getTypeface(getContext()));

        RecyclerView colorRecyclerView = (RecyclerView) rootView.findViewById(R.id.add_text_color_picker_recycler_view);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        colorRecyclerView.setLayoutManager(layoutManager);
        colorRecyclerView.setHasFixedSize(true);
        colorAdapter = new ColorPickerAdapter(getActivity());
        // setListener is static on the adapter, so this listener replaces the one used by every
        // palette holder.
        colorAdapter.setListener(new ColorPickerAdapter.ColorSelectListener() {
            @Override
            public boolean hasPremium() {
                // Reports premium only while isActive() holds and the host activity implements
                // PremiumStatusView. Otherwise it returns false.
                return isActive() && getActivity() instanceof TextEditorContract.PremiumStatusView
                        ? ((TextEditorContract.PremiumStatusView) getActivity()).isPremiumUser() : false;
            }

            @Override
            public void onColorSelected(int colorSelected) {
                // Clicks that arrive while isActive() is false are ignored, so neither the color
                // nor the text field changes.
                if (!isActive()) {
                    return;
                }
                colorCode = colorSelected;
                editText.setTextColor(colorSelected);
            }

            @Override
            public void onShadowChanged(boolean changedTo) {
                if (!isActive()) {
                    return;
                }
                shadowEnabled = changedTo;
            }
        });
        colorRecyclerView.setItemAnimator(null);
        colorRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The first item gets the outer padding on its left. The last item gets an inner
                // margin on its left and the outer padding on its right. Every other item gets
                // only an inner margin on its left. Example with inner 8 and outer 16 across three
                // items: 16|0, 8|0, 8|16. A single item takes the first case, giving 16|0.
                int inDistance = getResources().getDimensionPixelOffset(R.dimen.color_palette_item_margin_left_right);
                int outDistance = getResources().getDimensionPixelOffset(R.dimen.color_palette_padding_start_end);
                int adapterPosition = parent.getChildAdapterPosition(view);
                boolean isRtl = adapterPosition == 0;
                boolean isLtr = (parent.getAdapter() != null) && (adapterPosition == parent.getAdapter().getItemCount() - 1);

                if (isRtl) {
                    outRect.left = outDistance;
                    outRect.right = 0;
                } else if (isLtr) {
                    outRect.left = inDistance;
                    outRect.right = outDistance;
                } else {
                    outRect.left = inDistance;
                    outRect.right = 0;
                }
            }
        });
        colorRecyclerView.setAdapter(colorAdapter);

        // The starting color comes from the arguments rather than from the palette, and it is also
        // what submitText reports if no palette color is clicked.
        editText.setText(getArguments().getString("extra_input_text"));
        colorCode = getArguments().getInt("extra_color_code");
        editText.setTextColor(colorCode);
        // The keyboard is forced open here and hidden explicitly on both exit paths, navigation
        // and submit.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Done is limited to one click per second and the font button to one per 300 ms. Both
        // subscriptions go into the inherited disposables.
        disposables.addAll(RxView.clicks(doneView)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(this::onDoneTextClicked),
            RxView.clicks(mFontSelectBtn)
                .throttleFirst(300, TimeUnit.MILLISECONDS)
                .subscribe(this::onFontClicked)
        );

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation closes the dialog without calling the listener, hiding the keyboard
                // first.
                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                TextEditorFragment.this.dismiss();
            }
        });

        disposables.add( RxView.clicks(kickMeToDone)
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(this::onKickClicked));

        // Focus is requested only when the field's cursor is visible.
        if (editText.isCursorVisible()) {
            editText.requestFocus();
        }
    }

    private void onDoneTextClicked(Unit unit) throws Exception {
        submitText();
    }

    private void onKickClicked(Unit unit) throws Exception {
        submitText();
    }

    /**
     * When the text is empty or there is no listener, the callback is skipped, but the keyboard is
     * still hidden and the dialog dismissed. The typeface is built from fontIndex at the moment of
     * submission.
     */
    private void submitText() {
        String inputText = editText.getText().toString();

        if (!(TextUtils.isEmpty(inputText) || listener == null)) {
            FontEntry font = fonts.get(fontIndex);
            listener.onTextSubmitted(inputText, colorCode, font.getTypeface(getContext()));
            if (listener instanceof ExtendedTextListener) {
                ((ExtendedTextListener) listener).onKeepOpenChanged(shadowEnabled);
            }
        }
        inputMethodManager.hideSoftInputFromWindow(doneView.getWindowToken(), 0);
        TextEditorFragment.this.dismiss();
    }

    @Override
    public void onDestroyView() {
        // releaseResources is static, so this clears the listener and click subscriptions shared
        // by every palette adapter, not just this one.
        if (colorAdapter != null) {
            colorAdapter.releaseResources();
            colorAdapter = null;
        }

        if (fonts != null) {
            fonts.clear();
            fonts = null;
        }

        super.onDestroyView();
    }

    private void onFontClicked(Unit unit) throws Exception {
        // Advances and wraps around: with 7 fonts, index 5 goes to 6 and index 6 goes back to 0.
        fontIndex = (fontIndex + 1) >= fonts.size()? 0: (fontIndex + 1);
        FontEntry fontItem = fonts.get(fontIndex);

        mFontSelectBtn.setText(fontItem.label);
        editText.setTypeface(fontItem.getTypeface(getContext()));
    }
}
