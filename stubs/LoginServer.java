// Stand-in for the sign-in service (not rebuilt): answers the app's login POST from the email,
// password, uuid and node lines it is started with. Run: java stubs/LoginServer.java PORT EMAIL PASSWORD UUID NODES_FILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers any path with HTTP 200 and JSON: success with the given uuid and node lines when email
 * and password match, otherwise an error message.
 */
public class LoginServer {
    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        StringBuilder nodes = new StringBuilder();
        for (String line : Files.readAllLines(Path.of(args[4]))) if (!line.isBlank()) nodes.append(nodes.length() > 0 ? "," : "").append(quote(line));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                String[] kv = field.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            byte[] body = (args[1].equals(form.get("email")) && args[2].equals(form.get("password"))
                    ? "{\"result\":\"success\",\"uuid\":" + quote(args[3]) + ",\"nodes\":[" + nodes + "]}"
                    : "{\"result\":\"error\",\"message\":\"Email or Password Invalid\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
