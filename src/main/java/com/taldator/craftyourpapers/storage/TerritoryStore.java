package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.Province;

import java.util.List;

/** Persistent storage for nations, provinces and claims. */
public interface TerritoryStore {
    /** Territory data as read from storage. */
    record LoadedData(List<Nation> nations, List<Province> provinces, List<Claim> claims) {}

    /** Reads all persisted territory data. */
    LoadedData load();

    /** Persists the complete territory state. */
    void save(List<Nation> nations, List<Province> provinces, List<Claim> claims);
}
