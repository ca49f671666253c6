// Stand-in for the Paper server: an in-memory world (flat floor, blocks per position, entities, time, weather).
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.block.CraftBlockData;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftLivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;

public class CraftWorld implements World {
    /** Superflat layers from the bottom: bedrock, two dirt, grass. */
    public static final int MIN_Y = -64, MAX_Y = 320, FLOOR_Y = -61;

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final WorldType worldType;
    private final Random random;
    private final Map<Long, CraftBlockData> blocks = new HashMap<>();
    private final Map<UUID, CraftEntity> entities = new LinkedHashMap<>();
    private final List<String> effects = new ArrayList<>();
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private long fullTime = 1000, gameTime;
    private boolean storm, thundering;
    private int weatherDuration;

    public CraftWorld(String name, WorldType worldType, long seed) {
        this.name = name; this.worldType = worldType; this.random = new Random(seed);
        spawn = new Location(this, 0.5, FLOOR_Y + 1, 0.5);
        BY_HANDLE.put(handle, this);
    }

    /** The world's own random (seeded, so runs repeat). */
    public Random random() { return random; }
    private static final Map<ServerLevel, CraftWorld> BY_HANDLE = new java.util.WeakHashMap<>();
    static {
        net.minecraft.world.entity.Entity.bukkitEntityFactory = e -> e instanceof ServerPlayer sp ? CraftPlayer.of(sp) : null;
    }
    /** The world whose NMS level this is. */
    public static CraftWorld of(ServerLevel level) { return BY_HANDLE.get(level); }

    private final ServerLevel handle = new ServerLevel();
    /** The NMS level this world stands for. */
    public ServerLevel getHandle() { return handle; }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public WorldType getWorldType() { return worldType; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public boolean setSpawnLocation(Location location) { spawn = location.clone(); spawn.setWorld(this); return true; }

    // ---- blocks --------------------------------------------------------------------------

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    /** The stored or generated block data at a position. */
    public CraftBlockData dataAt(int x, int y, int z) {
        CraftBlockData d = blocks.get(key(x, y, z));
        if (d != null) return d;
        Material m = y < MIN_Y || y > FLOOR_Y ? Material.AIR : y == MIN_Y ? Material.BEDROCK : y < FLOOR_Y ? Material.DIRT : Material.GRASS_BLOCK;
        return new CraftBlockData(m);
    }
    public void setData(int x, int y, int z, BlockData data) { blocks.put(key(x, y, z), (CraftBlockData) data.clone()); }
    /**
     * Every position reports plains here, whatever the world; Paper reads the biome stored at that
     * position in the chunk.
     */
    public Biome biomeAt(int x, int y, int z) { return Biome.PLAINS; }

    /** Light a block gets from light-emitting blocks (level minus taxicab distance). */
    public int blockLight(int x, int y, int z) {
        int best = 0;
        for (Map.Entry<Long, CraftBlockData> e : blocks.entrySet()) {
            int emit = e.getValue().getMaterial() == Material.GLOWSTONE ? 15
                : e.getValue().getMaterial() == Material.REDSTONE_TORCH ? 7 : 0;
            if (emit == 0) continue;
            long k = e.getKey();
            int bx = (int) (k >> 38), bz = (int) (k << 26 >> 38), by = (int) (k << 52 >> 52);
            best = Math.max(best, emit - Math.abs(bx - x) - Math.abs(by - y) - Math.abs(bz - z));
        }
        return best;
    }
    /** 15 under open sky, 0 under a solid block. */
    public int skyLight(int x, int y, int z) {
        if (y <= FLOOR_Y) return 0;
        for (Map.Entry<Long, CraftBlockData> e : blocks.entrySet()) {
            long k = e.getKey();
            if ((int) (k >> 38) == x && (int) (k << 26 >> 38) == z && (int) (k << 52 >> 52) > y && e.getValue().getMaterial().isSolid()) return 0;
        }
        return 15;
    }
    /** How much the sky light is dimmed now: 0 by day, 11 at night, more in rain. */
    public int skyDarken() { return (isDayTime() ? 0 : 11) + (thundering ? 5 : storm ? 3 : 0); }

    @Override public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    public Block getHighestBlockAt(int x, int z) {
        for (int y = MAX_Y; y > MIN_Y; y--) if (!dataAt(x, y, z).getMaterial().isAir()) return getBlockAt(x, y, z);
        return getBlockAt(x, MIN_Y, z);
    }
    @Override public Chunk getChunkAt(Location l) { return new CraftChunk(this, l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    // ---- entities ------------------------------------------------------------------------

    /** The joined entities, then the fake players the plugin added to the NMS level. */
    private List<CraftEntity> all() {
        List<CraftEntity> out = new ArrayList<>(entities.values());
        for (Object e : handle.entities) if (e instanceof ServerPlayer sp && !out.contains(CraftPlayer.of(sp))) out.add(CraftPlayer.of(sp));
        return out;
    }
    @Override public List<Entity> getEntities() { return new ArrayList<>(all()); }
    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (CraftEntity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }
    public CraftEntity entity(UUID id) {
        CraftEntity e = entities.get(id);
        return e != null ? e : all().stream().filter(f -> f.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Entities whose bounding box meets the box of half-sizes x, y, z around the location. */
    @Override public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (CraftEntity e : all()) {
            Location p = e.getLocation();
            double hw = e.getWidth() / 2;
            if (p.getX() + hw >= l.getX() - x && p.getX() - hw <= l.getX() + x && p.getZ() + hw >= l.getZ() - z && p.getZ() - hw <= l.getZ() + z
                && p.getY() + e.getHeight() >= l.getY() - y && p.getY() <= l.getY() + y) out.add(e);
        }
        return out;
    }

    /** Puts an entity into this world (no event). */
    public void addEntity(CraftEntity e) { entities.put(e.getUniqueId(), e); }
    public void removeEntity(CraftEntity e) { entities.remove(e.getUniqueId()); }

    /** Creates, configures, fires the spawn event (reason for living ones) and adds when not cancelled. */
    public <T extends Entity> T spawn(Location l, EntityType type, Class<T> cls, Consumer<? super T> function, CreatureSpawnEvent.SpawnReason reason) {
        Location at = l.clone();
        at.setWorld(this);
        T e = cls.cast(CraftEntity.create(this, type, at));
        if (function != null) function.accept(e);
        addWithEvent((CraftEntity) e, reason);
        return e;
    }
    /** Fires the spawn event (CreatureSpawnEvent for living ones) and adds the entity unless cancelled. */
    public boolean addWithEvent(CraftEntity e, CreatureSpawnEvent.SpawnReason reason) {
        EntitySpawnEvent event = e instanceof LivingEntity living ? new CreatureSpawnEvent(living, reason) : new EntitySpawnEvent(e);
        if (!event.callEvent()) return false;
        addEntity(e);
        return true;
    }
    @Override public Entity spawnEntity(Location l, EntityType type) {
        if (!type.isSpawnable()) throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        return spawn(l, type, Entity.class, null, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }
    /**
     * The randomizeData flag is ignored; Paper, when it is true, lets the creature pick its random
     * variants and equipment as a natural spawn would.
     */
    @Override public Entity spawnEntity(Location l, EntityType type, boolean randomizeData) { return spawnEntity(l, type); }
    @Override public <T extends Entity> T spawn(Location l, Class<T> cls) { return spawn(l, cls, null); }
    @Override public <T extends Entity> T spawn(Location l, Class<T> cls, Consumer<? super T> function) {
        EntityType match = null;
        for (EntityType t : EntityType.values()) if (t.getEntityClass() == cls) {
            if (match != null) throw new IllegalArgumentException("More than one entity type is a " + cls.getSimpleName());
            match = t;
        }
        if (match == null || !match.isSpawnable()) throw new IllegalArgumentException("Cannot spawn a " + cls.getSimpleName());
        return spawn(l, match, cls, function, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }
    /** Host action: a vanilla creature spawns naturally (CreatureSpawnEvent NATURAL first; null when cancelled). */
    public LivingEntity spawnNatural(EntityType type, Location l) {
        if (!type.isSpawnable() || !type.isAlive()) throw new IllegalArgumentException(type + " is not a creature");
        if (type.isHostile() && difficulty == Difficulty.PEACEFUL) return null;
        LivingEntity e = spawn(l, type, LivingEntity.class, null, CreatureSpawnEvent.SpawnReason.NATURAL);
        return e.isValid() ? e : null;
    }
    @Override public Item dropItemNaturally(Location l, ItemStack item) {
        Location at = l.clone().add(random.nextDouble() * 0.5 - 0.25, 0, random.nextDouble() * 0.5 - 0.25);
        return spawn(at, EntityType.ITEM, Item.class, i -> ((org.bukkit.craftbukkit.entity.CraftItem) i).setItemStack(item.clone()), CreatureSpawnEvent.SpawnReason.CUSTOM);
    }
    /** A real strike: damages living entities within 3 blocks by 5 and sets them on fire. */
    @Override public LightningStrike strikeLightning(Location l) {
        LightningStrike bolt = strikeLightningEffect(l);
        for (Entity e : getNearbyEntities(l, 3, 6, 3)) if (e instanceof CraftLivingEntity living) {
            living.damage(5, bolt, EntityDamageEvent.DamageCause.LIGHTNING);
            e.setFireTicks(Math.max(e.getFireTicks(), 160));
        }
        return bolt;
    }
    @Override public LightningStrike strikeLightningEffect(Location l) {
        return spawn(l, EntityType.LIGHTNING_BOLT, LightningStrike.class, null, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }
    /** Damages living entities within twice the power (falling off with distance), and breaks non-bedrock blocks within power when asked. */
    @Override public boolean createExplosion(Location l, float power, boolean setFire, boolean breakBlocks, Entity source) {
        record("explosion " + power + " at " + fmt(l));
        double r = power * 2;
        for (Entity e : getNearbyEntities(l, r, r, r)) if (e instanceof CraftLivingEntity living && e != source) {
            double d = e.getLocation().distance(l);
            if (d > r) continue;
            double impact = 1 - d / r;
            // This is vanilla's damage formula with exposure fixed at 1, so blocks between the
            // blast and the entity never shield it, and with setFire the entity itself burns,
            // whereas vanilla places fire blocks near the blast.
            living.damage(Math.floor((impact * impact + impact) / 2 * 7 * r + 1), source, source != null ? EntityDamageEvent.DamageCause.ENTITY_EXPLOSION : EntityDamageEvent.DamageCause.BLOCK_EXPLOSION);
            if (setFire) e.setFireTicks(Math.max(e.getFireTicks(), 100));
        }
        if (breakBlocks) {
            int p = (int) Math.ceil(power);
            for (int x = -p; x <= p; x++) for (int y = -p; y <= p; y++) for (int z = -p; z <= p; z++) {
                // Every non-bedrock block inside the sphere of radius power turns to air, with no
                // resistance check, no drops and no explode event; vanilla casts rays that block
                // resistance weakens, and Paper fires an explode event first.
                if (x * x + y * y + z * z > power * power) continue;
                int bx = l.getBlockX() + x, by = l.getBlockY() + y, bz = l.getBlockZ() + z;
                if (dataAt(bx, by, bz).getMaterial() != Material.BEDROCK) setData(bx, by, bz, new CraftBlockData(Material.AIR));
            }
        }
        return true;
    }

    // ---- visual effects: kept as a log ------------------------------------------------------

    private static String fmt(Location l) { return String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", l.getX(), l.getY(), l.getZ()); }
    private void record(String line) { effects.add(line); if (effects.size() > 1000) effects.remove(0); }
    /** Particles, sounds and explosions shown in this world, oldest first (the last 1000). */
    public List<String> effects() { return effects; }

    @Override public <T> void spawnParticle(Particle particle, Location l, int count, double ox, double oy, double oz, double extra, T data) {
        if (particle.getDataType() == Void.class ? data != null : !particle.getDataType().isInstance(data))
            throw new IllegalArgumentException("data (" + (data == null ? null : data.getClass()) + ") should be " + particle.getDataType());
        // Nothing is shown; the particle goes only into the effect log, and the offsets and the
        // extra value are dropped.
        record("particle " + particle.name().toLowerCase() + " x" + count + " at " + fmt(l));
    }
    @Override public void spawnParticle(Particle particle, Location l, int count) { spawnParticle(particle, l, count, 0, 0, 0, 0, null); }
    /**
     * The sound is only logged, and its volume and pitch are dropped.
     */
    @Override public void playSound(Location l, String sound, float volume, float pitch) { record("sound " + sound + " at " + fmt(l)); }

    // ---- time and weather ----------------------------------------------------------------

    @Override public long getGameTime() { return gameTime; }
    @Override public long getTime() { return fullTime % 24000; }
    @Override public void setTime(long time) { fullTime = fullTime - getTime() + Math.floorMod(time, 24000); }
    @Override public long getFullTime() { return fullTime; }
    @Override public void setFullTime(long time) { fullTime = time; }
    @Override public boolean isDayTime() { long t = getTime(); return t < 12542 || t >= 23460; }
    @Override public boolean hasStorm() { return storm; }
    @Override public boolean isStorm() { return storm; }
    @Override public void setStorm(boolean storm) { this.storm = storm; weatherDuration = 0; if (!storm) thundering = false; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }
    @Override public int getWeatherDuration() { return weatherDuration; }
    @Override public void setWeatherDuration(int ticks) { weatherDuration = ticks; }

    /** One server tick: time, weather and every entity. */
    public void tick() {
        fullTime++;
        gameTime++;
        // When the countdown runs out it can only end a storm, never start one, and no new
        // duration is chosen; vanilla weather flips both ways and draws a new duration each time.
        if (weatherDuration > 0 && --weatherDuration == 0 && storm) { storm = false; thundering = false; }
        for (CraftEntity e : new ArrayList<>(entities.values())) if (e.isValid()) e.tick();
    }

    /** Fires EntitiesLoadEvent for every chunk holding entities, as when the world's entities load. */
    public void loadEntities() {
        Map<Long, List<Entity>> byChunk = new LinkedHashMap<>();
        for (CraftEntity e : entities.values()) {
            Location l = e.getLocation();
            byChunk.computeIfAbsent((long) (l.getBlockX() >> 4) << 32 | ((l.getBlockZ() >> 4) & 0xFFFFFFFFL), k -> new ArrayList<>()).add(e);
        }
        for (Map.Entry<Long, List<Entity>> c : byChunk.entrySet())
            new EntitiesLoadEvent(c.getValue()).callEvent();
    }

    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
