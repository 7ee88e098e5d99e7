// Stand-in for the Paper API: values under dotted paths, with an optional layer of defaults.
// As on Paper, a getter given its own default does not consult the defaults layer.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class FileConfiguration {
    private final Map<?, ?> root;
    private FileConfiguration defaults;

    protected FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object value = find(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof Map ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = find(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return find(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        if (!(get(path) instanceof List<?> list)) {
            // A missing or non-list value gives an immutable empty list here; Paper returns a new
            // empty ArrayList.
            return List.of();
        }
        // Every non-null element becomes its toString here; Paper keeps only strings and primitive
        // wrappers.
        return list.stream().filter(Objects::nonNull).map(Object::toString).toList();
    }

    private Object find(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }
}
