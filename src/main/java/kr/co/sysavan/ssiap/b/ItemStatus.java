/*
 * Lists the stored states of a traded item, and fromIndex turns a saved ordinal back into a state.
 */
package kr.co.sysavan.ssiap.b;

/**
 * 거래된 아이템의 상태.
 */
public class ItemStatus {
  public static enum ItemState {
    PURCHASED, CANCELED, REFUNDED;

    public static ItemState fromIndex(int index) {
      final ItemState[] values = ItemState.values();

      // An index outside the constants, such as -1 or 3, comes back as CANCELED, so unknown stored
      // values never count as owned.
      if (index < 0 || index >= values.length) {
        return CANCELED;
      } else {
        return values[index];
      }
    }
  }
}
