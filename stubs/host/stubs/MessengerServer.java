/*
 * Stand-in (stubs/) for the messenger server, written from the app's own callers. It keeps the
 * accounts (by phone, with the token given at sign-in, the Nauta address of mail users, user name
 * and password hash), who has whom as a contact, and the messages and files waiting for a user.
 * It answers the app's requests over both transports:
 * - direct: one TCP port; a request is the JSON up to the client's end of output (for a file, the
 *   JSON line and then the file's bytes); the answer is one MessengerResponse. A download answers
 *   8 ASCII digits of length and the bytes. The idle command keeps the socket, on which messages
 *   (r_type 0) and contacts who joined (r_type 1) are pushed, each ended by the trigger line.
 * - mail: requests are mails to its mailbox (From: the user, Subject: the request's uuid, first
 *   part the JSON, a file as an attachment); answers and messages are mails to the user with the
 *   headers the app searches for.
 */
package stubs;

import com.alvator.nautamessenger.Communication.Protocol.Requests.MessengerRequest;
import com.alvator.nautamessenger.Communication.Protocol.Requests.RequestActions.RequestAction;
import com.alvator.nautamessenger.Communication.Protocol.Responses.MessengerResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Two daemon threads feed one synchronized handle(): the TCP thread starts a thread for each
 * accepted socket to run serve(), and the mailbox thread polls the service inbox every 100 ms,
 * flags each mail it reads as deleted and expunges them after the pass. The message and contact
 * actions find the caller by token or, for mail, by sender address, and change the shared
 * accounts, files and per-phone queues. Messages and join notices go out through deliver() or
 * announce(): as a mail to accounts with a Nauta address, otherwise as a push on the idle socket,
 * and into the waiting queue when there is no account or no socket. A queue is emptied when that
 * phone opens its idle connection or, for mail users, signs in through signIn(). By mail, answers
 * are sent only for the two logins and the two contact actions.
 */
public class MessengerServer {

    public static final String MAILBOX = "servicio@nmserver.nauta.cu";
    public static final int PORT = 7070;
    static final String IDLE_START = "{\"idle\":\"", IDLE_END = "\"}", TRIGGER = ".END.";

    public static class Account {
        public String phone, token, mail, user, passwordHash;
        public final Set<String> contacts = Collections.synchronizedSet(new LinkedHashSet<String>());
    }

    /** Accounts by phone. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Pushes waiting for a phone that has no account or no idle connection yet. */
    private final Map<String, List<Map<String, String>>> waiting = new ConcurrentHashMap<>();
    private final Map<String, OutputStream> idle = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final MailServer mail;
    private final ServerSocket serverSocket;
    private volatile boolean running = true;

    public MessengerServer(MailServer mail) throws IOException {
        this.mail = mail;
        mail.addAccount(MAILBOX, "servicio");
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket.setReuseAddress(true);
        Thread tcp = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket s = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "messenger-tcp");
        tcp.setDaemon(true);
        tcp.start();
        Thread mailbox = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    readMailbox();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "messenger-mailbox");
        mailbox.setDaemon(true);
        mailbox.start();
    }

    public void stop() throws IOException {
        running = false;
        serverSocket.close();
        for (OutputStream out : idle.values())
            out.close();
    }

    /** The security hash the app computes for a verified phone (AES with its placeholder key). */
    public static String securityHash(String phone) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(phone.getBytes(StandardCharsets.UTF_8)));
    }

    /** Whether the phone's idle connection is up. */
    public boolean online(String phone) {
        return idle.containsKey(phone);
    }

    /** Drops the idle connections, as when the server goes away for a while. */
    public void dropIdleConnections() throws IOException {
        for (String phone : new ArrayList<>(idle.keySet()))
            idle.remove(phone).close();
    }

    // ---- direct transport ----

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String first = readLine(in);
            if (first.startsWith(IDLE_START)) {
                Account a = byToken(first.substring(IDLE_START.length(), first.length() - IDLE_END.length()));
                if (a == null) {
                    s.close();
                    return;
                }
                idle.put(a.phone, out);
                List<Map<String, String>> queued = waiting.remove(a.phone);
                if (queued != null)
                    for (Map<String, String> push : queued)
                        push(a, push);
                while (in.read() >= 0) {
                    // the connection stays until the client leaves
                }
                idle.remove(a.phone, out);
                return;
            }
            MessengerRequest request = gson.fromJson(first, MessengerRequest.class);
            if (request.Action == RequestAction.ACTION_DOWNLOAD_FILE) {
                byte[] file = files.get(request.parameters.get("filename"));
                if (file != null) {
                    out.write(String.format("%08d", file.length).getBytes(StandardCharsets.US_ASCII));
                    out.write(file);
                }
                s.close();
                return;
            }
            byte[] file = null;
            if (request.parameters.get("attsize") != null) {
                file = new byte[Integer.parseInt(request.parameters.get("attsize"))];
                int read = 0;
                while (read < file.length) {
                    int n = in.read(file, read, file.length - read);
                    if (n < 0)
                        break;
                    read += n;
                }
            }
            MessengerResponse response = handle(request, null, file);
            out.write(gson.toJson(response).getBytes(StandardCharsets.UTF_8));
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n')
            line.write(b);
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private synchronized void push(Account to, Map<String, String> params) {
        OutputStream out = idle.get(to.phone);
        if (out == null) {
            queue(to.phone, params);
            return;
        }
        try {
            String json = gson.toJson(new MessengerResponse(true, 0, "", params, RequestAction.ACTION_GET_MESSAGES));
            out.write((json + "\n" + TRIGGER + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            idle.remove(to.phone);
            queue(to.phone, params);
        }
    }

    private void queue(String phone, Map<String, String> params) {
        List<Map<String, String>> list = waiting.get(phone);
        if (list == null)
            waiting.put(phone, list = Collections.synchronizedList(new ArrayList<Map<String, String>>()));
        list.add(params);
    }

    // ---- mail transport ----

    private void readMailbox() {
        try {
            MailFolder inbox = mail.inbox(MAILBOX);
            for (StoredMessage stored : inbox.getNonDeletedMessages()) {
                stored.setFlag(Flags.Flag.DELETED, true);
                MimeMessage m = stored.getMimeMessage();
                String from = ((InternetAddress) m.getFrom()[0]).getAddress();
                String json;
                byte[] file = null;
                Object content = m.getContent();
                if (content instanceof Multipart) {
                    Multipart mp = (Multipart) content;
                    json = mp.getBodyPart(0).getContent().toString();
                    for (int i = 1; i < mp.getCount(); i++) {
                        BodyPart part = mp.getBodyPart(i);
                        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
                            file = readAll(part.getInputStream());
                    }
                } else {
                    json = content.toString();
                }
                MessengerRequest request = gson.fromJson(json.trim(), MessengerRequest.class);
                MessengerResponse response = handle(request, from, file);
                if (response != null && (request.Action == RequestAction.ACTION_LOGIN2 || request.Action == RequestAction.ACTION_LOGIN
                        || request.Action == RequestAction.ACTION_SYNC_CONTACTS || request.Action == RequestAction.ACTION_GET_UNSYNCED_CONTACTS)) {
                    String type = request.Action == RequestAction.ACTION_SYNC_CONTACTS || request.Action == RequestAction.ACTION_GET_UNSYNCED_CONTACTS ? "NewContacts" : "Response";
                    sendMail(from, m.getSubject(), type, response, null, null);
                }
            }
            inbox.expunge();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void sendMail(String to, String uuid, String type, MessengerResponse response, String fileName, byte[] file) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
        m.setFrom(new InternetAddress(MAILBOX));
        m.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to));
        m.setSubject("NautaMessenger");
        m.setHeader("X-Nm-Cdserviceidentifiername", "NautaMessenger");
        m.setHeader("X-Nm-Nautamessengermessagetype", type);
        if (uuid != null)
            m.setHeader("X-Nm-Nautamessengeruuid", uuid);
        String json = gson.toJson(response);
        if (file == null) {
            m.setText(json, "UTF-8");
        } else {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(json, "UTF-8");
            text.setDisposition(Part.INLINE);
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(file, "application/octet-stream")));
            attachment.setFileName(fileName);
            attachment.setDisposition(Part.ATTACHMENT);
            attachment.setContentID("<" + fileName + ">");
            MimeMultipart multipart = new MimeMultipart("mixed");
            multipart.addBodyPart(text);
            multipart.addBodyPart(attachment);
            m.setContent(multipart);
        }
        m.saveChanges();
        mail.inbox(to).store(m);
    }

    // ---- the actions ----

    private Account byToken(String token) {
        if (token != null)
            for (Account a : accounts.values())
                if (token.equals(a.token))
                    return a;
        return null;
    }

    private Account sender(Map<String, String> p, String fromMail) {
        Account a = byToken(p.get("auth_token"));
        if (a == null && fromMail != null)
            for (Account b : accounts.values())
                if (fromMail.equalsIgnoreCase(b.mail))
                    return b;
        return a;
    }

    private static MessengerResponse error(RequestAction action, int code, String text) {
        return new MessengerResponse(false, code, text, new HashMap<String, String>(), action);
    }

    private static MessengerResponse ok(RequestAction action, Map<String, String> params) {
        return new MessengerResponse(true, 0, "", params, action);
    }

    synchronized MessengerResponse handle(MessengerRequest request, String fromMail, byte[] file) throws Exception {
        Map<String, String> p = request.parameters == null ? new HashMap<String, String>() : request.parameters;
        RequestAction action = request.Action;
        Map<String, String> answer = new HashMap<>();
        switch (action) {
            case ACTION_LOGIN2: {
                String phone = p.get("phone"), hash = p.get("security_hash");
                if (phone == null || hash == null || !securityHash(phone).equals(hash.replaceAll("\\s", "")))
                    return error(action, 3, "El teléfono no está verificado");
                Account a = signIn(phone, fromMail);
                answer.put("user_auth", a.token);
                answer.put("phone", phone);
                return ok(action, answer);
            }
            case ACTION_LOGIN: {
                Account a = accounts.get(String.valueOf(p.get("login")));
                if (a == null || a.passwordHash == null)
                    return error(action, 1, "La cuenta no ha sido activada");
                if (!a.passwordHash.equals(p.get("password")))
                    return error(action, 2, "Teléfono o contraseña incorrectos");
                signIn(a.phone, fromMail);
                answer.put("user_auth", a.token);
                answer.put("phone", a.phone);
                return ok(action, answer);
            }
            case ACTION_CREATE_USER: {
                String phone = p.get("phone"), user = p.get("user"), password = p.get("password");
                if (phone == null || user == null || user.isEmpty() || password == null)
                    return error(action, 4, "Faltan datos de la cuenta");
                Account existing = accounts.get(phone);
                if (existing != null && existing.passwordHash != null)
                    return error(action, 5, "Ya existe una cuenta con ese teléfono");
                String nauta = p.get("nautauser");
                Account a = signIn(phone, nauta != null && !nauta.isEmpty() ? nauta : fromMail);
                a.user = user;
                a.passwordHash = password;
                answer.put("phone", phone);
                return ok(action, answer);
            }
            case ACTION_SEND_MESSAGE: {
                Account from = sender(p, fromMail);
                if (from == null)
                    return error(action, 6, "Usuario no autorizado");
                String to = p.get("to"), type = p.get("msgtype");
                if (to == null || type == null)
                    return error(action, 4, "Faltan datos del mensaje");
                Map<String, String> push = new HashMap<>();
                push.put("r_type", "0");
                push.put("from", from.phone);
                push.put("phone", to);
                push.put("msgtype", type);
                push.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                if (type.equals("text")) {
                    push.put("preview", p.get("body"));
                } else {
                    if (file == null)
                        return error(action, 4, "Falta el archivo");
                    String name = "F" + UUID.randomUUID().toString().replace("-", "") + (type.equals("image") ? ".jpg" : type.equals("video") ? ".3gp" : ".mp3");
                    files.put(name, file);
                    push.put("preview", name);
                    push.put("filesize", String.valueOf(file.length));
                }
                deliver(to, push);
                return ok(action, answer);
            }
            case ACTION_SYNC_CONTACTS:
            case ACTION_GET_UNSYNCED_CONTACTS: {
                Account a = sender(p, fromMail);
                if (a == null)
                    return error(action, 6, "Usuario no autorizado");
                if (p.get("contacts") != null) {
                    List<Map<String, Object>> contacts = gson.fromJson(p.get("contacts"), new TypeToken<List<Map<String, Object>>>() {
                    }.getType());
                    for (Map<String, Object> c : contacts)
                        a.contacts.add(String.valueOf(c.get("contact_data")));
                }
                List<String> phones = new ArrayList<>(), mails = new ArrayList<>();
                synchronized (a.contacts) {
                    for (String c : a.contacts)
                        if (accounts.containsKey(c) && !c.equals(a.phone)) {
                            phones.add(c);
                            mails.add(accounts.get(c).mail == null ? "" : accounts.get(c).mail);
                        }
                }
                answer.put("phone", a.phone);
                answer.put("unsynced_contacts", gson.toJson(phones));
                answer.put("unsynced_contacts_mails", gson.toJson(mails));
                return ok(action, answer);
            }
            case ACTION_DELETE_ACCOUNT: {
                for (Account a : new ArrayList<>(accounts.values()))
                    if (fromMail != null && fromMail.equalsIgnoreCase(a.mail))
                        accounts.remove(a.phone);
                return null;
            }
            default:
                return error(action, 7, "Acción desconocida");
        }
    }

    /** Finds or makes the phone's account, hands it what waited for it and tells its peers. */
    private Account signIn(String phone, String fromMail) throws Exception {
        Account a = accounts.get(phone);
        boolean isNew = a == null;
        if (isNew) {
            a = new Account();
            a.phone = phone;
            a.token = UUID.randomUUID().toString();
            accounts.put(phone, a);
        }
        if (fromMail != null)
            a.mail = fromMail;
        if (a.mail != null) {
            List<Map<String, String>> queued = waiting.remove(phone);
            if (queued != null)
                for (Map<String, String> push : queued)
                    deliver(phone, push);
        }
        if (isNew)
            for (Account peer : accounts.values())
                if (peer != a && peer.contacts.contains(phone))
                    announce(peer, a);
        return a;
    }

    private void announce(Account peer, Account joined) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("phone", peer.phone);
        if (peer.mail != null) {
            params.put("unsynced_contacts", gson.toJson(Collections.singletonList(joined.phone)));
            params.put("unsynced_contacts_mails", gson.toJson(Collections.singletonList(joined.mail == null ? "" : joined.mail)));
            sendMail(peer.mail, null, "NewContacts", ok(RequestAction.ACTION_GET_UNSYNCED_CONTACTS, params), null, null);
        } else {
            Map<String, String> contact = new HashMap<>();
            contact.put("contact_data", joined.phone);
            contact.put("contact_name", joined.user == null ? joined.phone : joined.user);
            params.put("r_type", "1");
            params.put("unsynced_contacts", gson.toJson(contact));
            push(peer, params);
        }
    }

    private void deliver(String to, Map<String, String> push) throws Exception {
        Account a = accounts.get(to);
        if (a == null) {
            queue(to, push);
        } else if (a.mail != null) {
            String name = push.get("msgtype").equals("text") ? null : push.get("preview");
            sendMail(a.mail, null, "NewMessage", ok(RequestAction.ACTION_GET_MESSAGES, push), name, name == null ? null : files.get(name));
        } else {
            push(a, push);
        }
    }
}
