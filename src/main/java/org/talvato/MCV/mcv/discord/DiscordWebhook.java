/*
 * Posts one line to a Discord webhook as JSON with its own username and avatar, without waiting
 * for Discord's answer.
 */
package org.talvato.MCV.mcv.discord;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.google.gson.JsonObject;

public class DiscordWebhook {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String url;

    public DiscordWebhook(String url) {

        this.url = url;
    }

    public void send(String username, String content, String avatarUrl) {

        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("content", content);
        json.addProperty("avatar_url", avatarUrl);

        // A malformed url makes URI.create throw in the caller's thread before anything is sent.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                .build();

        // send returns at once; an error or a non-2xx status is only printed to stderr, and the
        // message is not retried.
        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {

                    // Integer division keeps 200 to 299: 204 / 100 is 2, while 429 / 100 is 4.
                    if (error != null || response.statusCode() / 100 != 2) {

                        System.err.println("[MCV][ERROR] Failed to send webhook: "
                                + (error != null ? error : "HTTP " + response.statusCode()));
                    }
                });
    }
}
