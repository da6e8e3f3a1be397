/*
 * Binds the activity's toolbar field to the view with id toolbar and clears it on unbind, which
 * may run only once.
 */
package com.selbelor.lucidpix.ui.post2Gallery;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;

public class Post2GalleryActivity_ViewBinding implements Unbinder {
	private Post2GalleryActivity target;

	public Post2GalleryActivity_ViewBinding(Post2GalleryActivity target, View source) {
		this.target = target;

		// Throws if the layout lacks that view or it is not a Toolbar.
		target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
	}

	@Override
	public void unbind() {
		Post2GalleryActivity target = this.target;
		// A second unbind throws, because the first one set target to null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mToolBar = null;
	}
}
