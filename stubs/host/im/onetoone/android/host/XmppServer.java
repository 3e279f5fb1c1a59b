/*
 * Stand-in replacement for the messenger's XMPP server (domain messenger.example, port 5222), part of
 * the MessengerServer stand-in for the tests and the start. A small tolerant XML reader on a socket
 * that STARTTLS turns into TLS (with MessengerServer's certificate). It offers the SASL mechanism
 * DUDU (base64 of "<user id>\0<key>", the key that user.auth.jabber issued), then resource binding,
 * session and an empty roster; it sends presence to the other online users, routes chat messages
 * with a <history xmlns="x:dudu:history" id=.../> carrying the stored message's id and echoes that
 * id from messenger.example to the sender under the sender's packet id; it relays lastread and chat
 * states, answers pings, and returns an error stanza for an unknown recipient.
 */
package im.onetoone.android.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

class XmppServer implements Runnable {
    private static final String DOMAIN = MessengerServer.DOMAIN;
    private final MessengerServer store;
    private final ServerSocket server = new ServerSocket();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicLong streams = new AtomicLong();
    private final Thread acceptor;

    XmppServer(MessengerServer store) throws IOException {
        this.store = store;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5222));
        acceptor = thread(this, "xmpp-accept");
    }

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void run() {
        try {
            while (true) thread(new Session(server.accept()), "xmpp-session");
        } catch (IOException closed) {
            // stopped
        }
    }

    void stop(boolean closeStreams) {
        try {
            server.close();
            acceptor.join(2000);   // the port is free again only once accept() has returned
        } catch (IOException | InterruptedException ignored) {
        }
        for (Session s : sessions) {
            if (closeStreams) s.send("</stream:stream>");   // a closed stream, so that clients do not reconnect to the next server
            s.close();
        }
    }

    boolean online(String user) {
        for (Session s : sessions) if (s.available && user.equals(s.user)) return true;
        return false;
    }

    /** Sends to the session bound to a full jid, or else to every session of the user. */
    private void route(String to, String xml) {
        List<Session> targets = new ArrayList<>();
        for (Session s : sessions) if (to.equals(s.jid)) targets.add(s);
        if (targets.isEmpty()) for (Session s : sessions) if (s.jid != null && bare(to).equals(s.user + "@" + DOMAIN)) targets.add(s);
        for (Session s : targets) s.send(xml);
    }

    /** Delivers a stored message that did not come over XMPP (a test's message). */
    void deliver(MessengerServer.Msg m) {
        route(m.to + "@" + DOMAIN, "<message type='chat' id='" + m.id + "' from='" + m.from + "@" + DOMAIN + "' to='" + m.to + "@" + DOMAIN
                + "'><body>" + esc(m.text) + "</body>" + history(m.id) + "</message>");
    }

    private static String history(String id) {
        return "<history xmlns='x:dudu:history' id='" + esc(id) + "'/>";
    }

    private static String bare(String jid) {
        return jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unesc(String s) {
        Matcher m = Pattern.compile("&(#x?)?(\\w+);").matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(2), c;
            if (m.group(1) != null) c = new String(Character.toChars(Integer.parseInt(name, m.group(1).length() == 2 ? 16 : 10)));
            else c = name.equals("lt") ? "<" : name.equals("gt") ? ">" : name.equals("amp") ? "&" : name.equals("quot") ? "\"" : name.equals("apos") ? "'" : m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        return m.appendTail(out).toString();
    }

    /** An element as read: attributes unescaped, text kept as it came (escaped). */
    static final class El {
        private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<El> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        El parent;

        El(String tag) {
            name = tag.split("[\\s/]", 2)[0];
            for (Matcher m = ATTR.matcher(tag); m.find(); ) attrs.put(m.group(1), unesc(m.group(2) != null ? m.group(2) : m.group(3)));
        }

        El child(String name) {
            for (El k : kids) if (k.name.equals(name)) return k;
            return null;
        }

        String text() {
            return unesc(text.toString());
        }

        String xml() {
            StringBuilder b = new StringBuilder("<").append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
            b.append('>').append(text);
            for (El k : kids) b.append(k.xml());
            return b.append("</").append(name).append('>').toString();
        }
    }

    private final class Session implements Runnable {
        private final Socket socket;
        private Reader in;
        private Writer out;
        private boolean secure;
        private El current;
        volatile String user, jid;
        volatile boolean available;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                sessions.add(this);
                read();
            } catch (IOException gone) {
                // the client went away
            } finally {
                sessions.remove(this);
                close();
                if (available) {
                    available = false;
                    if (!online(user)) broadcast(false);
                }
            }
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /** Reads tags and text; hands on each complete child of the stream; a stream header restarts. */
        private void read() throws IOException {
            for (int c; (c = in.read()) != -1; ) {
                if (c != '<') {
                    if (current != null) current.text.append((char) c);
                    continue;
                }
                StringBuilder tag = new StringBuilder();
                char quote = 0;
                while ((c = in.read()) != -1 && (quote != 0 || c != '>')) {
                    if (quote == 0 && (c == '"' || c == '\'')) quote = (char) c;
                    else if (c == quote) quote = 0;
                    tag.append((char) c);
                }
                String t = tag.toString().trim();
                // Element names are matched with their prefix as written and namespaces are never
                // resolved, unlike a conforming XML parser; any tag opening with ? or ! is
                // dropped.
                if (c == -1 || t.startsWith("?") || t.startsWith("!")) continue;
                if (t.startsWith("/")) {
                    if (current == null) return;          // </stream:stream>
                    El done = current;
                    current = done.parent;
                    if (current == null) stanza(done);
                    continue;
                }
                El e = new El(t);
                if (e.name.equals("stream:stream")) {
                    current = null;
                    open();
                } else if (current != null) {
                    e.parent = current;
                    current.kids.add(e);
                    if (!t.endsWith("/")) current = e;
                } else if (t.endsWith("/")) {
                    stanza(e);
                } else {
                    current = e;
                }
            }
        }

        private void open() {
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='" + DOMAIN
                    + "' id='s" + streams.incrementAndGet() + "' version='1.0'><stream:features>"
                    + (secure ? "" : "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>")
                    + (user == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>DUDU</mechanism></mechanisms>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
                    + "</stream:features>");
        }

        private void stanza(El e) throws IOException {
            // A stanza that arrives before its step is done, such as a message before binding or a
            // second auth, is silently dropped, where a standard XMPP server answers with a
            // not-authorized error.
            if (e.name.equals("starttls") && !secure) starttls();
            else if (e.name.equals("auth") && user == null) auth(e);
            else if (e.name.equals("iq")) iq(e);
            else if (e.name.equals("message") && jid != null) message(e);
            else if (e.name.equals("presence") && jid != null) presence(e);
        }

        /** Goes on over TLS on the same socket; the client then opens a new stream. */
        private synchronized void starttls() throws IOException {
            send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
            SSLSocket tls = (SSLSocket) MessengerServer.tls().getSocketFactory()
                    .createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
            tls.setUseClientMode(false);
            in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(tls.getOutputStream(), StandardCharsets.UTF_8);
            secure = true;
        }

        private void auth(El e) {
            String[] parts = {};
            try {
                parts = new String(Base64.getMimeDecoder().decode(e.text().trim()), StandardCharsets.UTF_8).split("\0");
            } catch (IllegalArgumentException notBase64) {
                // refused below
            }
            String who = parts.length < 2 ? "" : parts[parts.length - 2].split("@")[0];
            if ("DUDU".equals(e.attrs.get("mechanism")) && parts.length >= 2 && store.checkKey(who, parts[parts.length - 1])) {
                user = who;
                send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            } else {
                send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            }
        }

        private void iq(El e) {
            String type = e.attrs.get("type");
            // Iq results and errors are dropped, and no iq is routed on to another address, unlike
            // a standard server, which routes them by their to attribute.
            if (!"get".equals(type) && !"set".equals(type)) return;
            El query = e.kids.isEmpty() ? null : e.kids.get(0);
            String ns = query == null ? "" : String.valueOf(query.attrs.get("xmlns"));
            String result = "<iq type='result' id='" + esc(e.attrs.get("id")) + "'";
            if (user != null && ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
                El resource = query.child("resource");
                jid = user + "@" + DOMAIN + "/" + (resource == null || resource.text().trim().isEmpty() ? "s" + streams.get() : resource.text().trim());
                send(result + "><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(jid) + "</jid></bind></iq>");
            } else if (jid != null && ns.equals("jabber:iq:roster")) {
                // The roster is always empty, unlike a standard server, which returns the user's
                // stored contacts.
                send(result + "><query xmlns='jabber:iq:roster'/></iq>");
            } else if ((jid != null && ns.equals("urn:ietf:params:xml:ns:xmpp-session")) || ns.equals("urn:xmpp:ping")) {
                send(result + "/>");
            } else {
                send("<iq type='error' id='" + esc(e.attrs.get("id")) + "'>" + (query == null ? "" : query.xml())
                        + "<error code='503' type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
        }

        private void message(El e) {
            String to = e.attrs.get("to"), id = e.attrs.get("id");
            String[] peer = to == null ? new String[] {"", ""} : bare(to).split("@", 2);
            if (peer.length < 2 || !peer[1].equals(DOMAIN) || !store.exists(peer[0])) {
                send("<message type='error' from='" + esc(to) + "' to='" + esc(jid) + "' id='" + esc(id) + "'>" + history(id)
                        + "<error code='404' type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
                return;
            }
            e.attrs.put("from", jid);
            El body = e.child("body");
            if (body == null) {                          // lastread, chat states
                route(to, e.xml());
                return;
            }
            String historyId = store.addMessage(user, peer[0], body.text()).id;
            e.kids.removeIf(k -> k.name.equals("history"));
            e.kids.add(new El("history xmlns='x:dudu:history' id='" + historyId + "'"));
            route(to, e.xml());
            send("<message type='chat' from='" + DOMAIN + "' to='" + esc(jid) + "' id='" + esc(id) + "'>" + history(historyId) + "</message>");
        }

        private void presence(El e) {
            String type = e.attrs.get("type");
            // Directed presence and subscription types are dropped, and presence goes to every
            // other online user with no subscription check, unlike a standard server, which routes
            // directed presence and honours subscriptions.
            if (e.attrs.containsKey("to") || (type != null && !type.equals("unavailable"))) return;
            boolean on = type == null;
            if (on && !available) {
                for (Session s : sessions) if (s.available && !user.equals(s.user)) send(presenceXml(s.jid, jid, true));
            }
            available = on;
            if (on || !online(user)) broadcast(on);
        }

        private void broadcast(boolean on) {
            for (Session s : sessions) if (s != this && s.available && !user.equals(s.user)) s.send(presenceXml(jid, s.jid, on));
        }

        private String presenceXml(String from, String to, boolean on) {
            return "<presence from='" + esc(from) + "' to='" + esc(to) + "'" + (on ? "/>" : " type='unavailable'/>");
        }
    }
}
