package com.taldator.craftyourpapers.diplomacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Diplomacia entre naciones: pactos/guerra, propuestas con expiraci\u00F3n y el vasallaje con pagos
 * peri\u00F3dicos. La clase no depende de Bukkit/Paper.
 *
 * <h2>Estado</h2>
 * <ul>
 *   <li><b>Relaciones</b>: una entrada por par de naciones, clave can\u00F3nica
 *       {@code min|max}, valor {@link RelationType}. {@code NEUTRAL} es la ausencia de entrada.</li>
 *   <li><b>Propuestas</b>: clave {@code from>to:TYPE}, todas con caducidad. Las vencidas se barren
 *       con {@link #sweepOffers(long)}.</li>
 *   <li><b>Vasallaje</b>: clave = vasallo (un overlord a la vez), valor con el overlord, el \u00FAltimo
 *       pago y las impagas consecutivas.</li>
 * </ul>
 */
public final class DiplomacyManager {

    /** Tipos de propuesta: acuerdos directos y vasallaje. */
    public enum OfferType {
        ALLIANCE,
        NON_AGGRESSION,
        TRADE,
        PEACE,       // rompe la guerra entre la pareja
        VASSAL,      // el que ofrece (vasallo) pide amparo al receptor (overlord)
        WAR_REQUEST  // tras aceptar, from declara la guerra a to
    }

    public enum OfferStatus {
        OK,
        SAME_NATION,
        CONFLICT,   // pacto ya existente, guerra, o rol incompatible
        EXISTS,     // ya hay una solicitud pendiente entre el par
        NOT_FOUND
    }

    public enum AcceptStatus {
        OK,
        NOT_FOUND,
        EXPIRED
    }

    /**
     * Solicitud diplom\u00E1tica {@code from > to}. Caduca en {@code expiresAt}
     * ({@link #isExpired(long)}).
     */
    public record Offer(UUID from, UUID to, OfferType type, long expiresAt) {
        public boolean isExpired(long now) {
            // Expiry is inclusive: at now == expiresAt the offer already counts as expired.
            return now >= expiresAt;
        }
    }

    /**
     * Vasallaje de {@code vassal} bajo {@code overlord}. {@code lastPaidAt} es el epoch-ms de la
     * \u00FAltima confirmaci\u00F3n de pago (o del propio comienzo); {@code missed} los plazos
     * consecutivos sin pagar (se resetea al pagar).
     */
    public record Vassalage(UUID vassal, UUID overlord, long lastPaidAt, int missed) {}

    /**
     * Plazo de tributo vencido devuelto por {@link #collectTributes}.
     */
    public record TributeEvent(UUID vassal, UUID overlord, long amount, boolean paid, boolean released) {}

    private final Map<String, RelationType> relations = new ConcurrentHashMap<>();
    private final Map<String, Offer> offers = new ConcurrentHashMap<>();
    private final Map<UUID, Vassalage> vassals = new ConcurrentHashMap<>();

    /** Serializa las mutaciones que cruzan varios mapas. */
    private final Object writeLock = new Object();

    // --- consultas ---

    /** Relaci\u00F3n entre un par (simetr\u00EDa por clave can\u00F3nica). Misma naci\u00F3n o {@code null} \u2192 NEUTRAL. */
    public RelationType getRelation(UUID a, UUID b) {
        if (a == null || b == null || a.equals(b)) {
            return RelationType.NEUTRAL;
        }
        // A missing entry is the NEUTRAL state.
        return relations.getOrDefault(pairKey(a, b), RelationType.NEUTRAL);
    }

    /** Naciones relacionadas con {@code nation} por el tipo dado. */
    public List<UUID> getRelated(UUID nation, RelationType type) {
        List<UUID> out = new ArrayList<>();
        if (nation == null || type == null) {
            return out;
        }
        for (var entry : relations.entrySet()) {
            if (entry.getValue() != type) {
                continue;
            }
            // Keys that do not parse are skipped rather than failing the whole scan.
            UUID[] pair = parsePair(entry.getKey());
            if (pair == null) {
                continue;
            }
            if (pair[0].equals(nation)) {
                out.add(pair[1]);
            } else if (pair[1].equals(nation)) {
                out.add(pair[0]);
            }
        }
        return out;
    }

    // --- guerra y pactos ---

    /**
     * Declara la guerra entre a y b. Rompe el vasallaje activo entre la pareja y anula las
     * propuestas pendientes entre ambos. false con la misma naci\u00F3n o si ya hay guerra.
     */
    public boolean declareWar(UUID a, UUID b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        synchronized (writeLock) {
            if (a.equals(b) || getRelation(a, b) == RelationType.WAR) {
                return false;
            }
            String key = pairKey(a, b);
            relations.put(key, RelationType.WAR);
            // anula propuestas pendientes entre el par, en ambos sentidos
            offers.entrySet().removeIf(e -> {
                Offer o = e.getValue();
                return (o.from().equals(a) && o.to().equals(b)) || (o.from().equals(b) && o.to().equals(a));
            });
            // Only a direct link between the pair breaks. Other vassalages of either nation stay.
            breakVassalageBetween(a, b);
            return true;
        }
    }

    /** Fin de guerra: la relaci\u00F3n vuelve a NEUTRAL. false si no hab\u00EDa guerra. */
    public boolean endWar(UUID a, UUID b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        synchronized (writeLock) {
            // The two-argument remove deletes only a WAR value. A pact is left in place and false
            // is returned.
            return relations.remove(pairKey(a, b), RelationType.WAR);
        }
    }

    /** Fija la relaci\u00F3n del par tal cual, sin m\u00E1s validaci\u00F3n. */
    public void setPact(UUID a, UUID b, RelationType pact) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        Objects.requireNonNull(pact, "pact");
        synchronized (writeLock) {
            // Unlike declareWar, storing WAR here leaves offers and vassalages untouched. A stored
            // NEUTRAL reads the same as no entry through getRelation and is dropped by restore.
            relations.put(pairKey(a, b), pact);
        }
    }

    /** Rompe un pacto: vuelve a NEUTRAL. Solo pactos ({@link RelationType#isBreakablePact()}),
     * nunca la guerra; false en otro caso. */
    public boolean breakPact(UUID a, UUID b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        synchronized (writeLock) {
            String key = pairKey(a, b);
            RelationType current = relations.get(key);
            // A null here means no entry, which is NEUTRAL.
            if (current == null || !current.isBreakablePact()) {
                return false;
            }
            relations.remove(key);
            return true;
        }
    }

    // --- propuestas ---

    /**
     * Registra una nueva solicitud {@code from > to}. Rechaza si ambos son la misma naci\u00F3n,
     * si el acuerdo propuesto no cabe en la relaci\u00F3n actual (paz sin guerra, guerra ya
     * existente, ya eres vasallo/overlord, ...) o si ya hay una pendiente entre el par.
     */
    public OfferStatus makeOffer(UUID from, UUID to, OfferType type, long expiresAt) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(type, "type");
        synchronized (writeLock) {
            if (from.equals(to)) {
                return OfferStatus.SAME_NATION;
            }
            RelationType current = getRelation(from, to);
            // la relaci\u00F3n debe encajar con el tipo propuesto
            if (type == OfferType.PEACE) {
                if (current != RelationType.WAR) {
                    return OfferStatus.CONFLICT;
                }
            } else if (type == OfferType.WAR_REQUEST) {
                if (current == RelationType.WAR) {
                    return OfferStatus.CONFLICT;
                }
            } else if (type == OfferType.VASSAL) {
                // Only the offering nation's roles are checked. The receiver may already be a
                // vassal or an overlord.
                if (current == RelationType.WAR || isVassal(from) || isOverlord(from)) {
                    return OfferStatus.CONFLICT;
                }
            } else if (current != RelationType.NEUTRAL) {
                // ALLIANCE / NON_AGGRESSION / TRADE: solo sin relaci\u00F3n previa
                return OfferStatus.CONFLICT;
            }
            String key = offerKey(from, to, type);
            Offer same = offers.get(key);
            if (same != null && !same.isExpired(System.currentTimeMillis())) {
                return OfferStatus.EXISTS;
            }
            // una sola pendiente por par: las vencidas sin barrer se descartan aqu\u00ED
            for (OfferType other : OfferType.values()) {
                Offer existing = offers.get(offerKey(from, to, other));
                if (existing == null) {
                    continue;
                }
                if (!existing.isExpired(System.currentTimeMillis())) {
                    return OfferStatus.EXISTS;
                }
                // If sweepOffers, which runs without writeLock, already removed this entry, the
                // conditional remove does nothing.
                offers.remove(offerKey(from, to, other), existing); // CAS
            }
            offers.put(key, new Offer(from, to, type, expiresAt));
            return OfferStatus.OK;
        }
    }

    /** Propuestas entrantes v\u00E1lidas (no vencidas) de {@code to}, pr\u00F3ximas a caducar primero. */
    public List<Offer> incomingOffers(UUID to, long now) {
        List<Offer> out = new ArrayList<>();
        if (to == null) {
            return out;
        }
        for (Offer o : offers.values()) {
            if (o.to().equals(to) && !o.isExpired(now)) {
                out.add(o);
            }
        }
        // Ascending expiresAt puts the offers closest to expiry first.
        out.sort((x, y) -> Long.compare(x.expiresAt(), y.expiresAt()));
        return out;
    }

    /** Propuestas emitidas v\u00E1lidas (no vencidas) de {@code from}, pr\u00F3ximas a caducar primero. */
    public List<Offer> outgoingOffers(UUID from, long now) {
        List<Offer> out = new ArrayList<>();
        if (from == null) {
            return out;
        }
        for (Offer o : offers.values()) {
            if (o.from().equals(from) && !o.isExpired(now)) {
                out.add(o);
            }
        }
        out.sort((x, y) -> Long.compare(x.expiresAt(), y.expiresAt()));
        return out;
    }

    /** Solicitud v\u00E1lida {@code from > to}, cualquiera sea su tipo (o {@code null}). */
    public Offer findOffer(UUID from, UUID to, long now) {
        // If several unexpired types exist for the pair, for example after restore, the first one
        // in OfferType declaration order wins.
        for (OfferType type : OfferType.values()) {
            Offer o = offers.get(offerKey(from, to, type));
            if (o != null && !o.isExpired(now)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Acepta la solicitud {@code from > to} y aplica su efecto sobre el estado: alianza/NAP/
     * comercio \u2192 pacto; paz \u2192 fin de guerra; vasallaje \u2192 {@code from} pasa a vasallo de {@code to};
     * petici\u00F3n de guerra \u2192 {@code from} declara la guerra a {@code to}. EXPIRED si solo quedan
     * solicitudes vencidas del par.
     */
    public AcceptStatus acceptOffer(UUID from, UUID to, long now) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        synchronized (writeLock) {
            Offer offer = findOffer(from, to, now);
            if (offer == null) {
                // Any leftover entry in the same direction, of any type, means everything found
                // was stale.
                return offers.values().stream().anyMatch(o -> o.from().equals(from) && o.to().equals(to))
                        ? AcceptStatus.EXPIRED : AcceptStatus.NOT_FOUND;
            }
            offers.remove(offerKey(from, to, offer.type()));
            switch (offer.type()) {
                case ALLIANCE -> relations.put(pairKey(from, to), RelationType.ALLIANCE);
                case NON_AGGRESSION -> relations.put(pairKey(from, to), RelationType.NON_AGGRESSION);
                case TRADE -> relations.put(pairKey(from, to), RelationType.TRADE);
                // The conditional remove only clears WAR. If the relation has changed since the
                // offer was made, nothing changes.
                case PEACE -> relations.remove(pairKey(from, to), RelationType.WAR);
                // declareWar takes writeLock again; this is fine because Java monitors are
                // reentrant. It also drops any other offers between the pair in both directions
                // and breaks a vassalage between them.
                case WAR_REQUEST -> declareWar(from, to);
                // lastPaidAt starts at the acceptance time, so the first tribute falls due one
                // full period later. put replaces any vassalage from already had.
                case VASSAL -> vassals.put(from, new Vassalage(from, to, now, 0));
            }
            return AcceptStatus.OK;
        }
    }

    /** Rechaza (descarta) la solicitud {@code from > to}. false si no exist\u00EDa o ya estaba vencida. */
    public boolean declineOffer(UUID from, UUID to, long now) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        synchronized (writeLock) {
            Offer offer = findOffer(from, to, now);
            return offer != null && offers.remove(offerKey(from, to, offer.type()), offer); // CAS
        }
    }

    // --- vasallaje ---

    /**
     * Impone el vasallaje de {@code vassal} bajo {@code overlord} sin consentimiento. El \u00FAltimo
     * pago = {@code now}. false si son la misma naci\u00F3n, el vasallo ya tiene overlord, o el
     * vasallo ya es overlord de otra naci\u00F3n.
     */
    public boolean forceVassal(UUID vassal, UUID overlord, long now) {
        Objects.requireNonNull(vassal, "vassal");
        Objects.requireNonNull(overlord, "overlord");
        synchronized (writeLock) {
            // Only the vassal's roles are checked. The overlord may itself be a vassal.
            if (vassal.equals(overlord) || vassals.containsKey(vassal) || isOverlord(vassal)) {
                return false;
            }
            vassals.put(vassal, new Vassalage(vassal, overlord, now, 0));
            return true;
        }
    }

    /** Borra las solicitudes vencidas. Devuelve cu\u00E1ntas. */
    public int sweepOffers(long now) {
        int removed = 0;
        // This works on a copy and does not take writeLock. The conditional remove keeps an entry
        // that was replaced by a fresh offer under the same key in the meantime.
        for (var entry : new ArrayList<>(offers.entrySet())) {
            if (entry.getValue().isExpired(now) && offers.remove(entry.getKey(), entry.getValue())) {
                removed++;
            }
        }
        return removed;
    }

    /** Vasallaje de {@code vassal}, o {@code null} si es soberano. */
    public Vassalage getVassalage(UUID vassal) {
        return vassal == null ? null : vassals.get(vassal);
    }

    public boolean isVassal(UUID nation) {
        return nation != null && vassals.containsKey(nation);
    }

    /** \u00BFEs {@code nation} overlord de alguien? */
    public boolean isOverlord(UUID nation) {
        if (nation == null) {
            return false;
        }
        for (Vassalage v : vassals.values()) {
            if (v.overlord().equals(nation)) {
                return true;
            }
        }
        return false;
    }

    /** Vasallos de {@code overlord}. */
    public List<UUID> getVassalsOf(UUID overlord) {
        List<UUID> out = new ArrayList<>();
        if (overlord == null) {
            return out;
        }
        for (Vassalage v : vassals.values()) {
            if (v.overlord().equals(overlord)) {
                out.add(v.vassal());
            }
        }
        return out;
    }

    /** Rompe el vasallaje de {@code nation}: como vasallo o, si no lo es, como overlord de todos
     * sus vasallos. false si no hab\u00EDa v\u00EDnculo. */
    public boolean breakVassalage(UUID nation) {
        Objects.requireNonNull(nation, "nation");
        synchronized (writeLock) {
            // A nation that is both a vassal and an overlord only loses its own overlord here. Its
            // vassals keep their link.
            if (vassals.remove(nation) != null) {
                return true;
            }
            // This returns true only if at least one vassal was released.
            return vassals.values().removeIf(v -> v.overlord().equals(nation));
        }
    }

    /** La guerra del par rompe el vasallaje entre ellos (vasallo en guerra con su overlord). */
    private void breakVassalageBetween(UUID a, UUID b) {
        Vassalage va = vassals.get(a);
        if (va != null && va.overlord().equals(b)) {
            vassals.remove(a);
        }
        Vassalage vb = vassals.get(b);
        if (vb != null && vb.overlord().equals(a)) {
            vassals.remove(b);
        }
    }

    // --- pagos peri\u00F3dicos ---

    /**
     * Plazos de tributo <b>vencidos</b> ({@code now - lastPaidAt >= periodo}), en orden can\u00F3nico
     * (vassal asc). Los cobra el llamador y confirma cada uno con
     * {@link #confirmTributePaid(UUID, long)} o {@link #confirmTributeMissed(UUID, long, int)};
     * hasta entonces el plazo sigue pendiente. Con {@code periodMinutes <= 0} o
     * {@code amount <= 0} devuelve una lista vac\u00EDa.
     */
    public List<TributeEvent> collectTributes(long now, long amount, long periodMinutes, int maxMissed) {
        List<TributeEvent> events = new ArrayList<>();
        if (amount <= 0 || periodMinutes <= 0) {
            return events;
        }
        // Minutes to milliseconds: 60 becomes 3_600_000.
        long periodMs = periodMinutes * 60_000L;
        // copia bajo lock, ordenada por vasallo para un orden determinista
        synchronized (writeLock) {
            List<Vassalage> chains = new ArrayList<>(vassals.values());
            // Sorting by vassal UUID keeps the event order the same between runs, whatever the
            // map's iteration order.
            chains.sort((x, y) -> x.vassal().compareTo(y.vassal()));
            for (Vassalage v : chains) {
                // A vassal is due once now - lastPaidAt reaches the period. For example, with
                // lastPaidAt 0 and 60 minutes, it is due from now = 3_600_000. However many
                // periods have elapsed, there is one event per vassal.
                if (now - v.lastPaidAt() < periodMs) {
                    continue;
                }
                // Events always come out unpaid and unreleased. The outcome is recorded only
                // through the confirm methods.
                events.add(new TributeEvent(v.vassal(), v.overlord(), amount, false, false));
            }
        }
        return events;
    }

    /** Confirma un pago cobrado: resetea el plazo y las impagas. */
    public void confirmTributePaid(UUID vassal, long now) {
        Objects.requireNonNull(vassal, "vassal");
        synchronized (writeLock) {
            Vassalage v = vassals.get(vassal);
            if (v != null) {
                // The next period counts from the confirmation time, not from the old due time.
                vassals.put(vassal, new Vassalage(v.vassal(), v.overlord(), now, 0));
            }
        }
    }

    /**
     * Confirma un pago impagado: suma una impaga y el plazo se reinicia igual. Al alcanzar
     * {@code maxMissed} impagas (m\u00EDnimo 1) el vasallaje se rompe. Devuelve true si se rompi\u00F3
     * por esta raz\u00F3n.
     */
    public boolean confirmTributeMissed(UUID vassal, long now, int maxMissed) {
        Objects.requireNonNull(vassal, "vassal");
        synchronized (writeLock) {
            Vassalage v = vassals.get(vassal);
            if (v == null) {
                return false;
            }
            int missed = v.missed() + 1;
            // A maxMissed of zero or less acts as 1, so the first miss releases the vassal. With
            // 3, the first two misses keep the link and the third removes it.
            if (missed >= Math.max(1, maxMissed)) {
                vassals.remove(vassal);
                return true;
            }
            // The timer resets on a miss too, so the next collect waits a full period.
            vassals.put(vassal, new Vassalage(v.vassal(), v.overlord(), now, missed));
            return false;
        }
    }

    // --- ciclo de vida ---

    /** Borra toda relaci\u00F3n, solicitud y v\u00EDnculo con la naci\u00F3n. */
    public void clearNation(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            relations.entrySet().removeIf(e -> {
                UUID[] pair = parsePair(e.getKey());
                return pair != null && (pair[0].equals(nationId) || pair[1].equals(nationId));
            });
            offers.values().removeIf(o -> o.from().equals(nationId) || o.to().equals(nationId));
            vassals.remove(nationId);
            // This also releases every vassal whose overlord was the cleared nation.
            vassals.values().removeIf(v -> v.overlord().equals(nationId));
        }
    }

    /** Copia del estado diplom\u00E1tico para persistir. */
    public DiplomacySnapshot snapshot() {
        synchronized (writeLock) { // vista consistente entre los tres mapas
            // Taking the copies under writeLock keeps the three maps mutually consistent for
            // writers that hold the lock.
            return new DiplomacySnapshot(Map.copyOf(relations), new ArrayList<>(offers.values()), new ArrayList<>(vassals.values()));
        }
    }

    /** Carga desde disco: reemplaza todo. Las relaciones NEUTRAL expl\u00EDcitas, nulas o con clave
     * ilegible se descartan en silencio. */
    public void restore(Map<String, RelationType> loadedRelations, List<Offer> loadedOffers,
                        List<Vassalage> loadedVassalages) {
        synchronized (writeLock) {
            relations.clear();
            offers.clear();
            vassals.clear();
            if (loadedRelations != null) {
                for (var e : loadedRelations.entrySet()) {
                    if (e.getValue() != null && e.getValue() != RelationType.NEUTRAL
                            && parsePair(e.getKey()) != null) {
                        relations.put(e.getKey(), e.getValue());
                    }
                }
            }
            if (loadedOffers != null) {
                for (Offer o : loadedOffers) {
                    // Keys are rebuilt from the offer fields. Expired offers are loaded too and
                    // stay until swept. For duplicate keys, the last one wins.
                    offers.put(offerKey(o.from(), o.to(), o.type()), o);
                }
            }
            if (loadedVassalages != null) {
                for (Vassalage v : loadedVassalages) {
                    // For the same vassal, the last entry wins.
                    vassals.put(v.vassal(), v);
                }
            }
        }
    }

    /** Forma persistible del estado diplom\u00E1tico. */
    public record DiplomacySnapshot(Map<String, RelationType> relations, List<Offer> offers,
                                    List<Vassalage> vassalages) {}

    // --- internos ---

    private static String pairKey(UUID a, UUID b) {
        // Ordering by UUID.compareTo gives (a,b) and (b,a) the same key, so each pair has exactly
        // one relation entry. The comparison is UUID's signed numeric order, not string order, so
        // the left half is not always the alphabetically smaller text.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /**
     * Direction is part of the key, so a>b and b>a offers of the same type are separate entries.
     */
    private static String offerKey(UUID from, UUID to, OfferType type) {
        return from + ">" + to + ":" + type.name();
    }

    /** Parte la clave can\u00F3nica {@code min|max} en sus dos UUID, o {@code null} si es ilegible. */
    private static UUID[] parsePair(String key) {
        try {
            // split takes a regex, so "|" must be escaped. A key with no "|" yields one part and
            // fails on parts[1]. A key with a third "|" leaves it in the second part, where
            // fromString rejects it.
            String[] parts = key.split("\\|", 2);
            return new UUID[]{UUID.fromString(parts[0]), UUID.fromString(parts[1])};
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException invalid) {
            return null;
        }
    }
}
