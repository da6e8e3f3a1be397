package com.selbelor.lucidpix.ui.preview.view.share.im;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding3.view.RxView;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.preview.view.share.im.model.ShareTarget;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The preview's "Share to" row: a BaseIMViewHolder for each app that takes the picture, showing the
 * app's icon and name; a tap hands the app to onPick as a ShareTarget.
 */
public final class ShareIMAdapter extends RecyclerView.Adapter<BaseIMViewHolder> {

    private final CompositeDisposable disposables;
    private final List<ApplicationInfo> apps;
    private final int itemWidth;
    private final Consumer<ShareTarget> onPick;

    public ShareIMAdapter(CompositeDisposable disposables, List<ApplicationInfo> apps, int itemWidth,
                          Consumer<ShareTarget> onPick) {
        this.disposables = disposables;
        this.apps = apps;
        this.itemWidth = itemWidth;
        this.onPick = onPick;
    }

    @Override
    public BaseIMViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseIMViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.instant_messenger_item_grid, parent, false), disposables, itemWidth);
    }

    @Override
    public void onBindViewHolder(BaseIMViewHolder holder, int position) {
        ApplicationInfo app = apps.get(position);
        PackageManager packageManager = holder.itemView.getContext().getPackageManager();
        holder.vhShareDisplayName.setText(app.loadLabel(packageManager));
        holder.vhShareIcon.setImageDrawable(app.loadIcon(packageManager));
        holder.disposables.add(RxView.clicks(holder.vhLayoutItem).throttleFirst(1L, TimeUnit.SECONDS)
                .subscribe(unit -> onPick.accept(new ShareTarget(app.packageName))));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
