/*
 * Loads chat and Discord message templates per language from YAML files in the plugin's lang
 * folder, with the plugin's own resources as a second source. It also picks a language for each
 * player, console sender or Discord locale. initialize copies missing built-in files to disk
 * before the first reload. reload reads the config settings, rebuilds both maps and settles the
 * default and fallback tags against what loaded. Lookups try the requested language, then the
 * fallback, then the default, and finally return the key itself.
 */
package com.syvinor.discordauth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LocalizationManager {
    /**
     * Languages packaged as resources; each one is copied to disk if absent and loaded into the
     * bundled map.
     */
    private static final List<String> BUILT_IN_LANGS = List.of("en", "ru", "es", "de", "fr", "pt-br");

    private final DiscordAuthPlugin plugin;
    /**
     * Templates read from the plugin's packaged resources. A key that is missing or blank in the
     * disk copy is read from here.
     */
    private final Map<String, FileConfiguration> bundledTranslations = new ConcurrentHashMap<>();
    private final Map<String, FileConfiguration> translations = new ConcurrentHashMap<>();

    private String defaultLanguage = "en";
    private String fallbackLanguage = "en";
    private boolean autoDetectMinecraftLocale = true;
    private boolean autoDetectDiscordLocale = true;

    public LocalizationManager(DiscordAuthPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Files must exist before reload lists the folder; otherwise a first start would load only the
     * bundled maps.
     */
    public void initialize() {
        ensureLanguageFiles();
        reload();
    }

    public void reload() {
        defaultLanguage = normalizeTag(plugin.getConfig().getString("localization.default_language", "en"));
        fallbackLanguage = normalizeTag(plugin.getConfig().getString("localization.fallback_language", "en"));
        autoDetectMinecraftLocale = plugin.getConfig().getBoolean("localization.auto_detect_minecraft_locale", true);
        autoDetectDiscordLocale = plugin.getConfig().getBoolean("localization.auto_detect_discord_locale", true);

        // Loaded first, so hasLanguage already sees bundled languages when default and fallback
        // are checked below.
        loadBundledTranslations();

        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists() && !langDir.mkdirs()) {
            plugin.getLogger().warning("Unable to create lang directory: " + langDir.getAbsolutePath());
        }

        // Cleared so that a file deleted since the last reload no longer resolves.
        translations.clear();
        File[] files = langDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                // Drops the four-character ".yml" suffix, so "pt_BR.yml" becomes the key "pt-br".
                String language = normalizeTag(fileName.substring(0, fileName.length() - 4));
                try {
                    YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
                    translations.put(language, configuration);
                } catch (Exception exception) {
                    plugin.getLogger().warning("Failed to load language file " + fileName + ": " + exception.getMessage());
                }
            }
        }

        // Both maps empty means nothing resolves, so the files are recreated and reload runs again
        // from the start.
        if (translations.isEmpty() && bundledTranslations.isEmpty()) {
            plugin.getLogger().warning("No language files loaded. Creating defaults again.");
            ensureLanguageFiles();
            reload();
            return;
        }

        // Default is settled before fallback, because an unavailable fallback is then replaced by
        // the final default. A regional or aliased tag ("ru_RU", "pt") counts when it resolves to a
        // loaded language.
        if (resolveAvailableLanguage(defaultLanguage).isEmpty()) {
            plugin.getLogger().warning("Default language '" + defaultLanguage + "' not found. Using fallback.");
            defaultLanguage = resolveAvailableLanguage(fallbackLanguage).orElseGet(this::firstAvailableLanguage);
        }

        if (resolveAvailableLanguage(fallbackLanguage).isEmpty()) {
            fallbackLanguage = defaultLanguage;
        }
    }

    public String defaultLanguage() {
        return defaultLanguage;
    }

    /**
     * With auto-detection off, every player gets the default; otherwise an unmatched client locale
     * also ends at the default.
     */
    public String resolvePlayerLanguage(Player player) {
        if (!autoDetectMinecraftLocale) {
            return defaultLanguage;
        }
        return resolveLanguageTag(player.getLocale());
    }

    public String resolveSenderLanguage(CommandSender sender) {
        if (sender instanceof Player player) {
            return resolvePlayerLanguage(player);
        }
        return defaultLanguage;
    }

    public String resolveDiscordLanguage(String localeTag) {
        if (!autoDetectDiscordLocale) {
            return defaultLanguage;
        }
        return resolveLanguageTag(localeTag);
    }

    public String message(String language, String key) {
        return message(language, key, Map.of());
    }

    /**
     * Example: for language "de" and a key absent from German, the template comes from the
     * fallback, then the default; if none has it, the raw key is shown.
     */
    public String message(String language, String key, Map<String, String> placeholders) {
        String template = rawMessage(language, key)
                .or(() -> rawMessage(fallbackLanguage, key))
                .or(() -> rawMessage(defaultLanguage, key))
                .orElse(key);

        if (placeholders.isEmpty()) {
            return template;
        }

        String result = template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // A null value becomes empty, so its {name} token is removed rather than left in the
            // text.
            String value = entry.getValue() == null ? "" : entry.getValue();
            result = result.replace("{" + entry.getKey() + "}", value);
        }
        return result;
    }

    public String messageDefault(String key) {
        return message(defaultLanguage, key);
    }

    public String messageDefault(String key, Map<String, String> placeholders) {
        return message(defaultLanguage, key, placeholders);
    }

    /**
     * Bundled languages come first in the insertion order, then disk-only ones; a tag in both
     * appears once.
     */
    public Set<String> loadedLanguages() {
        Set<String> languages = new LinkedHashSet<>(bundledTranslations.keySet());
        languages.addAll(translations.keySet());
        return languages;
    }

    /**
     * Returns empty when the language does not resolve or both sources lack a non-blank value,
     * letting message move on to the next language.
     */
    private Optional<String> rawMessage(String language, String key) {
        String resolved = resolveAvailableLanguage(language).orElse(null);
        if (resolved == null) {
            return Optional.empty();
        }

        String value = messageFromConfig(translations.get(resolved), key);
        // A blank disk value is treated like a missing one, so an emptied entry shows the bundled
        // text.
        if (value == null || value.isBlank()) {
            value = messageFromConfig(bundledTranslations.get(resolved), key);
        }
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(value);
    }

    /**
     * Unlike resolveAvailableLanguage, this always yields a usable tag. Example: "pt_PT"
     * normalizes to "pt-pt", which is not loaded and is unchanged by alias; its primary "pt" is
     * not loaded either, and its alias "pt-br" is returned.
     */
    private String resolveLanguageTag(String rawTag) {
        String normalized = normalizeTag(rawTag);
        if (hasLanguage(normalized)) {
            return normalized;
        }

        String aliasedFull = alias(normalized);
        if (hasLanguage(aliasedFull)) {
            return aliasedFull;
        }

        int splitIndex = normalized.indexOf('-');
        // Requiring an index above zero keeps a tag that starts with '-' whole instead of cutting
        // it to an empty primary.
        String primary = splitIndex > 0 ? normalized.substring(0, splitIndex) : normalized;
        if (hasLanguage(primary)) {
            return primary;
        }

        String aliasedPrimary = alias(primary);
        if (hasLanguage(aliasedPrimary)) {
            return aliasedPrimary;
        }

        return defaultLanguage;
    }

    /**
     * Same four steps as resolveLanguageTag, but reports no match instead of substituting the
     * default. reload uses it to validate its settings, and rawMessage uses it for each lookup.
     */
    private Optional<String> resolveAvailableLanguage(String requestedTag) {
        String normalized = normalizeTag(requestedTag);
        if (hasLanguage(normalized)) {
            return Optional.of(normalized);
        }

        String aliased = alias(normalized);
        if (hasLanguage(aliased)) {
            return Optional.of(aliased);
        }

        int splitIndex = normalized.indexOf('-');
        String primary = splitIndex > 0 ? normalized.substring(0, splitIndex) : normalized;
        if (hasLanguage(primary)) {
            return Optional.of(primary);
        }

        String aliasedPrimary = alias(primary);
        if (hasLanguage(aliasedPrimary)) {
            return Optional.of(aliasedPrimary);
        }

        return Optional.empty();
    }

    /**
     * "pt" is the only alias; every other tag passes through unchanged.
     */
    private String alias(String language) {
        return switch (language) {
            case "pt" -> "pt-br";
            default -> language;
        };
    }

    /**
     * Null or blank input maps to "en". Otherwise underscores become hyphens and the tag is
     * lower-cased, so "en_US" and "EN-us" both become "en-us".
     */
    private String normalizeTag(String languageTag) {
        if (languageTag == null || languageTag.isBlank()) {
            return "en";
        }
        return languageTag.trim().replace('_', '-').toLowerCase(Locale.ROOT);
    }

    private void ensureLanguageFiles() {
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists() && !langDir.mkdirs()) {
            plugin.getLogger().warning("Unable to create lang directory: " + langDir.getAbsolutePath());
            return;
        }

        for (String language : BUILT_IN_LANGS) {
            File outFile = new File(langDir, language + ".yml");
            // Only missing files are written, so edits to an existing file survive restarts.
            if (!outFile.exists()) {
                plugin.saveResource("lang/" + language + ".yml", false);
            }
        }
    }

    private void loadBundledTranslations() {
        bundledTranslations.clear();
        for (String language : BUILT_IN_LANGS) {
            String resourcePath = "lang/" + language + ".yml";
            try (InputStream inputStream = plugin.getResource(resourcePath)) {
                // A built-in language with no packaged resource is skipped rather than treated as
                // an error.
                if (inputStream == null) {
                    continue;
                }
                // Read as UTF-8 explicitly, so non-Latin templates do not depend on the platform's
                // default charset.
                InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                YamlConfiguration configuration = YamlConfiguration.loadConfiguration(reader);
                bundledTranslations.put(language, configuration);
            } catch (IOException exception) {
                plugin.getLogger().warning("Failed to load bundled language '" + language + "': " + exception.getMessage());
            }
        }
    }

    private boolean hasLanguage(String language) {
        return translations.containsKey(language) || bundledTranslations.containsKey(language);
    }

    /**
     * Returns whichever key the map iterates first, preferring disk files; "en" is returned only
     * if both maps are empty.
     */
    private String firstAvailableLanguage() {
        if (!translations.isEmpty()) {
            return translations.keySet().iterator().next();
        }
        if (!bundledTranslations.isEmpty()) {
            return bundledTranslations.keySet().iterator().next();
        }
        return "en";
    }

    /**
     * A null configuration yields null, so a language present in only one source falls through to
     * the other.
     */
    private String messageFromConfig(FileConfiguration configuration, String key) {
        if (configuration == null) {
            return null;
        }
        return configuration.getString(key);
    }
}
