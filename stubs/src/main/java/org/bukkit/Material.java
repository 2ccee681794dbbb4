// Stand-in for the Paper/Bukkit API: the block and item types the plug-in and the console use.
package org.bukkit;

public enum Material {
    AIR(64), STONE(64), DIRT(64), GRASS_BLOCK(64), BEDROCK(64), COBBLESTONE(64),
    OAK_LOG(64), OAK_PLANKS(64), CHEST(64), TORCH(64), TNT(64), WATER(64),
    LAVA(64), FIRE(64), IRON_INGOT(64), GOLD_INGOT(64), DIAMOND(64), EMERALD(64),
    PAPER(64), MAP(64), ARROW(64), WHEAT(64), BREAD(64), FILLED_MAP(64),
    WATER_BUCKET(1), LAVA_BUCKET(1), FLINT_AND_STEEL(1), WRITABLE_BOOK(1), WRITTEN_BOOK(1), CROSSBOW(1),
    BOW(1), IRON_SWORD(1), IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    BUCKET(16), WHITE_BED(1), ORANGE_BED(1), MAGENTA_BED(1), LIGHT_BLUE_BED(1), YELLOW_BED(1),
    LIME_BED(1), PINK_BED(1), GRAY_BED(1), LIGHT_GRAY_BED(1), CYAN_BED(1), PURPLE_BED(1),
    BLUE_BED(1), BROWN_BED(1), GREEN_BED(1), RED_BED(1), BLACK_BED(1), WHITE_BANNER(16),
    ORANGE_BANNER(16), MAGENTA_BANNER(16), LIGHT_BLUE_BANNER(16), YELLOW_BANNER(16), LIME_BANNER(16), PINK_BANNER(16),
    GRAY_BANNER(16), LIGHT_GRAY_BANNER(16), CYAN_BANNER(16), PURPLE_BANNER(16), BLUE_BANNER(16), BROWN_BANNER(16),
    GREEN_BANNER(16), RED_BANNER(16), BLACK_BANNER(16);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() { return maxStackSize; }

    /** How much wear an item of this type takes before it breaks; 0 for one that does not wear. */
    public short getMaxDurability() {
        return (short) (this == FLINT_AND_STEEL ? 64 : 0);
    }

    public boolean isAir() { return this == AIR; }

    public boolean isFlammable() {
        return name().endsWith("_LOG") || name().endsWith("_PLANKS") || name().endsWith("_BED") || this == TNT;
    }
}
