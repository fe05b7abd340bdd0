// Stand-in for Discord's REST API and gateway, on mockwebserver: one guild, the bot its member, two text channels.
package discord;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.*;
import okio.ByteString;

public class DiscordServer extends Dispatcher {

    public static final long GUILD = 10, CHANNEL = 20, OTHER = 30;
    static final String BOT = "{\"id\":\"1\",\"username\":\"MCV\",\"bot\":true}";

    public final List<String> posts = new CopyOnWriteArrayList<>();
    public final Map<String, List<String>> webhooks = new ConcurrentHashMap<>();
    private final Map<WebSocket, Deflater> sockets = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final MockWebServer server = new MockWebServer();
    private final String gatewayUrl;

    public DiscordServer(int port) throws IOException {
        server.setDispatcher(this);
        server.start(port);
        gatewayUrl = server.url("/gateway").toString().replace("http", "ws");
    }

    public static void main(String[] args) throws IOException {
        DiscordServer discord = new DiscordServer(8090);
        System.out.println(discord.config());
        Scanner console = new Scanner(System.in, UTF_8);
        while (console.hasNextLine()) {
            String[] line = console.nextLine().split(": ", 2);
            discord.say(CHANNEL, line[0], line[1], false);
        }
    }

    // The settings that point the bot at this server; any token will do.
    public String config() {
        return """
                {"token": "any", "guildId": %d, "channelId": %d, "webhookUrl": "%s", "apiUrl": "%s", "gatewayUrl": "%s"}"""
                .formatted(GUILD, CHANNEL, server.url("/api/v10/webhooks/1/t1"), server.url("/api/v10/"), gatewayUrl);
    }

    // A user's message in a channel, as the gateway delivers it.
    public void say(long channel, String name, String text, boolean bot) {
        String author = "{\"id\":\"%d\",\"username\":\"%s\",\"bot\":%b}".formatted(name.hashCode() & 0xffff, name, bot);
        String message = message(channel + "", author, text);
        sockets.keySet().forEach(socket -> send(socket, 0, "MESSAGE_CREATE", message));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Every frame from this gateway is zlib-compressed whatever the connection URL asks for,
        // where Discord compresses only when compress=zlib-stream is requested.
        if (request.getPath().startsWith("/gateway"))
            return new MockResponse().withWebSocketUpgrade(gateway);
        String path = request.getPath().substring(9), body = request.getBody().readUtf8();
        JsonObject sent = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String channel = path.replaceAll("\\D*(\\d*).*", "$1");
        List<String> hooks = webhooks.computeIfAbsent(channel, id -> new CopyOnWriteArrayList<>());
        MockResponse response = new MockResponse();
        switch (request.getMethod() + " " + path.replaceAll("\\d+", "ID")) {
            case "GET users/@me" -> response.setBody(BOT);
            // Any channel id, known or not, gets a webhook list here, where Discord answers an
            // unknown channel with 404.
            case "GET channels/ID/webhooks" -> response.setBody(hooks.toString());
            case "POST channels/ID/webhooks" -> {
                hooks.add("{\"id\":\"%d\",\"guild_id\":\"%d\",\"channel_id\":\"%s\",\"name\":%s,\"token\":\"t%1$d\"}"
                        .formatted(ids.incrementAndGet(), GUILD, channel, sent.get("name")));
                response.setBody(hooks.get(hooks.size() - 1));
            }
            // The webhook token in the path is not checked, and a webhook post answers 200 with a
            // message, where Discord checks the token and answers 204 with no body unless
            // wait=true is given.
            case "POST channels/ID/messages", "POST webhooks/ID/tID" -> {
                String post = path + " " + sent;
                posts.add(post);
                System.out.println("[Discord] " + post);
                response.setBody(message(channel, BOT, sent.get("content").getAsString()));
            }
            default -> response.setResponseCode(404);
        }
        return response;
    }

    private String message(String channel, String author, String content) {
        return """
                {"id":"%d","type":0,"channel_id":"%s","author":%s,"member":{"roles":[]},"mentions":[],"mention_roles":[],\
                "content":%s}""".formatted(ids.incrementAndGet(), channel, author, new JsonPrimitive(content));
    }

    // A payload through the connection's zlib stream, flushed, as a binary frame.
    private void send(WebSocket socket, int op, String type, String data) {
        Deflater deflater = sockets.get(socket);
        byte[] payload = "{\"op\":%d,\"t\":%s,\"s\":%d,\"d\":%s}"
                .formatted(op, type == null ? null : "\"" + type + "\"", ids.incrementAndGet(), data).getBytes(UTF_8);
        byte[] frame = new byte[payload.length + 64];
        synchronized (deflater) {
            deflater.setInput(payload);
            socket.send(ByteString.of(frame, 0, deflater.deflate(frame, 0, frame.length, Deflater.SYNC_FLUSH)));
        }
    }

    private final WebSocketListener gateway = new WebSocketListener() {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            sockets.put(socket, new Deflater());
            send(socket, 10, null, "{\"heartbeat_interval\":41250}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            // Only heartbeat and identify are answered; a resume, which Discord answers with
            // RESUMED or an invalid session, gets no reply here.
            switch (JsonParser.parseString(text).getAsJsonObject().get("op").getAsInt()) {
                case 1 -> send(socket, 11, null, null);
                case 2 -> {
                    send(socket, 0, "READY", """
                            {"user":%s,"session_id":"s","resume_gateway_url":"%s","private_channels":[],\
                            "guilds":[{"id":"%d","unavailable":true}]}""".formatted(BOT, gatewayUrl, GUILD));
                    send(socket, 0, "GUILD_CREATE", """
                            {"id":"%d","member_count":1,"afk_timeout":300,"roles":[{"id":"%1$d","name":"@everyone",\
                            "permissions":"536890368","color":0,"position":0}],"channels":[%s,%s],"members":[{"user":%s,\
                            "roles":[]}],"threads":[],"emojis":[],"voice_states":[],"guild_scheduled_events":[]}"""
                            .formatted(GUILD, channel(CHANNEL), channel(OTHER), BOT));
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            sockets.remove(socket);
            socket.close(1000, null);
        }
    };

    private static String channel(long id) {
        return "{\"id\":\"%d\",\"type\":0,\"name\":\"channel-%1$d\",\"position\":0,\"permission_overwrites\":[]}".formatted(id);
    }
}
