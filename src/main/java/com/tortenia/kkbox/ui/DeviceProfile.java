package com.tortenia.kkbox.ui;

/**
 * Device-dependent choices that the storage layer reads when it looks for the memory card.
 */
public final class DeviceProfile {
   /**
    * True picks the file root with the most free space; false takes the first known root name
    * that answers.
    */
   public static boolean useLargestRoot = false;
}
