/*
 * Collects Renderer2 instances and pauses them all on dispose, then sets the list to null, after
 * which getSize and add would throw.
 */
package com.selbelor.lucidpix.utils.loader;

import com.selbelor.recorder.Renderer2;

import java.util.ArrayList;
import java.util.List;

public final class DisposableList {
  public List<Renderer2> disposables;

  public DisposableList() {
    disposables = new ArrayList<>();
  }

  public final int getSize() {
    return disposables.size();
  }

  public final void add(Renderer2 d) {
    disposables.add(d);
  }

  public final void dispose() {
    if (null != disposables) {
      for (Renderer2 d : disposables) {
        d.pause();
      }
      disposables.clear();
      // With the list null, a second dispose does nothing.
      disposables = null;
    }
  }
}
