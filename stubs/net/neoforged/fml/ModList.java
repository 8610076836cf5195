// Stand-in for NeoForge, the mod loader, which no registry here serves.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * The mods the loader finds: one per jar directly in mods/ whose META-INF/neoforge.mods.toml
 * names a modId. Jars without one are libraries, not mods. As in the game, the list is made once,
 * when it is first asked for.
 */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private List<IModInfo> mods;

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized List<IModInfo> getMods() {
        if (mods == null) {
            mods = scanModsDir();
        }
        return mods;
    }

    private static List<IModInfo> scanModsDir() {
        List<IModInfo> mods = new ArrayList<>();
        try (Stream<Path> files = Files.list(FMLPaths.MODSDIR.get())) {
            for (Path jar : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry toml = zip.getEntry("META-INF/neoforge.mods.toml");
                    Matcher modId = MOD_ID.matcher(toml == null ? ""
                            : new String(zip.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8));
                    if (modId.find()) {
                        mods.add(modInfo(modId.group(1), jar.getFileName().toString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    private static IModInfo modInfo(String modId, String fileName) {
        return new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public IModFileInfo getOwningFile() {
                return () -> () -> fileName;
            }
        };
    }
}
