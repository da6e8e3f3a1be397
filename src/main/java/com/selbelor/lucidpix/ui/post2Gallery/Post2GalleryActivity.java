/*
 * Hosts an embedded single-image gallery picker and sends the picked photo's RGB and depth paths
 * to the post preview screen. launch puts a source code and a premium flag into the intent, and
 * onCreate reads them back before it binds the toolbar. onPostResume embeds the picker once, and
 * the picker reports back through the ImageListener methods. onImagesPicked then starts the
 * preview with the stored source and premium flag. The selected paths are kept across recreation
 * in the saved-instance bundle.
 */
package com.selbelor.lucidpix.ui.post2Gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ImageEx;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.GalleryPickerBuilder;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.picker.ImagePickerContract;
import com.selbelor.lucidpix.ui.post2Gallery.post.preview.PostPreviewActivity;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.util.List;

import timber.log.Timber;

public class Post2GalleryActivity extends BaseActivity implements ImagePickerContract.ImageListener {

	private boolean isPremiumUser;
	private boolean galleryLoaded;
	private int source;
	private String selectedRgbPath;
	private String selectedDepthPath;

	@BindView(R.id.toolbar) Toolbar mToolBar;

	/**
	 * Always sends source 0x9; onCreate falls back to 0x0 only when the extra is absent, as with
	 * an intent built elsewhere.
	 */
	public static void launch(@NonNull Context context, boolean isPremiumUser) {
		Intent intent = new Intent(context, Post2GalleryActivity.class);

		intent.putExtra("extra_source", 0x9);
		intent.putExtra("extra_is_premium_user", isPremiumUser);

		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post2gallery);
		Intent launcherIntent = getIntent();
		if (launcherIntent != null) {
			source = launcherIntent.getIntExtra("extra_source", 0x0);
			isPremiumUser = launcherIntent.getBooleanExtra("extra_is_premium_user", false);
		}
		// Binding must come after setContentView so the toolbar exists in the inflated layout, and
		// before setSupportActionBar, which would otherwise get a null mToolBar.
		unbinder = ButterKnife.bind(this);

		setSupportActionBar(mToolBar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mToolBar.setNavigationIcon(AppCompatResources.getDrawable(this, R.drawable.ic_icon_back));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Either path may be null, and a null value is restored as null.
		outState.putString("key_selected_rgb_path", selectedRgbPath);
		outState.putString("key_selected_depth_path", selectedDepthPath);
	}

	@Override
	protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			selectedRgbPath = savedInstanceState.getString("key_selected_rgb_path", null);
			selectedDepthPath = savedInstanceState.getString("key_selected_depth_path", null);
		}
	}


	@Override
	public void onPostResume() {
		super.onPostResume();
		// embed the gallery picker into its container only once
		if (!galleryLoaded) {
			// The flag is set before show() so a later resume of this instance skips the builder;
			// it is not saved, so a recreated activity starts at false again.
			galleryLoaded = true;
			GalleryPickerBuilder.with(this, R.id.embedded_gallery_container4post, "Post2GalleryActivity")
				.singleSelection()
				.embedded()
				.showFolders(true)
				.showCamera(false)
				.sortByDate()
				.onlyImages()
				.keepSelection(false)
				.hideDoneButton()
				.show();
		}

		// Runs on every resume, not only the first.
		PostPreviewActivity.showSubmitSuccessToast(this);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public final void onFetchError(String errorMessage) {

	}

	@Override
	public final void onFetchStarted() {

	}

	@Override
	public final void onFetchCompleted() {
		Timber.d("showFetchCompleted");
	}

	@Override
	public final void onImagesPicked(@Nullable List<Image> images) {
		// With single selection only the first image matters; a null or empty list is just logged.
		if (images != null && !images.isEmpty()) {
			Image image = images.get(0);
			Timber.d("imagePickerEx:image path [%s]", image.getPath());
			// Only ImageEx carries RGB and depth paths, so a plain Image is logged but never
			// previewed.
			if (image instanceof ImageEx) {
				ImageEx imageEx = (ImageEx) image;
				PostPreviewActivity.startPreview(this, imageEx.getRgbPath(), imageEx.getDepthPath(), isPremiumUser, isPremiumUser, source);
			}
		} else {
			Timber.d("imagePickerEx:images is null");
		}
	}
}
