/*
 * Hosts an embedded image grid. Once storage permission is granted, ImagePickerExPresenter loads
 * device images, and ImagePickerPresenter's adapters show them as a flat list or as folders. The
 * hosting context must implement ImagePickerView and receives loading, empty, message and
 * picked-image callbacks. onCreate reads a ConfigEx from the arguments, then onViewCreated finds
 * views, applies colours and builds presenters and the MediaStore observer in that order, since
 * later steps read the config and the found views. Selection changes refresh the toolbar, and
 * Done, or a pick in single mode, drops files that no longer exist before the list reaches the
 * host.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui;

import timber.log.Timber;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.photo.PhotoRepositoryImpl;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.holder.CameraClickListener;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.holder.CameraImageAdapter;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ConfigEx;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.callback.ImagePickerView;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.util.AppStorage;
import com.nguyenhoanglam.imagepicker.helper.PermissionHelper;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.widget.ImagePickerToolbar;
import com.nguyenhoanglam.imagepicker.widget.ProgressWheel;
import com.nguyenhoanglam.imagepicker.widget.SnackBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerFragment extends Fragment implements com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerView {

    private final com.nguyenhoanglam.imagepicker.helper.LogHelper logger = com.nguyenhoanglam.imagepicker.helper.LogHelper.getInstance();
    /**
     * Answers every image tap with presenter.canSelect(), whatever the position or current
     * selection state.
     */
    private com.nguyenhoanglam.imagepicker.listener.OnImageClickListener selectionChecker = new com.nguyenhoanglam.imagepicker.listener.OnImageClickListener() {
        @Override
        public boolean onImageClick(View view, int position, boolean isSelected) {
            return presenter.canSelect();
        }
    };

    /**
     * Camera tile callback: always logs the analytics event, but asks the host to retry only when
     * the host is the full-view variant.
     */
    private CameraClickListener cameraIconListener = new CameraClickListener() {
        @Override
        public void onCameraClick() {
            AnalyticsHub.logEvent("conver_camera_icon_click");
            if (listener instanceof ImagePickerView.ImagePickerFullView) {
                ((ImagePickerView.ImagePickerFullView) listener).onRetry();
            }
        }
    };


    private RecyclerView recyclerView;
    private ProgressWheel progressWheel;
    private View emptyView;
    private ImagePickerToolbar toolbar;

    /**
     * Loader presenter; initImagePicker attaches this fragment to it as its view, and its picker
     * field is the loader that is aborted before each reload and on destroy.
     */
    ImagePickerExPresenter picker;

    /**
     * Created once in initImagePicker and kept across view recreation; the observer posts its
     * change callbacks on it, and onDestroy clears it.
     */
    private Handler handler;
    private ContentObserver contentObserver;

    SnackBarView snackBarView;

    /**
     * Replaces the grid with the tapped folder's images, titled with its name, then reports that
     * name to the host.
     */
    private com.nguyenhoanglam.imagepicker.listener.OnFolderClickListener folderClickListener = new com.nguyenhoanglam.imagepicker.listener.OnFolderClickListener() {
        @Override
        public void onFolderClick(com.nguyenhoanglam.imagepicker.model.Folder folder) {
            showImages(folder.getImages(), folder.getFolderName());
            Timber.d("imagePicker onFolderClick[%s]", folder.getFolderName());
            listener.showMessage(folder.getFolderName());
        }
    };

    /**
     * Set in onCreate, which throws if it is missing, so every init step after that can read it
     * without a null check.
     */
    ConfigEx config;

    /**
     * Toolbar camera button. It asks for CAMERA under request code 103 when not granted. A
     * permission disabled for good shows a snackbar linking to app settings, and an existing grant
     * goes straight to openCamera. The getActivity checks skip the request once the fragment has
     * lost its activity.
     */
    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final String[] permissions = new String[]{Manifest.permission.CAMERA};
            PermissionHelper.checkPermission(getActivity(), Manifest.permission.CAMERA, new PermissionHelper.PermissionAskListener() {
                @Override
                public void onNeedPermission() {
                    if (getActivity() == null) {
                        return;
                    }
                    requestPermissions(permissions, 103);
                }

                @Override
                public void onPermissionPreviouslyDenied() {
                    if (getActivity() == null) {
                        return;
                    }
                    requestPermissions(permissions, 103);
                }

                @Override
                public void onPermissionDisabled() {
                    snackBarView.show(R.string.imagepicker_msg_no_camera_permission, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() == null) {
                                return;
                            }
                            PermissionHelper.openAppSettings(getActivity());
                        }
                    });
                }

                @Override
                public void onPermissionGranted() {
                    openCamera();
                }
            });
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDone();
        }
    };

    // interaction
    private ImagePickerView listener;
    /**
     * Owns the grid adapters, column count, folder title and folder-or-images state; it is only
     * built in initImagePicker, during onViewCreated.
     */
    ImagePickerPresenter presenter;

    /**
     * True only for the one onResume that follows a storage request answered under code 102. That
     * resume clears the flag instead of asking again, so the dialog does not reappear right after
     * the user responds.
     */
    private boolean skipStorageCheckOnResume;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ImagePickerView or attaching throws, so the later listener calls
        // need no type check.
        if (!(context instanceof ImagePickerView)) {
            throw new RuntimeException(context.getClass().getSimpleName()
                    + " must implement ImagePickerFragment.EmbedImagePickerListener");
        }
        listener = (ImagePickerView) context;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on resume, except the resume that follows an answered request. Loading itself
        // starts from the permission callback or from request code 102 in onRequestPermissionsResult.
        if (skipStorageCheckOnResume) {
            skipStorageCheckOnResume = false;
        } else {
            requestStoragePermission();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register observer to listen any changes of images
        if (contentObserver != null) {
            // notifyForDescendants is false, so only changes reported on the external images URI
            // itself reach onChange.
            getActivity().getContentResolver()
                    .registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, contentObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remove content observer
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }
        // define observer to listen any changes of image
        contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // refresh view;
                loadImages();
            }
        };

        if(getActivity() == null) return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.imagepicker_fragment_picker, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        presenter.setOrientation(configuration.orientation);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: initView fills the view fields, initConfig colours the progress wheel and
        // toolbar, and initImagePicker reads both the config and those views.
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initStatusBar();
        initConfig();
        initImagePicker(view);
    }

    private void initView(View rootView) {
        toolbar = rootView.findViewById(R.id.toolbar);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        progressWheel = rootView.findViewById(R.id.progressWheel);
        emptyView = rootView.findViewById(R.id.layout_empty);
        snackBarView = rootView.findViewById(R.id.snackbar);
    }

    private void initStatusBar() {
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            // setStatusBarColor exists only from API 21, so older devices keep their default
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(config.getStatusBarColor());
            }
        }
    }

    private void initConfig() {
        // A zero resource id falls back to the colour stored in the base Config; otherwise the
        // resource is resolved. For example, barColorRes 0 keeps getProgressBarColor().
        if (config.barColorRes == 0) {
            progressWheel.setBarColor(config.getProgressBarColor());
        } else {
            progressWheel.setBarColor(getResources().getColor(config.barColorRes));
        }

        // The same zero-means-default rule applies to the background of the container view.
        if (config.backgroundColorRes == 0) {
            getView().findViewById(R.id.container).setBackgroundColor(config.getBackgroundColor());
        } else {
            getView().findViewById(R.id.container).setBackgroundColor(getResources().getColor(config.backgroundColorRes));
        }

        // GONE, not INVISIBLE, so a hidden toolbar also gives up its layout space.
        toolbar.setVisibility(config.toolbarVisible ? View.VISIBLE : View.GONE);
    }

    private void initImagePicker(View rootView) {
        // Built with the orientation at creation time; later changes arrive through
        // onConfigurationChanged.
        presenter = new ImagePickerPresenter(recyclerView, config, getResources().getConfiguration().orientation);

        com.nguyenhoanglam.imagepicker.listener.OnImageClickListener checker = selectionChecker;
        com.nguyenhoanglam.imagepicker.listener.OnFolderClickListener folderListener = folderClickListener;
        presenter.setupAdapters(checker, folderListener);

        CameraClickListener cameraListener = cameraIconListener;
        // The camera item only reacts to clicks when the config enables it
        if (presenter.config instanceof ConfigEx && ((ConfigEx) presenter.config).cameraEnabled) {
            presenter.cameraImageAdapter.cameraCallback = cameraListener;
        } else {
            presenter.cameraImageAdapter.cameraCallback = null;
        }

        com.nguyenhoanglam.imagepicker.listener.OnImageSelectionListener selectionListener = new com.nguyenhoanglam.imagepicker.listener.OnImageSelectionListener() {
            @Override
            public void onSelectionUpdate(List<Image> images) {
                updateToolbar();
                // In single mode a selection finishes the picking right away
                if (!config.isMultipleMode() && !images.isEmpty()) {
                    onDone();
                }
            }
        };
        presenter.refresh();
        presenter.cameraImageAdapter.selectionListener = selectionListener;

        // The loader gets a file loader and a photo repository rooted at the app's images
        // directory; attachView registers this fragment as the view it reports results to.
        picker = new ImagePickerExPresenter(new com.nguyenhoanglam.imagepicker.ui.imagepicker.ImageFileLoader(getContext()),
                new PhotoRepositoryImpl(AppStorage.getInstance().getImagesDir()));
        picker.attachView(this);

        // Wires the toolbar's back, camera and done buttons to this fragment's own listeners.
        toolbar.config(this.config);
        toolbar.setOnBackClickListener(backClickListener);
        toolbar.setOnCameraClickListener(cameraClickListener);
        toolbar.setOnDoneClickListener(doneClickListener);

        // Tells a full-view host that setup has finished; other hosts get no such call.
        if (listener instanceof ImagePickerView.ImagePickerFullView) {
            ((ImagePickerView.ImagePickerFullView) listener).onFinish();
        }

        // onViewCreated runs before onStart, so the first onStart finds this observer and
        // registers it. A later view recreation keeps any existing handler and observer rather
        // than building new ones.
        if (handler == null) {
            handler = new Handler();
        }
        // define observer to listen any changes of image
        if (contentObserver == null)
        contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // refresh view;
                loadImages();
            }
        };
    }

    /**
     * A null list keeps the adapter's current images but still switches the grid to image mode. In
     * that case it sets the image column count, the adapter, the given title and showingFolders
     * false. For example, a folder tap passes that folder's images and name, while a flat fetch
     * passes the config's image title.
     */
    private void showImages(List<Image> images, String folderName) {
        CameraImageAdapter adapter = presenter.cameraImageAdapter;
        if (images != null) {
            adapter.images.clear();
            adapter.images.addAll(images);
        }
        adapter.notifyDataSetChanged();
        presenter.setColumns(presenter.imageColumns);
        presenter.recyclerView.setAdapter(presenter.cameraImageAdapter);
        presenter.folderTitle = folderName;
        presenter.showingFolders = false;
        updateToolbar();
    }

    /**
     * Takes the title and the done-button text from the presenter, so it must run after any change
     * to folder or selection state.
     */
    final void updateToolbar() {
        toolbar.setTitle(presenter.getTitle());
        toolbar.showDoneButton(presenter.getSubtitle());
    }

    /**
     * Refreshes the presenter, then prunes the selection in place before handing it on. The list
     * is the adapter's own selectedImages, so pruned entries leave its selection too.
     */
    private void onDone() {
        presenter.refresh();

        List<Image> images = presenter.cameraImageAdapter.selectedImages;
        // Maybe image has been deleted
        if (images != null && !images.isEmpty()) {
            // After a removal, i-- keeps the index on the element that shifted into the freed
            // slot. Example: in [a, b, c] with b missing, b is removed at i=1, i drops to 0 then
            // rises to 1, and c is checked next.
            for (int i = 0; i < images.size(); i++) {
                Image image = images.get(i);
                if (! new File(image.getPath()).exists()) {
                    // try to remove first
                    images.remove(i);
                    i--;
                }
            }
        }

        ((com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerView) picker.getView()).finishPickImages(images);
    }

    /**
     * Only in folder mode while images are showing does back return to the folder list, refresh
     * the toolbar and tell the host it is loading. In any other state no folder reset happens.
     */
    public void onBackPressed() {
        com.nguyenhoanglam.imagepicker.listener.OnBackAction backAction = new com.nguyenhoanglam.imagepicker.listener.OnBackAction() {
            @Override
            public void onBackToFolder() {
                updateToolbar();
                listener.onLoading();
            }

            @Override
            public void onFinishImagePicker() {
            }
        };

        // In folder mode, going back from an image list returns to the folders
        if (presenter.config.isFolderMode() && !presenter.showingFolders) {
            presenter.setFolders(null);
            backAction.onBackToFolder();
            return;
        }
        backAction.onFinishImagePicker();
    }

    /**
     * Storage access uses request code 102, and a grant loads images straight away. A permission
     * disabled for good shows a snackbar that opens app settings instead.
     */
    private void requestStoragePermission() {
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionHelper.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionAskListener() {
            @Override
            public void onNeedPermission() {
                requestPermissions(permissions, 102);
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                requestPermissions(permissions, 102);
            }

            @Override
            public void onPermissionDisabled() {
                snackBarView.show(R.string.imagepicker_msg_no_write_external_storage_permission, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.openAppSettings(getActivity());
                    }
                });
            }

            @Override
            public void onPermissionGranted() {
                loadImages();
            }
        });
    }


    /**
     * Stops the loader's current work before starting a new load with the current config.
     */
    private void loadImages() {
        picker.picker.abortLoadImages();
        picker.loadImages(config);
    }

    final void openCamera() {
        if (getActivity() == null) {
            return;
        }
        if (!com.nguyenhoanglam.imagepicker.helper.CameraHelper.checkCameraAvailability(getActivity())) {
        }
    }

    /**
     * modeType 1 overrides every error with the 3D loading message, including null pointers.
     * Otherwise a NullPointerException means images not found, and anything else gets the generic
     * text.
     */
    @Override
    public void showError(Throwable th) {
        String message = getString(R.string.imagepicker_error_unknown);
        if (config.modeType == 1) {
            message = getString(R.string.error_loading_3d_image);
        } else if (th instanceof NullPointerException) {
            message = getString(R.string.imagepicker_error_images_not_exist);
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Captured images join the grid only while the presenter allows another selection. The storage
     * check then reruns, and it reloads images if permission is granted.
     */
    @Override
    public void showCapturedImage(List<Image> images) {
        if (presenter.canSelect()) {
            presenter.cameraImageAdapter.addImages(images);
        }
        requestStoragePermission();
    }

    @Override
    public void showFetchCompleted(List<Image> images, List<com.nguyenhoanglam.imagepicker.model.Folder> folders) {
        if (config.isFolderMode()) {
            presenter.setFolders(folders);
            updateToolbar();
        } else {
            showImages(images, config.getImageTitle());
        }
        this.listener.onEmpty();
    }

    @Override
    public void showLoading(boolean isLoading) {
        progressWheel.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void showEmpty() {
        progressWheel.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void finishPickImages(List<Image> images) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("ImagePickerImages", (ArrayList<? extends Parcelable>) images);
        this.listener.onImagesLoaded(images);

        if(presenter!=null){
            if(presenter.cameraImageAdapter.getItemCount() > 0){
                presenter.cameraImageAdapter.selectedImages.clear();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            picker.capturePhoto(getActivity(), config);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String result;
        switch (requestCode) {
            case 102:
                // Set before the grant check, so the resume after the dialog skips the storage
                // check whether the user granted or denied.
                skipStorageCheckOnResume = true;
                if (PermissionHelper.hasGranted(grantResults)) {
                    logger.d("Write External permission granted");
                    loadImages();
                    return;
                }
                // An empty results array, which Android gives when the request is interrupted,
                // logs "(empty)" instead of a code.
                result = "Permission not granted: results len = " + grantResults.length +
                        " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)");

                logger.e(result);
                break;

            case 103:
                // No skip flag is set for camera answers, so the following onResume still reruns
                // the storage check.
                if (PermissionHelper.hasGranted(grantResults)) {
                    logger.d("Camera permission granted");
                    openCamera();
                    return;
                }
                result = "Permission not granted: results len = " + grantResults.length +
                        " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)");

                logger.e(result);

                break;
            // Codes other than 102 and 103 go to the default Fragment handling.
            default:
                logger.d("Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The bundle must hold a ConfigEx under "ImagePickerConfig", or onCreate throws.
     */
    public static ImagePickerFragment newInstance(Bundle config) {
        ImagePickerFragment imagePickerFragment = new ImagePickerFragment();
        imagePickerFragment.setArguments(config);
        return imagePickerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new RuntimeException("bundle not set;");
        }

        // A missing or null config stops creation at once, since every later step reads it.
        this.config = bundle.getParcelable("ImagePickerConfig");
        if (this.config == null) {
            throw new RuntimeException("config not set;");
        }

        // The keep-screen-on flag is added to the host activity's window, so it affects the whole
        // screen, not just this fragment.
        if (config.isKeepScreenOn()) {
            if (getActivity() != null) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (picker != null) {
            picker.picker.abortLoadImages();
            picker.onDestroy();
        }

        if (contentObserver != null) {
            if (getActivity() != null) {
                getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            }
            contentObserver = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
