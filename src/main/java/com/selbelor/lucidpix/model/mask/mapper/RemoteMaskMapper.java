/*
 * Turns remote mask records into DownloadableMask objects by parsing the thumb, frame and depth
 * strings into Uris and passing the other fields through unchanged. mapMasks calls mapMask for
 * each record and keeps only non-null results, so a record that fails to map is logged and left
 * out.
 */
package com.selbelor.lucidpix.model.mask.mapper;

import android.net.Uri;

import com.selbelor.lucidpix.model.mask.DownloadableMask;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.RemoteMaskData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import timber.log.Timber;

public final class RemoteMaskMapper {
  /**
   * Yields null for a null record, or when any parse or the constructor throws; the error goes to
   * Timber.
   */
  private static Mask<Uri> mapMask(RemoteMaskData remote) {
    Mask<Uri> mask = null;

    if (remote == null) {
      return null;
    }

    try {
      mask = new DownloadableMask(Uri.parse(remote.thumb), Uri.parse(remote.frame),
          Uri.parse(remote.depth),
          remote.framelayer, remote.name, remote.timestamp, remote.premium, remote.productid);
    } catch (Exception ignored) {
      Timber.e(ignored, "RemoteMaskMapper error");
    }

    return mask;
  }


  /**
   * Output order follows the collection's iteration order, and the argument itself must not be
   * null.
   */
  public static List<Mask<Uri>> mapMasks(Collection<RemoteMaskData> remote) {
    List<Mask<Uri>> collection = new ArrayList<>();

    for (final RemoteMaskData remoteMask : remote) {
      final Mask<Uri> mask = mapMask(remoteMask);
      if (mask != null) {
        collection.add(mask);
      }
    }

    return collection;
  }
}
