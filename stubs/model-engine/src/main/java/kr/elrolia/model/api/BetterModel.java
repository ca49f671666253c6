// Stand-in for the model engine's entry point: models and limbs read from the data folder's .bbmodel files.
package kr.elrolia.model.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import kr.elrolia.model.api.BetterModelPlatform.PackResult;
import kr.elrolia.model.api.BetterModelPlatform.ReloadResult;
import kr.elrolia.model.api.animation.BlueprintAnimation;
import kr.elrolia.model.api.bukkit.BetterModelBukkit;
import kr.elrolia.model.api.event.PluginEndReloadEvent;
import kr.elrolia.model.api.tracker.ModelRenderer;

/**
 * Every `models/<name>.bbmodel` of the platform's data folder is the model `<name>`, every
 * `players/<name>.bbmodel` the limb `<name>`; their animations are the ones named in the file.
 */
public final class BetterModel {
    private static final AtomicBoolean RELOADING = new AtomicBoolean();
    private static volatile Map<String, ModelRenderer> models = Map.of();
    private static volatile Map<String, ModelRenderer> limbs = Map.of();
    private static volatile String digest;

    private BetterModel() {}

    public static ModelRenderer modelOrNull(String name) { return models.get(name); }

    public static Collection<ModelRenderer> models() { return models.values(); }

    public static Set<String> modelKeys() { return models.keySet(); }

    public static ModelRenderer limbOrNull(String name) { return limbs.get(name); }

    public static Set<String> limbKeys() { return limbs.keySet(); }

    /**
     * Re-reads both folders (a file that is no model JSON is skipped with a warning), then calls
     * [PluginEndReloadEvent] on the platform's event bus. [ReloadResult.OnReload] while another
     * reload runs; the pack counts the files read and is unchanged when their contents are.
     */
    public static ReloadResult reload() {
        if (!RELOADING.compareAndSet(false, true)) return new ReloadResult.OnReload();
        try {
            BetterModelPlatform platform = BetterModelBukkit.platform();
            long start = System.currentTimeMillis();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long[] length = {0};
            Map<String, ModelRenderer> newModels = read(platform, new File(platform.getDataFolder(), "models"), sha, length);
            Map<String, ModelRenderer> newLimbs = read(platform, new File(platform.getDataFolder(), "players"), sha, length);
            // Packing in this stub only compares a SHA-256 digest of the file names and bytes read
            // with the previous one. The real engine builds a resource pack from the loaded
            // models.
            long packStart = System.currentTimeMillis();
            String newDigest = Arrays.toString(sha.digest());
            PackResult pack = new PackResult(!newDigest.equals(digest), newModels.size() + newLimbs.size());
            digest = newDigest;
            long packed = System.currentTimeMillis();
            models = newModels;
            limbs = newLimbs;
            platform.eventBus().call(new PluginEndReloadEvent());
            return new ReloadResult.Success(System.currentTimeMillis() - start, packStart - start, packed - packStart, length[0], pack);
        } catch (Throwable throwable) {
            return new ReloadResult.Failure(throwable);
        } finally {
            RELOADING.set(false);
        }
    }

    private static Map<String, ModelRenderer> read(BetterModelPlatform platform, File folder, MessageDigest sha, long[] length) throws Exception {
        Map<String, ModelRenderer> read = new TreeMap<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".bbmodel"));
        if (files == null) return read;
        Arrays.sort(files);
        for (File file : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String name = file.getName().substring(0, file.getName().length() - ".bbmodel".length());
            Map<String, BlueprintAnimation> animations = new LinkedHashMap<>();
            try {
                // Only animation names and lengths are read in this stub. The real engine parses
                // the whole blueprint, including bones and keyframes, into renderable models.
                JsonElement array = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject().get("animations");
                if (array != null) for (JsonElement element : array.getAsJsonArray()) {
                    JsonObject animation = element.getAsJsonObject();
                    // Lengths are in seconds in the file; 20 ticks a second.
                    long ticks = animation.has("length") ? Math.round(animation.get("length").getAsDouble() * 20) : 0L;
                    String animationName = animation.get("name").getAsString();
                    animations.put(animationName, new BlueprintAnimation(animationName, ticks));
                }
            } catch (RuntimeException e) {
                platform.getLogger().warning("Skipped " + folder.getName() + "/" + file.getName() + ": not a model file (" + e.getMessage() + ")");
                continue;
            }
            sha.update(file.getName().getBytes(StandardCharsets.UTF_8));
            sha.update(bytes);
            length[0] += bytes.length;
            read.put(name, new ModelRenderer(name, animations));
        }
        return read;
    }
}
