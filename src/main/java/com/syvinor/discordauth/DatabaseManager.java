/*
 * Keeps the plugin's SQLite store in data.db inside the plugin data folder: pending auth codes,
 * survey answers, approved Minecraft-to-Discord links and a key-value table of bot state.
 * initialize must run once before any other call, since it loads the driver and creates the tables
 * and indexes. Each method opens its own connection through getConnection, runs one prepared
 * statement or a small transaction, closes it, and wraps any SQLException in an
 * IllegalStateException. Writing methods are synchronized on the instance, so only one of them
 * runs at a time, while reads are not; rows whose uuid text cannot be parsed are logged and
 * treated as absent.
 */
package com.syvinor.discordauth;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.UUID;

public final class DatabaseManager {
    private final DiscordAuthPlugin plugin;
    private final File databaseFile;
    /**
     * The URL is built from the absolute path once, so every later connection points at the same
     * file.
     */
    private final String jdbcUrl;

    public DatabaseManager(DiscordAuthPlugin plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "data.db");
        this.jdbcUrl = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
    }

    public void initialize() {
        // Creates the data folder when it is missing; a failed mkdirs stops startup, because
        // SQLite cannot create data.db in a folder that does not exist.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Unable to create plugin data folder: " + plugin.getDataFolder());
        }
        try {
            // Loads the SQLite driver class, which registers itself with DriverManager, before the
            // first connection is opened; a missing driver stops startup here instead of at the
            // first query.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("SQLite JDBC driver not found", e);
        }

        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // WAL journal mode is stored in the database file, so it carries over to the
            // connections opened by later calls.
            statement.execute("PRAGMA journal_mode=WAL;");
            statement.execute("PRAGMA foreign_keys=ON;");
            // links holds one row per Minecraft UUID, and discord_id is UNIQUE, so each Discord
            // account maps to at most one player; approved_at is in epoch milliseconds.
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS links (\n" +
                            "    uuid TEXT PRIMARY KEY,\n" +
                            "    nickname TEXT NOT NULL,\n" +
                            "    discord_id TEXT NOT NULL UNIQUE,\n" +
                            "    status TEXT NOT NULL,\n" +
                            "    approved_at INTEGER NOT NULL\n" +
                            ")\n");
            // codes keeps every issued code with its owner and its times in epoch milliseconds;
            // used is 0 or 1, and used_by_discord_id stays null until markCodeUsed sets it.
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS codes (\n" +
                            "    code TEXT PRIMARY KEY,\n" +
                            "    uuid TEXT NOT NULL,\n" +
                            "    nickname TEXT NOT NULL,\n" +
                            "    created_at INTEGER NOT NULL,\n" +
                            "    expires_at INTEGER NOT NULL,\n" +
                            "    used INTEGER NOT NULL DEFAULT 0,\n" +
                            "    used_by_discord_id TEXT\n" +
                            ")\n");
            // The schema allows several survey rows for the same code and Discord id; hasSurvey
            // reports whether any exists.
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS surveys (\n" +
                            "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                            "    code TEXT NOT NULL,\n" +
                            "    discord_id TEXT NOT NULL,\n" +
                            "    uuid TEXT NOT NULL,\n" +
                            "    nickname TEXT NOT NULL,\n" +
                            "    why_answer TEXT NOT NULL,\n" +
                            "    plans_answer TEXT NOT NULL,\n" +
                            "    extra_answer TEXT,\n" +
                            "    created_at INTEGER NOT NULL\n" +
                            ")\n");
            // bot_state is a plain string key-value table, written by setState and read by
            // getState.
            statement.execute(
                    "CREATE TABLE IF NOT EXISTS bot_state (\n" +
                            "    key TEXT PRIMARY KEY,\n" +
                            "    value TEXT NOT NULL\n" +
                            ")\n");
            // The indexes match the lookups below: codes by owner and by expiry, surveys by code
            // with Discord id, and links by nickname. IF NOT EXISTS lets initialize run again on
            // an existing file without error.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_codes_uuid ON codes(uuid);");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_codes_expires ON codes(expires_at);");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_surveys_code_discord ON surveys(code, discord_id);");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_links_nickname ON links(nickname);");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize database", e);
        }
    }

    /**
     * Inserts a new unused code. A code that already exists violates the primary key and surfaces
     * as IllegalStateException; codeExists tells whether a code is already taken.
     */
    public synchronized void storeCode(String code, UUID uuid, String nickname, long createdAt, long expiresAt) {
        String sql = "INSERT INTO codes(code, uuid, nickname, created_at, expires_at, used) VALUES (?, ?, ?, ?, ?, 0)";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            statement.setString(2, uuid.toString());
            statement.setString(3, nickname);
            statement.setLong(4, createdAt);
            statement.setLong(5, expiresAt);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to store auth code", e);
        }
    }

    public boolean codeExists(String code) {
        String sql = "SELECT 1 FROM codes WHERE code = ? LIMIT 1";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to check code", e);
        }
    }

    /**
     * Does not filter by the used flag or by expiry; isCodeUsable applies both tests in SQL.
     */
    public Optional<CodeSession> getCode(String code) {
        String sql = "SELECT code, uuid, nickname, created_at, expires_at, used FROM codes WHERE code = ? LIMIT 1";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                // A stored uuid that does not parse makes the whole code look absent rather than
                // failing the call.
                UUID uuid = parseUuid(resultSet.getString("uuid"));
                if (uuid == null) {
                    return Optional.empty();
                }
                return Optional.of(new CodeSession(
                        resultSet.getString("code"),
                        uuid,
                        resultSet.getString("nickname"),
                        resultSet.getLong("created_at"),
                        resultSet.getLong("expires_at"),
                        resultSet.getInt("used") == 1
                ));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load code", e);
        }
    }

    /**
     * Finds the newest unused code for a player that has not yet expired. The strict > means a
     * code whose expires_at equals now no longer counts: with now 5000, a code expiring at 5000 is
     * skipped and one expiring at 5001 is returned. If several qualify, ORDER BY created_at DESC
     * with LIMIT 1 picks the latest issued.
     */
    public Optional<CodeSession> getActiveCodeByUuid(UUID uuid, long nowEpochMillis) {
        String sql = "SELECT code, uuid, nickname, created_at, expires_at, used\n" +
                "FROM codes\n" +
                "WHERE uuid = ? AND used = 0 AND expires_at > ?\n" +
                "ORDER BY created_at DESC\n" +
                "LIMIT 1\n";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setLong(2, nowEpochMillis);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                UUID parsedUuid = parseUuid(resultSet.getString("uuid"));
                if (parsedUuid == null) {
                    return Optional.empty();
                }
                return Optional.of(new CodeSession(
                        resultSet.getString("code"),
                        parsedUuid,
                        resultSet.getString("nickname"),
                        resultSet.getLong("created_at"),
                        resultSet.getLong("expires_at"),
                        resultSet.getInt("used") == 1
                ));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load active code", e);
        }
    }

    /**
     * Applies the same usability test as getActiveCodeByUuid to a single code: it must exist, have
     * used = 0 and expire strictly after now.
     */
    public boolean isCodeUsable(String code, long nowEpochMillis) {
        String sql = "SELECT 1 FROM codes WHERE code = ? AND used = 0 AND expires_at > ? LIMIT 1";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            statement.setLong(2, nowEpochMillis);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to validate code", e);
        }
    }

    /**
     * Sets the used flag and records which Discord account consumed the code; an unknown code
     * updates no rows and reports nothing.
     */
    public synchronized void markCodeUsed(String code, String discordId) {
        String sql = "UPDATE codes SET used = 1, used_by_discord_id = ? WHERE code = ?";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, discordId);
            statement.setString(2, code);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to mark code as used", e);
        }
    }

    /**
     * Stores one set of survey answers with the code, Discord id and player it belongs to;
     * extraAnswer may be null, as its column allows, while the other text columns are NOT NULL.
     */
    public synchronized void saveSurvey(
            String code,
            String discordId,
            UUID uuid,
            String nickname,
            String whyAnswer,
            String plansAnswer,
            String extraAnswer,
            long createdAt
    ) {
        String sql = "INSERT INTO surveys(code, discord_id, uuid, nickname, why_answer, plans_answer, extra_answer, created_at)\n" +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            statement.setString(2, discordId);
            statement.setString(3, uuid.toString());
            statement.setString(4, nickname);
            statement.setString(5, whyAnswer);
            statement.setString(6, plansAnswer);
            statement.setString(7, extraAnswer);
            statement.setLong(8, createdAt);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to save survey", e);
        }
    }

    public boolean hasSurvey(String code, String discordId) {
        String sql = "SELECT 1 FROM surveys WHERE code = ? AND discord_id = ? LIMIT 1";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, code);
            statement.setString(2, discordId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to verify survey", e);
        }
    }

    /**
     * Replaces every link that shares this UUID or this Discord id with one new row, in a single
     * transaction, keeping the one-to-one pairing that the primary key and the UNIQUE constraint
     * demand. For example, if player A was linked to Discord X and Discord Y belonged to player B,
     * linking A to Y deletes both (A, X) and (B, Y) before inserting (A, Y); without the delete
     * the insert would violate a constraint.
     */
    public synchronized void upsertLink(UUID uuid, String nickname, String discordId, String status, long approvedAt) {
        String deleteSql = "DELETE FROM links WHERE uuid = ? OR discord_id = ?";
        String insertSql = "INSERT INTO links(uuid, nickname, discord_id, status, approved_at) VALUES (?, ?, ?, ?, ?)";
        try (Connection connection = getConnection()) {
            // Autocommit is off, so the delete and the insert are committed together by commit
            // below.
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql)) {
                deleteStatement.setString(1, uuid.toString());
                deleteStatement.setString(2, discordId);
                deleteStatement.executeUpdate();
            }
            try (PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                insertStatement.setString(1, uuid.toString());
                insertStatement.setString(2, nickname);
                insertStatement.setString(3, discordId);
                insertStatement.setString(4, status);
                insertStatement.setLong(5, approvedAt);
                insertStatement.executeUpdate();
            }
            connection.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to save link", e);
        }
    }

    /**
     * Exact UUID lookup; at most one row can match, since uuid is the primary key.
     */
    public Optional<LinkInfo> getLinkByUuid(UUID uuid) {
        String sql = "SELECT uuid, nickname, discord_id, status, approved_at FROM links WHERE uuid = ? LIMIT 1";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                UUID parsedUuid = parseUuid(resultSet.getString("uuid"));
                if (parsedUuid == null) {
                    return Optional.empty();
                }
                return Optional.of(new LinkInfo(
                        parsedUuid,
                        resultSet.getString("nickname"),
                        resultSet.getString("discord_id"),
                        resultSet.getString("status"),
                        resultSet.getLong("approved_at")
                ));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load link by uuid", e);
        }
    }

    public Optional<LinkInfo> getLinkByNickname(String nickname) {
        // Matching is case-insensitive through lower() on both sides, so Steve finds a row stored
        // as steve; if several rows match, LIMIT 1 returns only one of them.
        String sql = "SELECT uuid, nickname, discord_id, status, approved_at FROM links WHERE lower(nickname) = lower(?) LIMIT 1";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, nickname);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                UUID parsedUuid = parseUuid(resultSet.getString("uuid"));
                if (parsedUuid == null) {
                    return Optional.empty();
                }
                return Optional.of(new LinkInfo(
                        parsedUuid,
                        resultSet.getString("nickname"),
                        resultSet.getString("discord_id"),
                        resultSet.getString("status"),
                        resultSet.getLong("approved_at")
                ));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load link by nickname", e);
        }
    }

    public Optional<LinkInfo> getLinkByDiscordId(String discordId) {
        // discord_id is UNIQUE, so this returns the only link for that account, if there is one.
        String sql = "SELECT uuid, nickname, discord_id, status, approved_at FROM links WHERE discord_id = ? LIMIT 1";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, discordId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                UUID parsedUuid = parseUuid(resultSet.getString("uuid"));
                if (parsedUuid == null) {
                    return Optional.empty();
                }
                return Optional.of(new LinkInfo(
                        parsedUuid,
                        resultSet.getString("nickname"),
                        resultSet.getString("discord_id"),
                        resultSet.getString("status"),
                        resultSet.getLong("approved_at")
                ));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load link by discord id", e);
        }
    }

    /**
     * Looks the link up case-insensitively first, then deletes by its UUID, so exactly the row
     * that was found is removed and its UUID returned; empty means nothing matched. Being
     * synchronized keeps other writes from running between the lookup and the delete.
     */
    public synchronized Optional<UUID> unlinkByNickname(String nickname) {
        Optional<LinkInfo> linkInfo = getLinkByNickname(nickname);
        if (linkInfo.isEmpty()) {
            return Optional.empty();
        }
        String sql = "DELETE FROM links WHERE uuid = ?";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, linkInfo.get().uuid().toString());
            statement.executeUpdate();
            return Optional.of(linkInfo.get().uuid());
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to unlink by nickname", e);
        }
    }

    /**
     * The same two-step removal keyed by Discord id, returning the UUID of the player whose link
     * was removed.
     */
    public synchronized Optional<UUID> unlinkByDiscordId(String discordId) {
        Optional<LinkInfo> linkInfo = getLinkByDiscordId(discordId);
        if (linkInfo.isEmpty()) {
            return Optional.empty();
        }
        String sql = "DELETE FROM links WHERE discord_id = ?";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, discordId);
            statement.executeUpdate();
            return Optional.of(linkInfo.get().uuid());
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to unlink by discord id", e);
        }
    }

    /**
     * Upserts with ON CONFLICT, so a second call with the same key overwrites the value instead of
     * failing on the primary key.
     */
    public synchronized void setState(String key, String value) {
        String sql = "INSERT INTO bot_state(key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to set bot state", e);
        }
    }

    public Optional<String> getState(String key) {
        String sql = "SELECT value FROM bot_state WHERE key = ? LIMIT 1";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                // The column is NOT NULL, but ofNullable still turns an unexpected null into
                // empty.
                return Optional.ofNullable(resultSet.getString("value"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read bot state", e);
        }
    }

    /**
     * Deletes only unused codes that expired more than one day before now; used codes and recently
     * expired ones stay.
     */
    public synchronized void cleanupCodes(long nowEpochMillis) {
        String sql = "DELETE FROM codes WHERE expires_at < ? AND used = 0";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // The cutoff is now minus 86,400,000 ms. With now = 1,000,000,000 it is 913,600,000,
            // so an unused code that expired at 913,599,999 is removed and one expiring at
            // 913,600,000 stays.
            statement.setLong(1, nowEpochMillis - 24L * 60L * 60L * 1000L);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to cleanup codes", e);
        }
    }

    /**
     * Opens a new connection for each call; callers close it with try-with-resources, so no
     * connection outlives one method.
     */
    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl);
    }

    /**
     * Logs malformed text and returns null instead of throwing, so callers can treat a corrupt row
     * as missing.
     */
    private UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid UUID in database: " + raw);
            return null;
        }
    }

    /**
     * One row of codes; times are epoch milliseconds, and used is true when the stored flag is 1.
     */
    public record CodeSession(
            String code,
            UUID uuid,
            String nickname,
            long createdAt,
            long expiresAt,
            boolean used
    ) {
    }

    /**
     * One row of links, with approvedAt in epoch milliseconds.
     */
    public record LinkInfo(
            UUID uuid,
            String nickname,
            String discordId,
            String status,
            long approvedAt
    ) {
    }
}
