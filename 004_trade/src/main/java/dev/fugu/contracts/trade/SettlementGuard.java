/*
 * A single stage field moves strictly forward from NEW through RESERVED and CAPTURED to DELIVERED,
 * and each recording method checks for the exact prior stage before advancing. Compensation can
 * cut in at any point short of delivery. Every public method synchronizes on the guard, so each
 * check and its transition happen as one step.
 */
package dev.fugu.contracts.trade;

/**
 * The saga state machine that enforces the order of a trade's settlement steps.
 *
 * <p>Every trade walks the same path: reserve the source balances, capture the sender's
 * funds, deliver the item to the recipient, and only then commit. Each step checks the
 * previous one completed. Any stage before delivery may instead end in compensation.
 *
 * <p>This class enforces the ordering; it does no I/O. The caller drives it:
 * <pre>
 *   guard.reserved();   // buyer+seller balances held
 *   guard.captured();   // buyer's coins gone, seller credited
 *   if (guard.canDeliver()) deliver(item);
 *   guard.delivered();  // -> commit; or, on failure  guard.compensated()
 * </pre>
 * Skipping a stage throws, so a buggy coordinator fails loudly.
 */
public final class SettlementGuard {

    /** The lifecycle stages of a trade. */
    public enum Stage {
        /** Nothing happened yet. */
        NEW,
        /** Balances reserved. */
        RESERVED,
        /** Coins captured from the buyer. */
        CAPTURED,
        /** Item delivered. */
        DELIVERED,
        /** Trade aborted and compensated. Terminal. */
        COMPENSATED
    }

    /**
     * Written only under the instance lock; a new guard starts at NEW, so reserved() is the only
     * step that can succeed first.
     */
    private Stage stage = Stage.NEW;

    /** Record that balances were reserved. Must be the first step. */
    public synchronized void reserved() {
        // Once compensated, the stage is never NEW again, so reserved() then fails with "cannot
        // reserve at stage COMPENSATED", and the later steps fail the same way.
        require(Stage.NEW, "reserve");
        stage = Stage.RESERVED;
    }

    /** Record that the buyer's coins were captured. Only allowed after a reservation. */
    public synchronized void captured() {
        require(Stage.RESERVED, "capture");
        stage = Stage.CAPTURED;
    }

    /** Whether it is now allowed to deliver the item: only after capture. */
    public synchronized boolean canDeliver() {
        return stage == Stage.CAPTURED;
    }

    /** Record that the item was delivered. Only allowed after capture. */
    public synchronized void delivered() {
        require(Stage.CAPTURED, "deliver");
        stage = Stage.DELIVERED;
    }

    /**
     * Record that the trade was aborted and compensated. Allowed from any stage except
     * {@link Stage#DELIVERED}; terminal.
     */
    public synchronized void compensated() {
        // A second compensated() call passes this check and leaves the stage at COMPENSATED, so
        // repeated compensation does not throw.
        if (stage == Stage.DELIVERED) {
            throw new IllegalStateException("cannot compensate after delivery");
        }
        stage = Stage.COMPENSATED;
    }

    /** The current stage. */
    public synchronized Stage stage() {
        return stage;
    }

    /**
     * This helper takes no lock of its own; it relies on the synchronized caller to keep the check
     * and the caller's assignment atomic.
     */
    private void require(Stage expected, String action) {
        if (stage != expected) {
            throw new IllegalStateException(
                "cannot " + action + " at stage " + stage + " (expected " + expected + ")");
        }
    }
}
