// Starts the stand-in Discord and the stand-in Paper server side by side (both stand-ins, see
// README), prints the values for config.yml, and reads console lines: "discord ..." goes to the
// stand-in Discord, "stop" stops both, anything else goes to the server's console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import standin.discord.DiscordServer;
import standin.paper.PaperServer;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        DiscordServer discord = new DiscordServer(System.out);
        discord.start(Integer.getInteger("standin.restPort", 18080), Integer.getInteger("standin.gatewayPort", 18081));
        System.out.println("[Discord] stand-in Discord is up. Values for run/plugins/DiscordAuth/config.yml:");
        discord.configValues().forEach(value -> System.out.println("  " + value));
        PaperServer server = new PaperServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !"stop".equals(line.trim()); ) {
            if (line.startsWith("discord ")) {
                discord.console(line.substring("discord ".length()));
            } else if (!line.isBlank()) {
                server.console(line).get();
            }
        }
        server.stop();
        discord.stop();
        System.exit(0);
    }
}
