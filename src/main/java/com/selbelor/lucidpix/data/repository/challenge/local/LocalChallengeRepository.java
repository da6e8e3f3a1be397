/*
 * Supplies a fixed, in-memory set of thirteen gallery items built from bundled drawable resources,
 * each pairing a caption with two drawables and a Long value. The constructor fills the list once,
 * so both query methods read a ready list and need no loading step. getItems emits the whole list
 * in one emission, while getItem emits only its first element; neither touches disk or network.
 */
package com.selbelor.lucidpix.data.repository.challenge.local;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.challenge.ChallengeDataSource;
import com.selbelor.lucidpix.model.gallery.DrawableGalleryItem;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public final class LocalChallengeRepository implements ChallengeDataSource<Integer> {

  /**
   * Holds the items in insertion order; it is assigned only at the end of populateChallenges, so
   * it is never seen half-filled.
   */
  private List<IGalleryItem<Integer>> challenges;

  public LocalChallengeRepository() {
    populateChallenges();
  }

  private void populateChallenges() {
    List<IGalleryItem<Integer>> challenges = new ArrayList<>();

    // The loop runs exactly once, with i equal to 0, so each of the thirteen items is added a
    // single time and in the order written.
    for (Integer i=0; i<=0; i++) {
      // Each item receives its id string, caption, two null arguments, the depth drawable, the
      // image drawable and a Long, in that constructor order.
      challenges
        .add(new DrawableGalleryItem("challenge00", "What’s that? I’m #cute? #superpetweek", null, null,
            (Integer) R.drawable.challenge00_depth, (Integer) R.drawable.challenge00, (Long) 59L));
      challenges
          .add(new DrawableGalleryItem("challenge01", "My dog Javy likes to greet new people with a handshake. #thinksheshuman #dog #lab #superpetweek", null, null,
              (Integer) R.drawable.challenge01_depth, (Integer) R.drawable.challenge01, (Long) 109L));
      challenges
          .add(new DrawableGalleryItem("challenge02", "It’s hard to get work done when she keeps asking for #bellyrubs #wfh #cat @cute #superpetweek", null, null,
              (Integer) R.drawable.challenge02_depth, (Integer) R.drawable.challenge02, (Long) 129L));
      challenges
          .add(new DrawableGalleryItem("challenge03", "Wilson says hi! #superpetweek", null, null,
              (Integer) R.drawable.challenge03_depth, (Integer) R.drawable.challenge03, (Long) 139L));
      challenges
          .add(new DrawableGalleryItem("challenge04", "Ronnie turns three this week! #superpetweek #cakeday", null, null,
              (Integer) R.drawable.challenge04_depth, (Integer) R.drawable.challenge04, (Long) 149L));
      challenges
          .add(new DrawableGalleryItem("challenge05", "I hate it when she half listens to me! #superpetweek", null, null,
              (Integer) R.drawable.challenge05_depth, (Integer) R.drawable.challenge05, (Long) 159L));
      challenges
          .add(new DrawableGalleryItem("challenge06", "Best buds #superpetweek", null, null,
              (Integer) R.drawable.challenge06_depth, (Integer) R.drawable.challenge06, (Long) 169L));
      challenges
          .add(new DrawableGalleryItem("challenge07", "    My cat Verona loves to go for walks on a leash! #superpetweek #catwalk", null, null,
              (Integer) R.drawable.challenge07_depth, (Integer) R.drawable.challenge07, (Long) 179L));
      challenges
          .add(new DrawableGalleryItem("challenge08", "When Delilah decides the walk is over, the walk is over. #superpetweek #spoiled", null, null,
              (Integer) R.drawable.challenge08_depth, (Integer) R.drawable.challenge08, (Long) 189L));
      challenges
          .add(new DrawableGalleryItem("challenge09", "Sampson has been my friend for over 15 years! #superpetweek", null, null,
              (Integer) R.drawable.challenge09_depth, (Integer) R.drawable.challenge09, (Long) 19L));
      challenges
          .add(new DrawableGalleryItem("challenge10", "This is my guinea pig, Willie Nelson #superpetweek", null, null,
              (Integer) R.drawable.challenge10_depth, (Integer) R.drawable.challenge10, (Long) 59L));
      challenges
          .add(new DrawableGalleryItem("challenge11", "Once you pick up the ball, you’re playing fetch for at least 10 minutes. lol #superpetweek  ", null, null,
              (Integer) R.drawable.challenge11_depth, (Integer) R.drawable.challenge11, (Long) 59L));
      challenges
          .add(new DrawableGalleryItem("challenge12", "She may be small, but Rey sure is mighty! #superpetweek", null, null,
              (Integer) R.drawable.challenge12_depth, (Integer) R.drawable.challenge12, (Long) 59L));

    }
    // Replaces the field reference with the completed list; calling this again would swap in a
    // fresh list rather than append to the old one.
    this.challenges = challenges;

  }

  /**
   * Observable.just hands out the same list instance on every subscription, not a copy.
   */
  @Override
  public Observable<List<IGalleryItem<Integer>>> getItems() {
    // emits the whole list as a single item
    return Observable.<List<IGalleryItem<Integer>>>just(challenges);
  }

  @Override
  public Observable<IGalleryItem<Integer>> getItem() {
    // Index 0 is the challenge00 item, added first above; the list holds thirteen items, so this
    // lookup cannot go out of range.
    return Observable.just(challenges.get(0));
  }
}
