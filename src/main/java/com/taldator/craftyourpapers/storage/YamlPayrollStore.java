/*
 * Maps payroll rules to and from YAML under "rules.<rule uuid>", with one section per rule holding
 * payer kind and id, target kind, optional rank, amount, period in days, last paid day and an
 * optional note. save always rebuilds the whole document and copies the current file to
 * payroll.yml.bak before overwriting it. load parses each section into a PayrollManager.Rule and
 * skips any that fail.
 */
package com.taldator.craftyourpapers.storage;

import com.taldator.craftyourpapers.labor.PayrollManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists payroll rules to {@code data/payroll.yml}. Each save keeps one
 * {@code .bak} copy of the previous file; corrupt rules are logged and skipped.
 */
public final class YamlPayrollStore {

    /**
     * Points at payroll.yml inside a "data" subfolder; the backup is written beside it as
     * payroll.yml.bak.
     */
    private final File file;
    private final Logger logger;

    public YamlPayrollStore(File dataFolder, Logger logger) {
        Objects.requireNonNull(dataFolder, "dataFolder");
        this.logger = Objects.requireNonNull(logger, "logger");
        File dir = new File(dataFolder, "data");
        if (!dir.exists() && !dir.mkdirs()) {
            logger.warning("Could not create data folder: " + dir);
        }
        this.file = new File(dir, "payroll.yml");
    }

    /** Loads payroll rules; empty when the file is absent. */
    public List<PayrollManager.Rule> load() {
        List<PayrollManager.Rule> rules = new ArrayList<>();
        // Returns a new ArrayList even when nothing is stored, so callers can add to the result
        // directly.
        if (!file.exists()) {
            return rules;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sec = yaml.getConfigurationSection("rules");
        if (sec == null) {
            return rules;
        }
        for (String key : sec.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                ConfigurationSection os = Objects.requireNonNull(sec.getConfigurationSection(key));
                // payer-kind and target go through Enum.valueOf, which is case-sensitive and
                // throws IllegalArgumentException on an unknown name; a missing value throws
                // NullPointerException, and either drops the rule.
                PayrollManager.PayerKind payerKind = PayrollManager.PayerKind.valueOf(
                        Objects.requireNonNull(os.getString("payer-kind")));
                UUID payer = UUID.fromString(Objects.requireNonNull(os.getString("payer")));
                PayrollManager.TargetKind target = PayrollManager.TargetKind.valueOf(
                        Objects.requireNonNull(os.getString("target")));
                // Optional fields use defaults: rank null, amount 0, period-days 7, last-paid-day
                // 0 and note "".
                rules.add(new PayrollManager.Rule(id, payerKind, payer, target, os.getString("rank"),
                        os.getLong("amount", 0L), os.getInt("period-days", 7),
                        os.getLong("last-paid-day", 0L), os.getString("note", "")));
            } catch (IllegalArgumentException | NullPointerException ex) {
                logger.log(Level.WARNING, "Skipping corrupt payroll rule: " + key, ex);
            }
        }
        return rules;
    }

    /** Saves all payroll rules. Save errors are logged, not thrown. */
    public void save(List<PayrollManager.Rule> rules) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (PayrollManager.Rule pr : rules) {
            // The rule id is the section key, so load drops any rule whose key fails
            // UUID.fromString.
            String k = "rules." + pr.id();
            yaml.set(k + ".payer-kind", pr.payerKind().name());
            yaml.set(k + ".payer", pr.payerId().toString());
            yaml.set(k + ".target", pr.target().name());
            if (pr.rankId() != null) {
                yaml.set(k + ".rank", pr.rankId());
            }
            yaml.set(k + ".amount", pr.amount());
            yaml.set(k + ".period-days", pr.periodDays());
            yaml.set(k + ".last-paid-day", pr.lastPaidDay());
            // A blank note is left out and reloads as "", so a whitespace-only note such as "  "
            // comes back empty.
            if (!pr.note().isBlank()) {
                yaml.set(k + ".note", pr.note());
            }
        }
        try {
            // The old file is copied to payroll.yml.bak before writing, replacing any earlier
            // backup.
            if (file.exists()) {
                Files.copy(file.toPath(), new File(file.getParent(), file.getName() + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            yaml.save(file);
        } catch (IOException | IllegalArgumentException ex) {
            logger.log(Level.SEVERE, "Could not save payroll.yml", ex);
        }
    }
}
