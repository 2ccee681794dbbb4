package com.taldator.craftyourpapers.labor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gestor puro de reglas de nómina.
 *
 * <p>Una regla liga un pagador (nación u org) con un destino {@link TargetKind}:
 * <ul>
 * <li>{@link TargetKind#RANK} -{@literal >} los miembros de un rango</li>
 * <li>{@link TargetKind#GUARDS} -{@literal >} las guardias</li>
 * </ul>
 *
 * <p>Cada regla tiene un periodo en días y su propio último día de cobro;
 * {@link #dueRules(long)} devuelve las reglas cuyo periodo ha transcurrido.</p>
 *
 * <p>Thread-safety: lectura concurrente mediante ConcurrentHashMap; escritura
 * serializada con synchronized(writeLock).</p>
 */
public final class PayrollManager {

    public enum PayerKind {
        NATION, ORG
    }

    /** Destino de la nómina (el pagador es el propio nation/org). */
    public enum TargetKind {
        /** Miembros de un rango de la entidad. */
        RANK,
        /** Guardias de la entidad. */
        GUARDS
    }

    /**
     * Una regla de nómina (registro INMUTABLE). {@code rankId} solo para {@link TargetKind#RANK}; el pagador es el propio nation/org.
     *
     * @param id          UUID de la regla.
     * @param payerKind   tipo de pagador.
     * @param payerId     UUID del nation/org pagador.
     * @param target      tipo de destino.
     * @param rankId      identificador del rango (obligatorio para RANK).
     * @param amount      monto por cobro.
     * @param periodDays  días entre cobros.
     * @param lastPaidDay último día de cobro.
     * @param note        nota libre del creador.
     */
    public record Rule(UUID id, PayerKind payerKind, UUID payerId, TargetKind target, String rankId,
                         long amount, int periodDays, long lastPaidDay, String note) {
    }

    /** ruleId -{@literal >} Rule. Concurrente (lecturas comunes). */
    private final Map<UUID, Rule> rules = new ConcurrentHashMap<>();

    private final Object writeLock = new Object();
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    public boolean isDirty() {
        return dirty.get();
    }

    /**
     * Crea una regla de nómina. {@code rankId} es obligatorio para {@link TargetKind#RANK}.
     * Monto {@literal >} 0 y periodo {@literal >=} 1 día; si no, devuelve null.
     */
    public Rule create(PayerKind payerKind, UUID payerId, TargetKind target, String rankId,
                         long amount, int periodDays, long currentDay, String note) {
        Objects.requireNonNull(payerKind, "payerKind");
        Objects.requireNonNull(payerId, "payerId");
        Objects.requireNonNull(target, "target");
        // Invalid input returns null instead of throwing, so callers must check the result. The
        // checks run before taking the lock.
        if (amount <= 0L || periodDays < 1) return null;
        // rankId is required only for RANK. For GUARDS it is stored as given.
        if (target == TargetKind.RANK && rankId == null) return null;
        synchronized (writeLock) {
            Rule rule = new Rule(UUID.randomUUID(), payerKind, payerId, target, rankId, amount, periodDays,
                    currentDay, note == null ? "" : note);
            rules.put(rule.id(), rule);
            dirty.set(true);
            return rule;
        }
    }

    public Rule getRule(UUID id) {
        return id == null ? null : rules.get(id);
    }

    public List<Rule> allRules() {
        // This returns an unsorted copy. Changes to it do not reach the map.
        return new ArrayList<>(rules.values());
    }

    public List<Rule> rulesOf(UUID payerId) {
        List<Rule> result = new ArrayList<>();
        if (payerId == null) return result;
        for (Rule rule : rules.values()) {
            if (rule.payerId().equals(payerId)) result.add(rule);
        }
        result.sort((a, b) -> a.id().compareTo(b.id()));
        return result;
    }

    public boolean removeRule(UUID id) {
        Objects.requireNonNull(id, "id");
        synchronized (writeLock) {
            boolean removed = rules.remove(id) != null;
            if (removed) dirty.set(true);
            return removed;
        }
    }

    /** Deja/limpia una nota sobre la regla (null -{@literal >} ""). */
    public boolean setNote(UUID id, String note) {
        Objects.requireNonNull(id, "id");
        synchronized (writeLock) {
            Rule current = rules.get(id);
            if (current == null) return false;
            // Rules are immutable, so the note change replaces the whole record. Every other field
            // is copied over.
            rules.put(id, new Rule(current.id(), current.payerKind(), current.payerId(), current.target(),
                    current.rankId(), current.amount(), current.periodDays(), current.lastPaidDay(),
                    note == null ? "" : note));
            dirty.set(true);
            return true;
        }
    }

    /**
     * Reglas ADEUDADAS a {@code currentDay} (periodo transcurrido), ordenadas por id.
     */
    public List<Rule> dueRules(long currentDay) {
        List<Rule> due = new ArrayList<>();
        for (Rule rule : rules.values()) {
            // A rule is due once at least periodDays days have passed since the last payment.
            // Example: lastPaidDay 10 and period 7 make it due from day 17. A currentDay before
            // lastPaidDay gives a negative gap, so the rule is never due then.
            if (currentDay - rule.lastPaidDay() >= rule.periodDays()) {
                due.add(rule);
            }
        }
        // Iteration order of the map is unspecified, so sorting by id gives every caller the same
        // order.
        due.sort((a, b) -> a.id().compareTo(b.id()));
        return due;
    }

    /** Estampa el cobro de una regla en {@code currentDay}. */
    public void markPaid(UUID id, long currentDay) {
        Objects.requireNonNull(id, "id");
        synchronized (writeLock) {
            Rule current = rules.get(id);
            if (current != null) {
                // The new stamp is currentDay, not lastPaidDay plus the period, so missed periods
                // never pile up. Paying on day 30 with period 7 makes the rule next due on day 37.
                // An unknown id is ignored without any error.
                rules.put(id, new Rule(current.id(), current.payerKind(), current.payerId(), current.target(),
                        current.rankId(), current.amount(), current.periodDays(), currentDay, current.note()));
                dirty.set(true);
            }
        }
    }

    /** Elimina todas las reglas de un pagador. */
    public void clearPayer(UUID payerId) {
        Objects.requireNonNull(payerId, "payerId");
        synchronized (writeLock) {
            boolean removed = rules.values().removeIf(rule -> rule.payerId().equals(payerId));
            if (removed) dirty.set(true);
        }
    }

    public PayrollSnapshot snapshot() {
        synchronized (writeLock) {
            // Snapshot and writes share writeLock, so each change either lands in the copy or
            // leaves dirty set again afterwards.
            dirty.set(false);
            return new PayrollSnapshot(new ArrayList<>(rules.values()));
        }
    }

    public void restore(List<Rule> loaded) {
        synchronized (writeLock) {
            rules.clear();
            if (loaded != null) {
                for (Rule rule : loaded) {
                    rules.put(rule.id(), rule);
                }
            }
            // The loaded rules match storage, so nothing is pending. A repeated id keeps the last
            // rule in the list.
            dirty.set(false);
        }
    }

    public record PayrollSnapshot(List<Rule> rules) {
    }
}
