package com.taldator.craftyourpapers.inhabitants;

import com.taldator.craftyourpapers.territory.ChunkKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gestor puro del censo vivo de trabajadores/residentes.
 *
 * <p>Mantiene un mapa thread-safe de villagerId -{@literal >} Inhabitant, ofrece
 * consultas (por villager, por nacion, por provincia) y marca dirty para
 * el guardado asincrono diferido; el guardado lee via snapshot.</p>
 *
 * <p>Invariante: no toca mundo, econom\u00eda ni persistencia; solo gestiona el mapa
 * en memoria.</p>
 */
public final class InhabitantManager {

    /**
     * Un habitante (villager asignado a una cama/trabajo).
     *
     * @param villagerId    UUID del villager.
     * @param nationId      UUID de la naci\u00f3n propietaria.
     * @param provinceId    UUID de la provincia propia (puede ser null =
     *                      nacional).
     * @param homeChunk     chunk donde tiene la cama.
     * @param bedX          coordenada X de la cama.
     * @param bedY          coordenada Y de la cama.
     * @param bedZ          coordenada Z de la cama.
     * @param homelessSince instante desde el que NO tiene cama, o 0 si
     *                      tiene cama.
     */
    public record Inhabitant(UUID villagerId, UUID nationId, UUID provinceId,
                            ChunkKey homeChunk, int bedX, int bedY, int bedZ,
                            long homelessSince) {
        /** Helper para chequear si est\u00e1 homeless. */
        public boolean isHomeless() { return homelessSince > 0L; }

        /** Helper: crea una versi\u00f3n homeless desde esta (conserva el instante previo si ya lo era). */
        public Inhabitant homeless(long ahora) {
            // An inhabitant who is already homeless keeps the first instant, so homeless time
            // counts from the original loss of the bed. An ahora of 0 or less on a housed record
            // still gives isHomeless() false.
            return new Inhabitant(villagerId, nationId, provinceId, homeChunk,
                    bedX, bedY, bedZ, homelessSince > 0L ? homelessSince : ahora);
        }

        /** Helper: crea una versi\u00f3n con cama desde esta (home ya resuelto). */
        public Inhabitant housed(int bedX, int bedY, int bedZ, ChunkKey homeChunk) {
            // A homelessSince of 0 is the marker for having a bed.
            return new Inhabitant(villagerId, nationId, provinceId, homeChunk,
                    bedX, bedY, bedZ, 0L);
        }
    }

    private final Map<UUID, Inhabitant> habitantes = new ConcurrentHashMap<>();
    private final Object writeLock = new Object();
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    public boolean isDirty() {
        return dirty.get();
    }

    /** Registra un villager (reemplaza el registro previo del mismo villager). */
    public void register(Inhabitant habitante) {
        Objects.requireNonNull(habitante, "inhabitant");
        // Reads skip the lock and use the concurrent map directly. Writes take writeLock so a
        // change and its dirty mark are never split by a snapshot.
        synchronized (writeLock) {
            habitantes.put(habitante.villagerId(), habitante);
            dirty.set(true);
        }
    }

    /** Desregistra un villager. true si estaba. */
    public boolean unregister(UUID villagerId) {
        Objects.requireNonNull(villagerId, "villagerId");
        synchronized (writeLock) {
            boolean removed = habitantes.remove(villagerId) != null;
            if (removed) dirty.set(true);
            return removed;
        }
    }

    /** Obtiene un Inhabitant por su UUID de villager (o null). */
    public Inhabitant getByVillager(UUID villagerId) {
        // A null id returns null here, while unregister throws on null.
        return villagerId == null ? null : habitantes.get(villagerId);
    }

    /** Lista los Inhabitant de una naci\u00f3n. */
    public List<Inhabitant> ofNation(UUID nationId) {
        List<Inhabitant> resultado = new ArrayList<>();
        // A null id gives an empty, modifiable list, and the results are always a fresh list.
        if (nationId == null) return resultado;
        for (Inhabitant h : habitantes.values()) {
            if (h.nationId().equals(nationId)) resultado.add(h);
        }
        return resultado;
    }

    /** Lista los Inhabitant de una provincia. */
    public List<Inhabitant> ofProvince(UUID provinceId) {
        List<Inhabitant> resultado = new ArrayList<>();
        if (provinceId == null) return resultado;
        for (Inhabitant h : habitantes.values()) {
            // The comparison is written from the argument's side, so inhabitants with a null
            // province (national) never match.
            if (provinceId.equals(h.provinceId())) resultado.add(h);
        }
        return resultado;
    }

    /** Elimina todos los Inhabitant de una naci\u00f3n. */
    public void clearNation(UUID nationId) {
        Objects.requireNonNull(nationId, "nationId");
        synchronized (writeLock) {
            boolean removed = habitantes.values().removeIf(h -> h.nationId().equals(nationId));
            if (removed) dirty.set(true);
        }
    }

    /** Copia del censo que deja la marca dirty como está. */
    public List<Inhabitant> all() {
        return new ArrayList<>(habitantes.values());
    }

    /** Copia del censo para persistencia; limpia la marca dirty. */
    public InhabitantSnapshot snapshot() {
        synchronized (writeLock) {
            // Under the same lock as writes, so each change is either in the copy or sets dirty
            // again afterwards.
            dirty.set(false);
            return new InhabitantSnapshot(new ArrayList<>(habitantes.values()));
        }
    }

    /** Restaura desde snapshot cargado (limpia habitantes anteriores). */
    public void restore(List<Inhabitant> cargados) {
        synchronized (writeLock) {
            habitantes.clear();
            if (cargados != null) {
                for (Inhabitant h : cargados) {
                    // If the loaded list repeats a villager, the last entry wins.
                    habitantes.put(h.villagerId(), h);
                }
            }
            // The loaded state matches storage, so nothing is pending.
            dirty.set(false);
        }
    }

    /** Copia del censo para persistencia. */
    public record InhabitantSnapshot(List<Inhabitant> inhabitants) {}
}
