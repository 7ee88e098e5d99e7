// Stand-in for the Paper API: a FileConfiguration read with SnakeYAML. A file that cannot be read
// gives an empty configuration and a logged error, as on Paper.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> root) {
        super(root);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException exception) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, exception);
            return new YamlConfiguration(Map.of());
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        try {
            Object root = new Yaml().load(reader);
            return new YamlConfiguration(root instanceof Map<?, ?> map ? map : Map.of());
        } catch (RuntimeException exception) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration", exception);
            return new YamlConfiguration(Map.of());
        }
    }
}
