package unnamed;

/**
 * Told when the billing screen closes; paid is true only when the item was paid for.
 */
public interface SlotListener {

    void closeSlot(boolean paid);
}
