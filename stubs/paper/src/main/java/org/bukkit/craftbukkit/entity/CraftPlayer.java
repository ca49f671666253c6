// Stand-in for the Paper server: a connected player (inventory, open view, op, messages) with the console host's actions.
package org.bukkit.craftbukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import com.mojang.authlib.GameProfile;
import io.netty.channel.embedded.EmbeddedChannel;
import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;
import net.kyori.adventure.text.Component;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.inventory.CraftAnvilView;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.inventory.CraftPlayerInventory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class CraftPlayer extends CraftLivingEntity implements Player {
    private final String name;
    private final CraftPlayerInventory inventory = new CraftPlayerInventory(this);
    private final List<Component> received = new ArrayList<>();
    private InventoryView open;
    private ItemStack cursor;
    private boolean op, online, sneaking, fake;
    private int foodLevel = 20;
    private ServerPlayer handle;

    private final CraftInventoryView own = new CraftInventoryView(this, new CraftInventory(null, InventoryType.CRAFTING, 5, null), Component.text("Crafting"));

    private static final Map<ServerPlayer, CraftPlayer> BY_HANDLE = new WeakHashMap<>();

    /** The Bukkit view of an NMS player (a fake one gets a view of its own, outside the world's entity list). */
    @Override public CraftPlayer getBukkitEntity() { return this; }

    public static CraftPlayer of(ServerPlayer sp) {
        return BY_HANDLE.computeIfAbsent(sp, h -> {
            CraftWorld w = CraftWorld.of(h.level);
            CraftPlayer p = new CraftPlayer(w, h.gameProfile.getName(), new Location(w, h.x, h.y, h.z, h.getYRot(), h.getXRot()), h.gameProfile.getId());
            p.handle = h;
            p.fake = true;
            return p;
        });
    }

    private CraftPlayer(CraftWorld world, String name, Location at, UUID uuid) {
        super(world, EntityType.PLAYER, at, uuid);
        this.name = name;
    }

    public CraftPlayer(CraftServer server, CraftWorld world, String name, Location at) {
        super(world, EntityType.PLAYER, at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    /** Host: the player logs in (PlayerLoginEvent; refused unless ALLOWED), enters the world and PlayerJoinEvent fires. */
    public boolean join() {
        PlayerLoginEvent login = new PlayerLoginEvent(this);
        login.callEvent();
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) return false;
        online = true;
        world.addEntity(this);
        new PlayerJoinEvent(this).callEvent();
        return true;
    }

    /** Host: the player leaves (its view closes, PlayerQuitEvent fires, it leaves the world). */
    public void quit() {
        closeInventory();
        new PlayerQuitEvent(this).callEvent();
        online = false;
        world.removeEntity(this);
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int level) { foodLevel = level; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    /** No player is ever hidden here. */
    @Override public boolean canSee(Player player) { return true; }
    /** There is no client to resend the command tree to. */
    @Override public void updateCommands() {}
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return inventory; }
    /** The open view, else the player's own inventory (under its crafting grid). */
    @Override public InventoryView getOpenInventory() { return open != null ? open : own; }
    /** The item on the cursor of the open view (null when none). */
    public ItemStack getCursor() { return cursor; }

    @Override public void sendMessage(String message) { sendMessage(net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().deserialize(message)); }
    @Override public void sendMessage(Component message) {
        received.add(message);
        if (Bukkit.getServer() instanceof CraftServer s) s.deliver(this, message);
    }
    /** Every message this player received, oldest first. */
    public List<Component> getReceived() { return received; }

    /** The NMS player this one stands for (packets sent to its connection stay readable on an EmbeddedChannel). */
    public ServerPlayer getHandle() {
        if (handle == null) {
            GameProfile profile = new GameProfile(getUniqueId(), name);
            handle = new ServerPlayer(MinecraftServer.getServer(), world.getHandle(), profile, ClientInformation.createDefault());
            Connection connection = new Connection(PacketFlow.CLIENTBOUND);
            connection.channel = new EmbeddedChannel();
            handle.connection = new ServerGamePacketListenerImpl(MinecraftServer.getServer(), connection, handle, CommonListenerCookie.createInitial(profile, false));
            BY_HANDLE.put(handle, this);
        }
        return handle;
    }

    // ---- inventories -----------------------------------------------------------------------

    @Override public InventoryView openInventory(Inventory inventory) {
        CraftInventoryView view = new CraftInventoryView(this, inventory, inventory instanceof CraftInventory c ? c.title() : null);
        openInventory(view);
        return view;
    }
    @Override public void openInventory(InventoryView view) {
        if (open != null) closeInventory();
        open = view;
    }
    @Override public void closeInventory() {
        if (open == null) return;
        InventoryView view = open;
        new InventoryCloseEvent(view).callEvent();
        if (open == view) open = null;
        if (cursor != null) { giveOrDrop(cursor); cursor = null; }
    }
    private void giveOrDrop(ItemStack item) {
        for (ItemStack rest : inventory.addItem(item).values()) world.dropItemNaturally(getLocation(), rest);
    }

    /** Host: clicks a raw slot of the open view (InventoryClickEvent first); unless cancelled the items move as in game. */
    public boolean click(int rawSlot, ClickType click) {
        InventoryView view = getOpenInventory();
        if (view == null || rawSlot < 0 || rawSlot >= view.countSlots()) return false;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, -1);
        if (!event.callEvent() || getOpenInventory() != view) return false;
        ItemStack current = view.getItem(rawSlot);
        if (click.isShiftClick()) {
            if (current == null) return true;
            Inventory to = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            ItemStack rest = to.addItem(current.clone()).get(0);
            view.setItem(rawSlot, rest);
        } else if (click.isRightClick() && cursor == null && current != null) {
            int take = (current.getAmount() + 1) / 2;
            cursor = current.clone(); cursor.setAmount(take);
            current.setAmount(current.getAmount() - take);
            view.setItem(rawSlot, current.getAmount() > 0 ? current : null);
        } else if (click.isRightClick() && cursor != null && (current == null || current.isSimilar(cursor))) {
            ItemStack one = cursor.clone(); one.setAmount(current == null ? 1 : current.getAmount() + 1);
            view.setItem(rawSlot, one);
            cursor.setAmount(cursor.getAmount() - 1);
            if (cursor.getAmount() == 0) cursor = null;
        } else if (cursor != null && current != null && current.isSimilar(cursor)) {
            int put = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
            current.setAmount(current.getAmount() + put);
            view.setItem(rawSlot, current);
            cursor.setAmount(cursor.getAmount() - put);
            if (cursor.getAmount() == 0) cursor = null;
        } else {
            view.setItem(rawSlot, cursor);
            cursor = current;
            if (view instanceof CraftAnvilView && rawSlot == 2 && current != null) { view.setItem(0, null); view.setItem(1, null); }
        }
        return true;
    }

    /** Host: types into the open anvil's field (PrepareAnvilEvent decides the result). */
    public boolean typeAnvil(String text) {
        if (!(open instanceof CraftAnvilView view)) return false;
        view.setRenameText(text);
        ItemStack input = view.getTopInventory().getItem(0), result = null;
        if (input != null && !text.isBlank()) {
            result = input.clone();
            result.editMeta(m -> m.displayName(Component.text(text)));
        }
        PrepareAnvilEvent event = new PrepareAnvilEvent(view, result);
        event.callEvent();
        view.getTopInventory().setItem(2, event.getResult());
        return true;
    }

    /** Host: types into the open anvil, then takes its result (slot 2). */
    public boolean anvil(String text) { return typeAnvil(text) && click(2, ClickType.LEFT); }

    // ---- actions in the world ----------------------------------------------------------------

    /** Host: turns to face the centre of the block. */
    public void lookAt(int x, int y, int z) {
        Location to = getLocation();
        to.setDirection(new Vector(x + 0.5, y + 0.5, z + 0.5).subtract(getEyeLocation().toVector()));
        location = to;
    }

    /** Host: puts a stack in the main hand. */
    public void hold(Material material, int amount) { inventory.setItemInMainHand(new ItemStack(material, amount)); }

    /** Host: throws the held item: an egg (PlayerLaunchProjectileEvent, then it lands where the player looks); anything else drops one ahead. */
    public Entity throwHeld() {
        ItemStack held = inventory.getItemInMainHand();
        if (held.isEmpty()) return null;
        if (held.getType() != Material.EGG) {
            ItemStack one = held.clone(); one.setAmount(1);
            held.setAmount(held.getAmount() - 1);
            inventory.setItemInMainHand(held);
            return world.dropItemNaturally(getEyeLocation().add(getLocation().getDirection()), one);
        }
        CraftEgg egg = (CraftEgg) CraftEntity.create(world, EntityType.EGG, getEyeLocation());
        egg.setShooter(this);
        egg.setVelocity(getLocation().getDirection().multiply(1.5));
        PlayerLaunchProjectileEvent event = new PlayerLaunchProjectileEvent(this, held.clone(), egg);
        if (!event.callEvent() || !world.addWithEvent(egg, CreatureSpawnEvent.SpawnReason.DEFAULT)) return null;
        held.setAmount(held.getAmount() - 1);
        inventory.setItemInMainHand(held);
        RayTraceResult hit = rayTraceBlocks(64);
        Location land = hit != null ? hit.getHitBlock().getRelative(hit.getHitBlockFace() == null ? org.bukkit.block.BlockFace.UP : hit.getHitBlockFace()).getLocation().add(0.5, 0, 0.5)
            : getLocation().add(getLocation().getDirection().multiply(20));
        if (hit == null) land.setY(world.getHighestBlockAt(land.getBlockX(), land.getBlockZ()).getY() + 1);
        egg.onHit(null, land);
        return egg;
    }

    /** Host: right-clicks an entity: PlayerInteractEntityEvent for the main hand, then (if nothing happened) the off hand; feeding breeds animals. */
    public void interact(Entity target) {
        for (EquipmentSlot hand : new EquipmentSlot[] {EquipmentSlot.HAND, EquipmentSlot.OFF_HAND}) {
            if (!new PlayerInteractEntityEvent(this, target, hand).callEvent()) return;
            ItemStack item = inventory.getItem(hand);
            if (target instanceof CraftMob mob && target.isValid() && mob.feed(this, item)) {
                item.setAmount(item.getAmount() - 1);
                inventory.setItem(hand, item);
                return;
            }
        }
    }

    /** Host: right-clicks a block with the main hand, then the off hand unless cancelled. */
    public void interact(Block block) {
        for (EquipmentSlot hand : new EquipmentSlot[] {EquipmentSlot.HAND, EquipmentSlot.OFF_HAND})
            if (!new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, block, hand).callEvent()) return;
    }

    /** Host: hits an entity for the damage given, or the player's attack damage. */
    public void attack(Entity target, Double damage) {
        if (target instanceof CraftLivingEntity l) l.damage(damage != null ? damage : getAttribute(Attribute.ATTACK_DAMAGE).getValue(), this);
    }

    /** Host: mines a block (BlockBreakEvent first); unless cancelled it turns to air and drops itself. */
    public boolean breakBlock(Block block) {
        Material type = block.getType();
        if (type.isAir()) return false;
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        if (!event.callEvent()) return false;
        block.setType(Material.AIR);
        if (type.isItem() && type != Material.BEDROCK) world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        return true;
    }

    /** A player drops its inventory, then respawns at the world spawn with full health. */
    @Override public void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : inventory) if (i != null) drops.add(i);
        inventory.clear();
        EntityDeathEvent event = new EntityDeathEvent(this, drops, 0);
        event.callEvent();
        for (ItemStack i : event.getDrops()) world.dropItemNaturally(getLocation(), i);
        closeInventory();
        setHealth(getMaxHealth());
        setFireTicks(0);
        teleport(world.getSpawnLocation());
    }

    /** A fake player stands where its NMS handle is. */
    @Override public Location getLocation() { return fake ? new Location(world, handle.x, handle.y, handle.z, handle.getYRot(), handle.getXRot()) : super.getLocation(); }
    @Override public boolean teleport(Location l) {
        if (fake) handle.moveTo(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        return super.teleport(l);
    }

    /** A player's motion is its client's business: the server does not move it. */
    @Override protected void move() {}

    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }
}
