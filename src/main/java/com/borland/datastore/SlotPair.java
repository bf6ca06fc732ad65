/*
 * Keeps two chunked long lists side by side, so the starts and ends that setRange adds stay at
 * matching positions.
 */
package com.borland.datastore;

class SlotPair {
  ChunkedLongList start;
  ChunkedLongList end;

  SlotPair() {
    super();
  }

  void setRange(long startValue, long endValue) {
    this.start.add(startValue);
    this.end.add(endValue);
  }

  /**
   * Creates the pair when it is null, then passes both lists through ensureSize with size.
   */
  static SlotPair withOffset(SlotPair pair, int size) {
    if(pair == null) {
      pair = new SlotPair();
    }

    pair.shift(size);
    return pair;
  }

  private void shift(int size) {
    this.start = ChunkedLongList.ensureSize(this.start, size);
    this.end = ChunkedLongList.ensureSize(this.end, size);
  }
}
