/*
 * Merges masks from three list sources and groups from two group sources, filtering, adjusting,
 * sorting and grouping them with maps read from RemoteConfigManager. loadMasks refreshes those
 * cached maps before building its pipeline, and getMaskGroups calls it first; until loadMasks has
 * run the maps are empty, so getMask applies no tiers or names. Masks and groups are changed in
 * place: status, display name and group contents are set on the objects the sources emit.
 * downloadMask saves three images and a metadata file into a per-mask folder under storageDir
 * while reporting combined progress.
 */
package com.selbelor.lucidpix.data.repository.mask;

import android.net.Uri;
import android.text.TextUtils;

import com.selbelor.lucidpix.billingmodule.billing.BillingManager;
import com.selbelor.lucidpix.data.network.FileDownloader;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.repository.localmask.BuiltInMaskRepository;
import com.selbelor.lucidpix.data.repository.localmask.LocalMaskRepository;
import com.selbelor.lucidpix.model.mask.DownloadableMask;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.model.mask.MaskHelper;
import com.selbelor.lucidpix.model.mask.MaskMetadata;
import com.selbelor.lucidpix.rxutil.Optional;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import timber.log.Timber;

import io.reactivex.Observable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MaskRepositoryImpl implements MaskRepository {

  /**
   * The three list sources feed loadMasks in string, integer, uri order; on a name clash the first
   * source to emit that name wins.
   */
  private MaskListSource<Integer> integerMasks;

  private MaskListSource<Uri> uriMasks;

  private FileDownloader downloadService;
  private File storageDir;

  /**
   * Group sources read by getMaskGroups, uri groups first so they win over integer groups with the
   * same name.
   */
  private MaskSource<Integer> integerMaskSource;
  private MaskSource<Uri> uriMaskSource;

  private MaskListSource<String> stringMasks;

  /**
   * Config maps keyed by mask name: position, status tier, hidden marker and display name. They
   * start empty so the first loadMasks always reads them; after that each holds the same map
   * object as RemoteConfigManager.
   */
  private Map<String, Integer> maskOrder = new HashMap<>();
  private Map<String, Integer> maskTiers = new HashMap<>();
  private Map<String, Integer> hiddenMaskIds = new HashMap<>();
  private Map<String, String> maskNames = new HashMap<>();

  /**
   * Config maps keyed by the group name the sources return: position, hidden marker, display name
   * and the ordered mask names each group contains.
   */
  private Map<String, Integer> groupOrder = new HashMap<>();
  private Map<String, Integer> hiddenGroupIds = new HashMap<>();
  private Map<String, String> groupNames = new HashMap<>();
  private Map<String, String[]> groupMaskIds = new HashMap<>();

  public MaskRepositoryImpl(MaskListSource<Integer> integerMasks,
                            MaskListSource<Uri> uriMasks,
                            MaskListSource<String> stringMasks,
                            FileDownloader downloader, File storageDir,
                            MaskSource<Integer> integerMaskSource,
                            MaskSource<Uri> uriMaskSource) {
    this.integerMasks = integerMasks;
    this.uriMasks = uriMasks;
    this.stringMasks = stringMasks;
    this.downloadService = downloader;
    this.storageDir = storageDir;
    this.integerMaskSource = integerMaskSource;
    this.uriMaskSource = uriMaskSource;
  }

  @Override public Observable<List<? extends Mask<?>>> loadMasks() {

    // Re-reads the order map when the local one is null, empty or marked stale; the manager
    // reloads only when its own map is also empty or stale, and the stale flag is cleared here so
    // the next call keeps the cached map.
    if (maskOrder == null || maskOrder.isEmpty() ||  RemoteConfigManager.getInstance().maskOrderStale){
      // reload mask order


        if (RemoteConfigManager.getInstance().maskOrderMap == null || RemoteConfigManager.getInstance().maskOrderMap.isEmpty() ||  RemoteConfigManager.getInstance().maskOrderStale) {
          RemoteConfigManager.getInstance().reloadMaskOrder();
          RemoteConfigManager.getInstance().maskOrderStale = false;
        }

      // If the manager still holds no map, this stores null, and the null check above causes
      // another read on the next call.
      maskOrder = RemoteConfigManager.getInstance().maskOrderMap;
    }

    if (maskTiers == null || maskTiers.isEmpty() ||  RemoteConfigManager.getInstance().maskTierStale){
      // reload mask tiers



        if (RemoteConfigManager.getInstance().maskTierMap == null || RemoteConfigManager.getInstance().maskTierMap.isEmpty() ||  RemoteConfigManager.getInstance().maskTierStale) {

          RemoteConfigManager.getInstance().reloadMaskTiers();
          RemoteConfigManager.getInstance().maskTierStale = false;
        }



      maskTiers = RemoteConfigManager.getInstance().maskTierMap;
    }

    if (hiddenMaskIds == null || hiddenMaskIds.isEmpty() ||  RemoteConfigManager.getInstance().hiddenMaskIdStale){
      // reload hidden mask ids

        if (RemoteConfigManager.getInstance().hiddenMaskIdMap == null || RemoteConfigManager.getInstance().hiddenMaskIdMap.isEmpty() ||  RemoteConfigManager.getInstance().hiddenMaskIdStale) {
          RemoteConfigManager.getInstance().reloadHiddenMaskIds();
          RemoteConfigManager.getInstance().hiddenMaskIdStale = false;
        }


      hiddenMaskIds = RemoteConfigManager.getInstance().hiddenMaskIdMap;
    }

    if (maskNames == null || maskNames.isEmpty() ||  RemoteConfigManager.getInstance().maskNameStale) {
      // reload mask names
        if (RemoteConfigManager.getInstance().maskNameMap == null || RemoteConfigManager.getInstance().maskNameMap.isEmpty() ||  RemoteConfigManager.getInstance().maskNameStale) {
          RemoteConfigManager.getInstance().reloadMaskNames();
          RemoteConfigManager.getInstance().maskNameStale = false;
        }
      maskNames = RemoteConfigManager.getInstance().maskNameMap;
    }

    // Group maps come from the manager's group cache; reloadGroups refreshes them together, and
    // each block re-reads its map after calling it. Unlike the mask maps, the group stale flags
    // are not reset in this method.
    if (groupOrder == null || groupOrder.isEmpty() ||  RemoteConfigManager.getInstance().groupCache.groupOrderStale){
      // reload mask group order

      Map<String, Integer> groupOrder = RemoteConfigManager.getInstance().groupCache.groupOrder;

        if (RemoteConfigManager.getInstance().groupCache.groupOrder == null || RemoteConfigManager.getInstance().groupCache.groupOrder.isEmpty() ||  RemoteConfigManager.getInstance().groupCache.groupOrderStale) {
          RemoteConfigManager.getInstance().reloadGroups();
          groupOrder = RemoteConfigManager.getInstance().groupCache.groupOrder;
        }

      this.groupOrder = groupOrder;
    }

    if (hiddenGroupIds == null || hiddenGroupIds.isEmpty() ||  RemoteConfigManager.getInstance().groupCache.hiddenGroupIdsStale){
      // reload hidden group ids

      Map<String, Integer> hiddenGroupIds = RemoteConfigManager.getInstance().groupCache.hiddenGroupIds;

        if (RemoteConfigManager.getInstance().groupCache.hiddenGroupIds == null || RemoteConfigManager.getInstance().groupCache.hiddenGroupIds.isEmpty() ||  RemoteConfigManager.getInstance().groupCache.hiddenGroupIdsStale) {
          RemoteConfigManager.getInstance().reloadGroups();
          hiddenGroupIds = RemoteConfigManager.getInstance().groupCache.hiddenGroupIds;
        }

      this.hiddenGroupIds = hiddenGroupIds;
    }

    if (groupNames == null || groupNames.isEmpty() ||  RemoteConfigManager.getInstance().groupCache.groupNamesStale){
      // reload group names

      Map<String, String> groupNames = RemoteConfigManager.getInstance().groupCache.groupNames;

        if (RemoteConfigManager.getInstance().groupCache.groupNames == null || RemoteConfigManager.getInstance().groupCache.groupNames.isEmpty() ||  RemoteConfigManager.getInstance().groupCache.groupNamesStale) {
          RemoteConfigManager.getInstance().reloadGroups();
          groupNames = RemoteConfigManager.getInstance().groupCache.groupNames;
        }

      this.groupNames = groupNames;
    }

    if (groupMaskIds == null || groupMaskIds.isEmpty() ||  RemoteConfigManager.getInstance().groupCache.groupMaskIdsStale){
      // reload group mask ids

      Map<String, String[]> groupMaskIds = RemoteConfigManager.getInstance().groupCache.groupMaskIds;
        if (RemoteConfigManager.getInstance().groupCache.groupMaskIds == null || RemoteConfigManager.getInstance().groupCache.groupMaskIds.isEmpty() || RemoteConfigManager.getInstance().groupCache.groupMaskIdsStale) {
          RemoteConfigManager.getInstance().reloadGroups();
          groupMaskIds = RemoteConfigManager.getInstance().groupCache.groupMaskIds;
        }

      this.groupMaskIds = groupMaskIds;
    }

    // concat subscribes to the sources one after another, so string masks come first, then
    // integer, then uri; distinct keeps the first mask of each name. Hidden masks are dropped
    // before prepareMask, and toList gathers everything into one list for sortMasks, so the
    // pipeline emits once, after every source completes.
    return Observable.concat(
        getStringMaskSource().flatMap(Observable::fromIterable),
        getIntegerMaskSource().flatMap(Observable::fromIterable),
        getUriMaskSource().flatMap(Observable::fromIterable))
        .distinct(MaskHelper::getName)
        .filter((Predicate<Mask<?>>) this::isMaskVisible)
        .map(this::prepareMask)
        .toList()
        .toObservable()
        .map(this::sortMasks);
  }


  private Observable<List<Mask<Integer>>> getIntegerMaskSource() {
    return integerMasks.load();
  }

  private Observable<List<Mask<String>>> getStringMaskSource() {
  return stringMasks.load();
  }

  private Observable<List<Mask<Uri>>> getUriMaskSource() {
    return uriMasks.load();

  }

  /**
   * Local masks get an error emission instead of a thrown exception, so callers see the failure
   * through onError.
   */
  @Override public Observable<Integer> downloadMask(Mask<?> maskInfo) {
    if (!maskInfo.isRemote()) {
      return Observable.error(new IllegalArgumentException("Not remote mask"));
    }

    // The cast relies on every mask reporting isRemote being a DownloadableMask.
    DownloadableMask mask = (DownloadableMask) maskInfo;

    String frameUrl = mask.getFrameUrl().toString();
    String thumbUrl = mask.getThumbUrl().toString();
    String depthUrl = mask.getDepthUrl().toString();
    // Metadata values are captured now, so the completion callback writes what the mask held when
    // the download was requested.
    int version = mask.getVersion();
    long timestamp = mask.getTimestamp();
    String sku = mask.getSku();
    boolean premium = mask.isPremium();

    // The folder is created as soon as downloadMask is called, before anything subscribes, and is
    // named after the mask so all its files share one folder.
    File maskDir = new File(storageDir, maskInfo.getName());
    maskDir.mkdirs();
    File frameFile = new File(maskDir, "frame.png");
    File thumbFile = new File(maskDir, "thumb.png");
    File depthFile = new File(maskDir, "depth.png");
    File metaFile = new File(maskDir, "metadata.txt");

    // combineLatest emits only after all three downloads have reported once, then again on each
    // new report, using the latest value from each.
    return Observable.combineLatest(downloadService.download(frameUrl, frameFile),
        downloadService.download(thumbUrl, thumbFile),
        downloadService.download(depthUrl, depthFile),
        (framePercent, thumbPercent, depthPercent) -> {
          Timber.d("downloadMask: %d, %d, %d", framePercent, thumbPercent, depthPercent);
          // Integer average: 40, 100 and 10 give 150 / 3 = 50. A result of 0 or below becomes 1
          // and one above 100 becomes 100, so progress stays within 1 to 100.
          int percent = (framePercent + thumbPercent + depthPercent) / 3;
          if (percent <= 0) {
            return 1;
          } else if (percent > 100) {
            return 100;
          }
          return percent;
        })
        .doOnComplete(() -> writeMetaFile(version, timestamp, sku, premium, metaFile));
  }

  @Override public Observable<Mask<?>> getMask(String maskName) {
    stringMasks.clear();

    MaskListSource<String> stringMaskSource = stringMasks;

    // Only a LocalMaskRepository string source can look up one mask; any other source type logs an
    // error object and returns null rather than an Observable.
    if (stringMaskSource instanceof LocalMaskRepository) {
      // applyMaskSettings uses the tier and name maps as loadMasks last left them; before the
      // first loadMasks they are empty and change nothing but the premium status.
      return ((LocalMaskRepository) stringMaskSource).getMask(maskName)
          .map(this::applyMaskSettings);
    }

    Timber.d(new NoSuchMethodError());
    return null;
  }

  @Override public void clear() {
    if (uriMasks != null) {
      uriMasks.clear();
    }

    if (stringMasks != null) {
      stringMasks.clear();
    }

    if (integerMasks != null) {
      integerMasks.clear();
    }

    if (uriMaskSource != null) {
      uriMaskSource.clear();
    }

    if (integerMaskSource != null) {
      integerMaskSource.clear();
    }

  }

  @Override public File getDir() {
    return storageDir;
  }

  /**
   * Runs from doOnComplete, so an exception thrown while writing reaches subscribers as an error.
   */
  private static void writeMetaFile(int version, long timestamp, String sku, boolean premium, File metaFile)
      throws Exception {
    MaskMetadata metadata = new MaskMetadata(version, timestamp, sku, premium);
    metadata.writeTo(metaFile);

    Timber.d("Write meta file: %s", metaFile.getAbsolutePath());
  }

  @Override
  public Observable<List<Mask<Uri>>> getUriMasks() {

    // uploaded masks that are newer than the local mask of the same name
    Observable<? extends Mask<?>> localMasks = Observable.concat(
        getStringMaskSource().flatMap(Observable::fromIterable),
        getIntegerMaskSource().flatMap(Observable::fromIterable))
        .distinct(MaskHelper::getName);

    // Each local mask, paired with the latest upload list, is looked up by name and the first
    // upload with that name decides: a strictly newer timestamp yields that upload, an equal or
    // older one or no match yields an empty Optional. Example: local 100 against upload 120 keeps
    // the upload; 120 against 120 drops it.
    return Observable.combineLatest(getUriMaskSource(), localMasks, (masksFromUpload, mask) -> {
      for (Mask<Uri> maskFromUpload : masksFromUpload) {
        if (!TextUtils.equals(mask.getName(), maskFromUpload.getName())) {
          continue;
        }
        if (mask.getTimestamp() < maskFromUpload.getTimestamp()) {
          return new Optional<>(maskFromUpload);
        }
        break;
      }
      return new Optional<Mask<Uri>>(null);
    }).filter((Predicate<Optional<Mask<Uri>>>) mask -> !mask.isEmpty())
                                .map(Optional::getValue)
                                .toList()
                                .toObservable();}

  @Override public Observable<List<? extends MaskGroup<?>>> getMaskGroups() {
      // loadMasks runs here on the calling thread, so its config refresh happens before
      // subscribeOn takes effect; only the returned pipeline moves to the computation scheduler.
      Observable<List<? extends Mask<?>>> masks = loadMasks();
      SchedulerProvider.getInstance();
      Observable<List<? extends Mask<?>>> scheduledMasks = masks.subscribeOn(Schedulers.computation());
      // Hidden groups are dropped and the rest sorted by groupOrder before masks are assigned.
      Observable<List> groups = Observable.concat(
                                                             uriMaskSource.load().flatMap(Observable::fromIterable),
                                                             integerMaskSource.load().flatMap(Observable::fromIterable))
                                                   .distinct(MaskHelper::getName)
                                                   .filter((Predicate<MaskGroup<?>>) this::isGroupVisible)
                                                   .toList()
                                                   .toObservable()
                                                   .map(this::sortGroups);
      SchedulerProvider.getInstance();
      // zip pairs the single mask list with the single group list, so assignment runs once, after
      // both are built.
      return Observable.zip(scheduledMasks, groups.subscribeOn(Schedulers.computation()), this::assignMasksToGroups);

  }

  /**
   * Matches the exact name "others" and returns the first such group, or null when none exists.
   */
  private static MaskGroup<?> findOthersGroup(List<? extends MaskGroup<?>> maskGroups) {
    for (MaskGroup<?> maskGroup : maskGroups) {
      if (TextUtils.equals(maskGroup.getName(), "others")) {
        return maskGroup;
      }
    }
    return null;
  }

  /**
   * The "others" group receives every mask, and each other group receives the masks listed for it
   * in groupMaskIds. The "others" group comes last in the returned list.
   */
  private List assignMasksToGroups(List allMasks, List groups)
      throws Exception {

    List<MaskGroup<?>> rawGroups = new ArrayList<>();

    MaskGroup othersGroup = findOthersGroup(groups);
    if (othersGroup == null) {
      Timber.d("Can not findOthersGroup, create a new one");
      othersGroup = BuiltInMaskRepository.createOthersMask();
    }

    othersGroup.clearMasks();
    othersGroup.setMasks(allMasks);

    // Group names here are the names the sources return; applyGroupName runs after assignment.
    // The groupMaskIds lookup and the "others" and "new" checks use those names.
    for (MaskGroup rawGroup : (List<MaskGroup>) groups) {
      if(TextUtils.equals(rawGroup.getName(), "others")){
        continue;
      }
      rawGroup.clearMasks();

        final String[] maskIds = groupMaskIds.get(rawGroup.getName());
        // Groups with no entry in groupMaskIds are skipped and left out of the result.
        if (maskIds == null || maskIds.length == 0) {
          continue;
        }

        // Masks are added in the order of the id array, not the mask list, taking the first mask
        // with each name. Example: ids ["b", "a"] against masks [a, b, c] give the group b then a;
        // ids with no matching mask are skipped.
        for (String maskId : maskIds) {
          for (Mask onlineMask : (List<Mask>) allMasks) {
            if (TextUtils.equals(maskId, onlineMask.getName())) {

              // free masks in the "new" group are flagged as new
              if (rawGroup.getName().equals("new")) {
                // The status change is made on the shared mask object, so it also shows in the
                // others group and in any other group holding that mask.
                if (onlineMask.getStatus() == 0)
                  onlineMask.setStatus(1);
              }

              rawGroup.addMask(onlineMask);
              othersGroup.addToGroup(onlineMask);

              break;
            }
          }
        }

      if (!rawGroup.isEmpty()) {
        rawGroups.add(rawGroup);
      }
    }

    // Others is appended after the sorted groups whatever its groupOrder, and only when it holds
    // masks.
    if (!othersGroup.isEmpty()) {
      rawGroups.add(othersGroup);
    }

    for (MaskGroup<?> group : rawGroups) {
      applyGroupName(group);
    }

    return rawGroups;
  }

  /**
   * The config tier is applied first and the premium check then overrides it. An unpurchased
   * premium mask always ends at status 3; any other mask at status 3 is reset to 0, so status 3
   * survives only for unpurchased premium masks. Other statuses pass through.
   */
  private Mask<?> prepareMask(Mask<?> mask)
      throws Exception {

      Integer tierInt = maskTiers.get(mask.getName());
      if (tierInt != null) {
        mask.setStatus(tierInt);
      }

      String name = maskNames.get(mask.getName());
      if (name != null) {
        mask.setDisplayName(name);
      }

      if (mask.isPremium()) {
        if (!BillingManager.getInstance().isPurchased(mask.getSku())) {
          mask.setStatus(3);
        } else if (3 == mask.getStatus()) {
          mask.setStatus(0);
        }
      } else if (3 == mask.getStatus()) {
        mask.setStatus(0);
      }

    return mask;
  }

  /**
   * Hidden groups are found by key alone; the stored Integer value is not read.
   */
  private boolean isGroupVisible(MaskGroup<?> group)
      throws Exception {
    return !hiddenGroupIds.containsKey(group.getName());
  }

  private MaskGroup<?> applyGroupName(MaskGroup<?> group)
      throws Exception {

    String name = groupNames.get(group.getName());
    if (name != null) {
      group.setName(name);
    }

    return group;
  }

  private List sortGroups(List groups)
      throws Exception {
    Collections.sort(groups, (baseMask, t1) -> compareGroups((MaskGroup<?>) baseMask, (MaskGroup<?>) t1));

    return groups;
  }

  private boolean isMaskVisible(Mask<?> mask)
      throws Exception {
    return !hiddenMaskIds.containsKey(mask.getName());
  }

  /**
   * Masks without an order entry count as 10000 and sort after all smaller positions. Example:
   * order {a: 2, b: 5} sorts [c, b, a] into [a, b, c]. Collections.sort is stable, so equal
   * positions keep their incoming order.
   */
  private int compareMasks(Mask<?> m1, Mask<?> m2) {
    Integer i1 = (Integer) maskOrder.get(m1.getName());
    Integer i2 = (Integer) maskOrder.get(m2.getName());
    return Integer.compare(i1 == null ? 10000 : i1.intValue(), i2 == null ? 10000 : i2.intValue());
  }

  private List sortMasks(List masks)
      throws Exception {
    // Sorts the list in place and returns that same list.
    Collections.sort(masks, (baseMask, t1) -> compareMasks((Mask<?>) baseMask, (Mask<?>) t1));

    return masks;
  }


  /**
   * Same tier, premium and name steps as prepareMask, except that a non-premium mask at status 3
   * keeps that status here.
   */
  private Mask applyMaskSettings(Mask mask)
      throws Exception {

      Integer tierInt = maskTiers.get(mask.getName());
      if (tierInt != null) {
        mask.setStatus(tierInt);
      }


      if (mask.isPremium()) {
        if (!BillingManager.getInstance().isPurchased(mask.getSku())) {
          mask.setStatus(3);
        } else if (3 == mask.getStatus()) {
          mask.setStatus(0);
        }
      }


      String name = maskNames.get(mask.getName());
      if (name != null) {
        mask.setDisplayName(name);
      }

    return mask;
  }


  /**
   * Same rule as compareMasks, using groupOrder: unlisted groups count as 10000.
   */
  private int compareGroups(MaskGroup<?> m1, MaskGroup<?> m2) {
    Integer i1 = (Integer) groupOrder.get(m1.getName());
    Integer i2 = (Integer) groupOrder.get(m2.getName());
    return Integer.compare(i1 == null ? 10000 : i1.intValue(), i2 == null ? 10000 : i2.intValue());
  }
}
