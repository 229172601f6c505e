/*
 * Stand-in for the Dowen server, which can't be had here: a small working server on this
 * machine for the app's standby long poll, call declines and update downloads. Not the real
 * server. Start: java stubs/DowenServer.java [--port 8787] [--dossier DIR] [--jeton A,B]
 *
 *   GET  /api/veille?attente=S&depuis=N[&appareil=X]  (authorization: Bearer <jeton>)
 *        holds the request until an event after N is queued for that token or S seconds pass,
 *        then answers {seq, evenements, tenu}; an unknown token gets 401.
 *   POST /api/evenement?jeton=J   body: an event, {"type":"appel","callId":..,"nom":..,"video":..}
 *        or {"type":"message","chatId":..,"nom":..}: queued as the other side would (a call, a message).
 *   POST /api/call/decline        body {callId, fcmToken}: recorded; GET lists the declines.
 *   GET  /fichiers/NAME           a file of the folder given with --dossier (APK downloads).
 */
package com.brivetra.dowen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class DowenServer {

    private final HttpServer http;
    private final Path dossier;
    private final Set<String> jetons = new HashSet<>();
    /** Events of each token, in order: the event at index i has seq i + 1. */
    private final Map<String, List<String>> evenements = new HashMap<>();
    private final List<String> refus = new ArrayList<>();
    private final Map<String, Integer> telechargements = new HashMap<>();

    public DowenServer(int port, Path dossier) throws IOException {
        this.dossier = dossier;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread fil = new Thread(r, "dowen-server");
            fil.setDaemon(true);
            return fil;
        }));
        http.createContext("/api/veille", this::veille);
        http.createContext("/api/evenement", this::evenement);
        http.createContext("/api/call/decline", this::refus);
        http.createContext("/fichiers/", this::fichier);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void arreter() {
        http.stop(0);
    }

    public synchronized void ajouterJeton(String jeton) {
        jetons.add(jeton);
    }

    /** Queues an event for that token (as another user calling or writing) and returns its seq. */
    public synchronized int ajouterEvenement(String jeton, String evenementJson) {
        List<String> liste = evenements.computeIfAbsent(jeton, j -> new ArrayList<>());
        liste.add(evenementJson);
        notifyAll();
        return liste.size();
    }

    /** The decline bodies received, oldest first. */
    public synchronized List<String> refus() {
        return new ArrayList<>(refus);
    }

    /** How many times that file was asked for. */
    public synchronized int telechargements(String nom) {
        return telechargements.getOrDefault(nom, 0);
    }

    private void veille(HttpExchange echange) throws IOException {
        long debut = System.currentTimeMillis();
        String autorisation = echange.getRequestHeaders().getFirst("authorization");
        String jeton = autorisation != null && autorisation.startsWith("Bearer ")
                ? autorisation.substring(7) : "";
        Map<String, String> parametres = parametres(echange);
        long attente = Math.max(0, Math.min(120, nombre(parametres.get("attente"), 55))) * 1000;
        int depuis = (int) Math.max(0, nombre(parametres.get("depuis"), 0));
        StringBuilder liste = new StringBuilder();
        int seq;
        synchronized (this) {
            if (!jetons.contains(jeton)) {
                repondre(echange, 401, "{\"erreur\":\"jeton inconnu\"}");
                return;
            }
            List<String> file = evenements.computeIfAbsent(jeton, j -> new ArrayList<>());
            long fin = debut + attente;
            try {
                while (file.size() <= depuis && System.currentTimeMillis() < fin) {
                    wait(Math.max(1, fin - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (int i = Math.min(depuis, file.size()); i < file.size(); i++) {
                if (liste.length() > 0) liste.append(',');
                liste.append(file.get(i));
            }
            seq = file.size();
        }
        long tenu = System.currentTimeMillis() - debut;
        repondre(echange, 200, "{\"seq\":" + seq + ",\"evenements\":[" + liste + "],\"tenu\":" + tenu + "}");
    }

    private void evenement(HttpExchange echange) throws IOException {
        if (!"POST".equals(echange.getRequestMethod())) {
            repondre(echange, 405, "{}");
            return;
        }
        String jeton = parametres(echange).getOrDefault("jeton", "");
        String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (jeton.isEmpty() || !corps.startsWith("{")) {
            repondre(echange, 400, "{\"erreur\":\"jeton et évènement JSON requis\"}");
            return;
        }
        repondre(echange, 200, "{\"seq\":" + ajouterEvenement(jeton, corps) + "}");
    }

    private void refus(HttpExchange echange) throws IOException {
        if ("GET".equals(echange.getRequestMethod())) {
            repondre(echange, 200, "[" + String.join(",", refus()) + "]");
            return;
        }
        String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!corps.startsWith("{") || !corps.contains("\"callId\"")) {
            repondre(echange, 400, "{\"erreur\":\"callId requis\"}");
            return;
        }
        synchronized (this) {
            refus.add(corps);
        }
        System.out.println("serveur : refus reçu " + corps);
        repondre(echange, 200, "{\"ok\":true}");
    }

    private void fichier(HttpExchange echange) throws IOException {
        String nom = echange.getRequestURI().getPath().substring("/fichiers/".length());
        Path chemin = dossier == null ? null : dossier.resolve(nom).normalize();
        synchronized (this) {
            telechargements.merge(nom, 1, Integer::sum);
        }
        if (chemin == null || !chemin.startsWith(dossier) || !Files.isRegularFile(chemin)) {
            repondre(echange, 404, "{}");
            return;
        }
        byte[] octets = Files.readAllBytes(chemin);
        echange.getResponseHeaders().set("content-type", "application/vnd.android.package-archive");
        echange.sendResponseHeaders(200, octets.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(octets);
        }
    }

    private static void repondre(HttpExchange echange, int code, String json) throws IOException {
        byte[] octets = json.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
        echange.sendResponseHeaders(code, octets.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(octets);
        }
    }

    private static Map<String, String> parametres(HttpExchange echange) {
        Map<String, String> resultat = new HashMap<>();
        String requete = echange.getRequestURI().getRawQuery();
        if (requete == null) return resultat;
        for (String paire : requete.split("&")) {
            int egal = paire.indexOf('=');
            if (egal <= 0) continue;
            resultat.put(URLDecoder.decode(paire.substring(0, egal), StandardCharsets.UTF_8),
                    URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8));
        }
        return resultat;
    }

    private static long nombre(String texte, long defaut) {
        try {
            return texte == null ? defaut : Long.parseLong(texte);
        } catch (NumberFormatException e) {
            return defaut;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8787;
        Path dossier = null;
        List<String> jetons = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--dossier": dossier = Path.of(args[i + 1]).toAbsolutePath().normalize(); break;
                case "--jeton": jetons.addAll(List.of(args[i + 1].split(","))); break;
                default: throw new IllegalArgumentException("option inconnue : " + args[i]);
            }
        }
        DowenServer serveur = new DowenServer(port, dossier);
        jetons.forEach(serveur::ajouterJeton);
        System.out.println("serveur Dowen (stand-in) sur http://localhost:" + serveur.port()
                + ", jetons " + jetons + ", fichiers " + dossier);
    }
}
