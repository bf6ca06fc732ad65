package com.borland.datastore.query;

/**
 * Bits whose index is below 32 live in firstWord; higher ones live in words, so small sets need no
 * array.
 */
class IntBitSet {

  private int firstWord;
  private int[] words;

  int getFirstWord() {
    return firstWord;
  }

  private final static int WORD_SHIFT = 5;
  private final static int WORD_MASK = (1 << WORD_SHIFT) - 1;

  private static int bitOf(int i) {
    return 1 << (i & WORD_MASK);
  }

  private final int wordIndex(int i) {
    // The minus one maps the first 32 indexes to -1, which means firstWord.
    return (i >> WORD_SHIFT) - 1;
  }

  final boolean get(int i) {
    int wi = wordIndex(i);
    int mask = bitOf(i);
    if (wi < 0) {
      return (firstWord & mask) != 0;
    }
    else {
      return (words[wi] & mask) != 0;
    }
  }

  final void set(int i) {
    int wi = wordIndex(i);
    int mask = bitOf(i);
    if (wi < 0) {
      firstWord |= mask;
    }
    else {
      words[wi] |= mask;
    }
  }

  void clearAndResize(int maxBitIndex) {
    firstWord = 0;
    // For example, maxBitIndex 200 gives wordIndex(199) = 5, so 6 words are needed; a value of 32
    // or less needs none.
    int wordCount = 1 + wordIndex(maxBitIndex - 1);
    if (wordCount > 0) {
      // An existing array is reused and zeroed when it is large enough; only the needed prefix is
      // cleared.
      if (words == null || words.length < wordCount) {
        words = new int[wordCount];
      }
      else {
        for (int i = 0; i < wordCount; i++) {
          words[i] = 0;
        }
      }
    }
  }
}
