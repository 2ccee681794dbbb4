/*
 * Charts foreign claimed chunks for the player's nation when the player carries a survey map into
 * them, by walking or by teleport. Both handlers pass into scout, which checks the config, nation
 * membership, the held item and the claim in that order. A blank map is attuned on its first
 * charted chunk; an attuned map is only extended when its observer and subject both match the
 * current nation and land. Every outcome message goes through feedback, whose per-player
 * timestamps are shared across all message keys.
 */
package com.taldator.craftyourpapers.listener;

import com.taldator.craftyourpapers.CraftYourPapersPlugin;
import com.taldator.craftyourpapers.recognition.RecognitionManager;
import com.taldator.craftyourpapers.survey.SurveyMaps;
import com.taldator.craftyourpapers.territory.ChunkKey;
import com.taldator.craftyourpapers.territory.Claim;
import com.taldator.craftyourpapers.territory.Nation;
import com.taldator.craftyourpapers.territory.TerritoryManager;
import com.taldator.craftyourpapers.util.Messages;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Recognition-by-survey: entering a foreign nation's chunk while holding a
 * survey map charts that chunk. Only active when recognition is enabled in
 * the config, for nation members with the SURVEY permission, and only while
 * a survey map is held in the main hand.
 *
 * <p>A blank map is attuned to the surveyed nation on its first charted
 * chunk; an attuned map records the chart count. Feedback is rate-limited per
 * player. Movement only triggers a survey when a chunk boundary is crossed.
 */
public final class SurveyListener implements Listener {

    /**
     * One window for all survey messages. A charted notice at time 0 suppresses any other survey
     * message from that player until 5000 ms later.
     */
    private static final long FEEDBACK_COOLDOWN_MILLIS = 5_000L;

    private final CraftYourPapersPlugin plugin;
    private final TerritoryManager territory;
    private final RecognitionManager recognition;
    /**
     * Player id to the millis of the last message actually sent; entries are written only when a
     * message goes out.
     */
    private final Map<UUID, Long> lastFeedback = new ConcurrentHashMap<>();

    public SurveyListener(CraftYourPapersPlugin plugin, TerritoryManager territory,
                          RecognitionManager recognition) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.territory = Objects.requireNonNull(territory, "territory");
        this.recognition = Objects.requireNonNull(recognition, "recognition");
    }

    /**
     * MONITOR with ignoreCancelled means this runs after other listeners and only for moves that
     * actually happen, so it never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        // Walking inside one chunk fires many move events; comparing chunk keys limits the survey
        // to boundary crossings.
        if (ChunkKey.of(event.getFrom()).equals(ChunkKey.of(event.getTo()))) return;
        scout(event.getPlayer(), ChunkKey.of(event.getTo()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null) return;
        // No same-chunk check here, so teleporting within one chunk still reaches scout.
        scout(event.getPlayer(), ChunkKey.of(event.getTo()));
    }

    /**
     * The cheap config, nation and item checks come before any claim or recognition lookup, and a
     * player without the permission is only told so once a foreign claim is actually entered.
     */
    private void scout(Player player, ChunkKey chunk) {
        if (!plugin.getPluginConfig().isRecognitionActive()) return;
        Nation nation = territory.getPlayerNation(player.getUniqueId());
        if (nation == null) return;

        ItemStack held = player.getInventory().getItemInMainHand();
        // Only the main hand counts; a map in the off hand does nothing.
        if (!SurveyMaps.isSurveyMap(plugin, held)) return;

        Claim claim = territory.getClaim(chunk);
        // Wilderness and the caller's own land are not foreign soil to chart.
        if (claim == null || claim.ownedBy(nation.getId())) return;

        if (!nation.hasPermission(player.getUniqueId(), "SURVEY")) {
            feedback(player, "survey-no-permission");
            return;
        }

        UUID subject = claim.nationId();
        Nation subjectNation = territory.getNation(subject);
        String subjectName = subjectNation == null ? "?" : subjectNation.getName();
        // A null link marks a blank map that has not been attuned yet.
        SurveyMaps.Link link = SurveyMaps.linkOf(plugin, held);

        // A blank map needs the subject nation to be recognized already. Any survey status other
        // than CHARTED leaves the map blank and sends no message.
        if (link == null) {
            if (!recognition.isRecognized(nation.getId(), subject)) {
                feedback(player, "survey-unrecognized", Messages.Placeholder.of("nation", subjectName));
                return;
            }
            // The chunk is recorded before the map is attuned, so the count written onto the new
            // map already includes it.
            RecognitionManager.SurveyStatus status =
                    recognition.survey(nation.getId(), subject, chunk);
            if (status == RecognitionManager.SurveyStatus.CHARTED) {
                SurveyMaps.attune(plugin, held, nation.getId(), subject, subjectName,
                        recognition.surveyedCount(nation.getId(), subject));
                // Recognition data is persisted only after a chunk is actually charted.
                plugin.saveRecognitionAsync();
                feedback(player, "survey-attuned", Messages.Placeholder.of("nation", subjectName));
            }
            return;
        }
        // Maps attuned by another nation cannot be used, even when held by a member of this
        // nation.
        if (!link.observer().equals(nation.getId())) {
            feedback(player, "survey-foreign-map");
            return;
        }
        // A map attuned to one nation does not chart land of a different nation.
        if (!link.subject().equals(subject)) {
            feedback(player, "survey-wrong-map", Messages.Placeholder.of("nation", subjectName));
            return;
        }

        // Other statuses, such as a chunk that adds no new chart, fall through silently.
        RecognitionManager.SurveyStatus status = recognition.survey(nation.getId(), subject, chunk);
        if (status == RecognitionManager.SurveyStatus.CHARTED) {
            int count = recognition.surveyedCount(nation.getId(), subject);
            SurveyMaps.updateCharts(plugin, held, subjectName, count);
            plugin.saveRecognitionAsync();
            feedback(player, "survey-charted",
                    Messages.Placeholder.of("count", String.valueOf(count)),
                    Messages.Placeholder.of("nation", subjectName));
        } else if (status == RecognitionManager.SurveyStatus.NOT_RECOGNIZED) {
            // The map is attuned, but the subject nation is not recognized.
            feedback(player, "survey-unrecognized", Messages.Placeholder.of("nation", subjectName));
        }
    }

    /**
     * Reads the last send time, then writes the new one. Only a send within the cooldown is
     * skipped; the first message for a player always goes out.
     */
    private void feedback(Player player, String key, Messages.Placeholder... placeholders) {
        long now = System.currentTimeMillis();
        Long last = lastFeedback.get(player.getUniqueId());
        if (last != null && now - last < FEEDBACK_COOLDOWN_MILLIS) return;
        lastFeedback.put(player.getUniqueId(), now);
        plugin.getMessages().send(player, key, placeholders);
    }
}
