// Stand-in for a Paper server's online player: prints what the player would see.
package standin.paper;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;

/**
 * Prints what a player would see; kick only prints and removes the player, firing PlayerQuitEvent
 * but not the PlayerKickEvent Paper fires, and getAddress always reports port 25565 rather than
 * the client's port.
 */
final class StandInPlayer implements Player {
    private final PaperServer server;
    private final UUID uuid;
    private final String name;
    private final String locale;
    private final InetSocketAddress address;

    StandInPlayer(PaperServer server, UUID uuid, String name, String locale, String ip) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.locale = locale;
        this.address = new InetSocketAddress(ip, 25565);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isWhitelisted() {
        return server.isWhitelisted(uuid);
    }

    @Override
    public void setWhitelisted(boolean value) {
        server.setWhitelisted(uuid, value);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] chat: " + message);
    }

    @Override
    public void sendMessage(Component message) {
        String link = message.clickEvent() == null ? "" : " -> " + message.clickEvent().value();
        server.print("[" + name + "] chat: " + plain(message) + link);
    }

    @Override
    public void showTitle(Title title) {
        server.print("[" + name + "] title: " + plain(title.title()) + " | subtitle: " + plain(title.subtitle()));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + "] action bar: " + plain(message));
    }

    @Override
    public void kick(Component reason) {
        server.print("[" + name + "] kicked: " + plain(reason));
        server.disconnect(this, " was kicked");
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent textComponent ? textComponent.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }
}
