/*
 * Converts remote frame-group records into MaskGroup<Uri> objects, taking each thumbnail Uri from
 * the "thumb" entry of the record's urls map. mapGroups calls mapGroup for each record and keeps
 * only non-null results, so a bad record is logged and dropped instead of failing the whole batch.
 */
package com.selbelor.lucidpix.model.mask.mapper;

import android.net.Uri;

import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.model.mask.RemoteFrameGroup;
import com.selbelor.lucidpix.model.mask.RemoteGroupImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import timber.log.Timber;

public final class RemoteGroupMapper {
  /**
   * Returns null for a null record, or when building the group throws (for example when the
   * "thumb" value is not a String); the exception is logged through Timber.
   */
  private static MaskGroup<Uri> mapGroup(RemoteFrameGroup remoteGroup) {
    MaskGroup<Uri> group = null;

    if (remoteGroup == null) {
      return null;
    }

    try {
      group = new RemoteGroupImpl(Uri.parse((String) remoteGroup.urls.get("thumb")), remoteGroup.name);
    } catch (Exception ignored) {
      Timber.e(ignored, "RemoteGroupMapper error");
    }

    return group;
  }

  /**
   * The argument must not be null, since the loop iterates it directly; three records with one
   * null among them yield a list of two.
   */
  public static List<MaskGroup<Uri>> mapGroups(Collection<RemoteFrameGroup> remote) {
    List<MaskGroup<Uri>> collection = new ArrayList<>();

    for (final RemoteFrameGroup remoteGroup : remote) {
      final MaskGroup<Uri> group = mapGroup(remoteGroup);
      if (group != null) {
        collection.add(group);
      }
    }

    return collection;
  }
}
