// Stand-in for the MabelHUB download server, which no machine here reaches.
// Run: java stubs/HubServer.java PORT (0 picks a free port); prints the base address to pass as hub.url.
// GET /hub/<channel>/Update-<platform> answers a small sh script, the stand-in for the updater,
// which prints the channel and platform asked for. Any other path gets 404.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HubServer {

    public static void main(String[] args) throws Exception {
        Pattern path = Pattern.compile("/hub/([\\w.-]+)/Update-([\\w.-]+)");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);

        server.createContext("/hub/", exchange -> {
            Matcher match = path.matcher(exchange.getRequestURI().getPath());

            if(!match.matches()){
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }

            byte[] script = String.format("#!/bin/sh%necho 'MabelHUB Updater Stand-In: %s Channel, %s'%n", match.group(1), match.group(2))
                                  .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, script.length);
            exchange.getResponseBody().write(script);
            exchange.close();
        });
        server.start();
        System.out.printf("http://localhost:%d/hub%n", server.getAddress().getPort());
    }
}
