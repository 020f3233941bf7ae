/*
 * Singleton that owns the XMPP connection of the user's account and the traffic with companion
 * computers. login and logoutJingle run on worker threads, move status through logging in, logged
 * in, logging out and logged out, and broadcast the outcome. connect registers two listeners:
 * presences from other resources of the same account are cached and passed to the PresenceHandler,
 * and message bodies are parsed as JsonCommands. Each command is routed by id to FileSystem, to a
 * thread waiting in createVirtualChannels, or to the file browser as a broadcast. sendXmpp sends
 * each outgoing command.
 */
package com.welletro.pocketcloudfull.jingle;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.welletro.pocketcloudfull.Aux;
import com.welletro.pocketcloudfull.R;
import com.welletro.pocketcloudfull.fileoperations.FileSystem;
import com.welletro.pocketcloudfull.helper.CommonDb;
import com.welletro.pocketcloudfull.helper.DataBaseHelper;
import com.welletro.pocketcloudfull.helper.LogWrapper;
import com.welletro.pocketcloudfull.json.JsonCommand;
import com.welletro.pocketcloudfull.secure.Crypto;
import com.welletro.pocketcloudfull.services.AutoDiscovery;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The chat (XMPP) session of the user's account. The companion program on each of the user's
 * computers signs in to the same account under its own resource, announces itself in its presence
 * and answers the JsonCommands sent to its full address.
 *
 * The server is the account's domain on port 5222 unless the CommonDb keys "Jingle Server Host"
 * and "Jingle Server Port" name another.
 */
public class JingleWrapper {
    /**
     * CommonDb keys that override the server host and port used by connect.
     */
    public static final String SERVER_HOST = "Jingle Server Host";
    public static final String SERVER_PORT = "Jingle Server Port";
    public static final String ACTION_CONNECTION = "com.welletro.pocketcloudfull.services.jingleservice.connection";
    public static final String ACTION_PRESENCE = "com.welletro.pocketcloudfull.services.jingleservice.presence";
    public static final String ACTION_FILEBROWSER = "com.welletro.pocketcloudfull.services.jingleservice.filebrowser";
    /**
     * Stop codes carried in ACTION_CONNECTION broadcasts: 0 after sign-in, -1 after a failed
     * sign-in and -9 after sign-out.
     */
    public static final int STOP_LOGGED_IN = 0, STOP_LOGGED_OUT = -9, STOP_LOGIN_FAILED = -1;

    /**
     * Session states whose values index STATUS_NAMES, so they have to stay 0 to 3 in this order.
     */
    private static final int LOGGED_OUT = 0, LOGGING_IN = 1, LOGGED_IN = 2, LOGGING_OUT = 3;
    private static final String[] STATUS_NAMES = { "logged out", "logging in", "logged in", "logging out" };
    /**
     * Resource this client signs in under; companions use their own resources on the same account.
     */
    private static final String RESOURCE = "pocketcloud";
    private static JingleWrapper INSTANCE = null;

    /** Receives each companion's presence; AutoDiscovery is the one. */
    public interface PresenceHandler {
        void onPresence(String fullJid, boolean available, String status);
    }

    /**
     * Volatile because worker threads change it while other threads read it; the moves into
     * LOGGING_IN and LOGGING_OUT happen under the instance lock.
     */
    private volatile int status = LOGGED_OUT;
    /**
     * Always the application context, so the singleton never holds on to an activity.
     */
    private Context context;
    private XMPPTCPConnection connection;
    private String currentUsername, currentPassword;
    /**
     * Last presence per companion full address, in arrival order. It is cleared on each connect
     * and also serves as the lock that orders handler registration against incoming presences.
     */
    private final Map<String, Presence> presences = new LinkedHashMap<String, Presence>();
    private PresenceHandler presenceHandler;
    /**
     * Full address of the companion whose channel opened last; FileSystem reads it without
     * locking, hence volatile.
     */
    private volatile String channelUri;
    private final Object channelLock = new Object();
    /**
     * Address awaiting a command 40 answer, or null when none is awaited; guarded by channelLock.
     */
    private String pendingChannel;

    public static synchronized JingleWrapper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JingleWrapper();
        }
        return INSTANCE;
    }

    public synchronized void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Signs in on a worker thread. Null user or password means the stored account; given ones are
     * stored once the sign-in succeeds. The outcome is broadcast on ACTION_CONNECTION and the
     * matching runnable, when given with a handler, is posted.
     */
    public void login(final String user, final String password, Context ctx, final Handler handler,
            final Runnable onLoggedIn, final Runnable onFailed) {
        // A null ctx keeps the context set earlier, which the worker needs for storage and
        // broadcasts.
        if (ctx != null) {
            setContext(ctx);
        }
        synchronized (this) {
            // A call while signing in or signed in is ignored, and neither runnable is posted.
            if (status == LOGGING_IN || status == LOGGED_IN) {
                return;
            }
            status = LOGGING_IN;
        }
        new Thread("jingle-login") {
            @Override
            public void run() {
                // The given values are used only when both are present; if either is null, the
                // stored account is decrypted instead. For example, a user with a null password
                // signs in as the stored account.
                boolean given = user != null && password != null;
                String u = given ? user : stored(CommonDb.GOOGLE_USERNAME);
                String p = given ? password : stored(CommonDb.GOOGLE_PASSWORD);
                try {
                    connect(u, p);
                    // Given credentials are stored, encrypted, only after the server has accepted
                    // them.
                    if (given) {
                        CommonDb.setKeyValueString(context, CommonDb.GOOGLE_USERNAME, Crypto.encrypt(u));
                        CommonDb.setKeyValueString(context, CommonDb.GOOGLE_PASSWORD, Crypto.encrypt(p));
                    }
                    currentUsername = u;
                    currentPassword = p;
                    status = LOGGED_IN;
                    LogWrapper.i("Signed in as " + u);
                    broadcastConnection(STOP_LOGGED_IN, 0, 0);
                    // Discovery starts only after a successful sign-in.
                    context.startService(new Intent(context, AutoDiscovery.class));
                    post(handler, onLoggedIn);
                } catch (Exception e) {
                    LogWrapper.e("Sign-in failed: " + e);
                    // Drops any half-open connection before going back to logged out, so a later
                    // login starts from scratch.
                    shutdown();
                    status = LOGGED_OUT;
                    broadcastConnection(STOP_LOGIN_FAILED, R.string.jingle_login_failed, R.string.jingle_login_failed_t);
                    post(handler, onFailed);
                }
            }
        }.start();
    }

    private void connect(String user, String password) throws Exception {
        // Missing credentials, such as nothing stored or a failed decryption, fail here like any
        // other sign-in failure.
        if (user == null || password == null) {
            throw new Exception("No account");
        }
        String local = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
        String domain = user.contains("@") ? user.substring(user.indexOf('@') + 1) : "gmail.com";
        // The stored host and port override the domain and 5222; a stored port that is not a
        // number makes the sign-in fail.
        String host = CommonDb.getKeyValueString(context, SERVER_HOST, domain);
        int port = Integer.parseInt(CommonDb.getKeyValueString(context, SERVER_PORT, "5222"));
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(domain)
                .setHostAddress(InetAddress.getByName(host))
                .setPort(port)
                .setUsernameAndPassword(local, password)
                .setResource(RESOURCE)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build();
        XMPPTCPConnection conn = new XMPPTCPConnection(config);
        // Presences from a previous session are cleared before the new connection can deliver any.
        synchronized (presences) {
            presences.clear();
        }
        // Listeners are added before connecting, so no early stanza is missed.
        conn.addSyncStanzaListener(presenceListener, StanzaTypeFilter.PRESENCE);
        conn.addAsyncStanzaListener(messageListener, StanzaTypeFilter.MESSAGE);
        // Stored before connecting, so the listeners can compare against it and shutdown can close
        // it if connect or login throws.
        connection = conn;
        // Throws on a network or authentication failure, which login turns into STOP_LOGIN_FAILED.
        conn.connect().login();
    }

    private String stored(String key) {
        try {
            // Any exception from reading or decrypting yields null.
            return Crypto.decrypt(CommonDb.getKeyValueString(context, key));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Signs out on a worker thread; every discovered computer turns offline and ACTION_CONNECTION
     * carries stop code -9.
     */
    public void logoutJingle(final Handler handler, final Runnable afterLogout, final Runnable onFailed) {
        synchronized (this) {
            // When already signed out or signing out, afterLogout is just posted. A logout during
            // sign-in is allowed and goes ahead.
            if (status == LOGGED_OUT || status == LOGGING_OUT) {
                post(handler, afterLogout);
                return;
            }
            status = LOGGING_OUT;
        }
        new Thread("jingle-logout") {
            @Override
            public void run() {
                try {
                    // Only RuntimeExceptions are caught. The state below is reset even when
                    // disconnecting failed, so both onFailed and afterLogout can be posted.
                    shutdown();
                } catch (RuntimeException e) {
                    LogWrapper.e("Sign-out failed: " + e);
                    post(handler, onFailed);
                }
                currentUsername = null;
                currentPassword = null;
                // Clearing the channel makes later FileSystem fetches fail until a new channel
                // opens.
                channelUri = null;
                status = LOGGED_OUT;
                // Without a context, nothing is marked offline or broadcast.
                if (context != null) {
                    DataBaseHelper.setOfflineAllComputers(context);
                    broadcastConnection(STOP_LOGGED_OUT, R.string.jingle_logged_out, R.string.jingle_logged_out_t);
                    context.sendBroadcast(new Intent(ACTION_PRESENCE));
                }
                post(handler, afterLogout);
            }
        }.start();
    }

    private void shutdown() {
        // The field is cleared before disconnecting, so sendXmpp and the listeners see no
        // connection during teardown.
        XMPPTCPConnection conn = connection;
        connection = null;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private static void post(Handler handler, Runnable runnable) {
        // Nothing is posted unless both the handler and the runnable are given.
        if (handler != null && runnable != null) {
            handler.post(runnable);
        }
    }

    private void broadcastConnection(int stopCode, int message, int title) {
        Intent intent = new Intent(ACTION_CONNECTION);
        // Message and title are string resource ids, 0 when there is none, as after sign-in.
        intent.putExtra(Aux.JINGLE_STOP_CODE, stopCode);
        intent.putExtra(Aux.JINGLE_MESSAGE, message);
        intent.putExtra(Aux.JINGLE_MESSAGE_TITLE, title);
        context.sendBroadcast(intent);
    }

    public boolean isLoggedIn() {
        return status == LOGGED_IN;
    }

    public boolean isLoggedOut() {
        return status == LOGGED_OUT;
    }

    public boolean isLoggingOut() {
        return status == LOGGING_OUT;
    }

    public boolean isLoggedInOrIsLoggingIn() {
        return status == LOGGED_IN || status == LOGGING_IN;
    }

    public String getStatusString() {
        return STATUS_NAMES[status];
    }

    /** The signed-in account, else the stored one. */
    public String getCurrentUsername() {
        // When not signed in, falls back to the stored account, or to null if no context has been
        // set.
        return isLoggedIn() ? currentUsername : (context == null ? null : stored(CommonDb.GOOGLE_USERNAME));
    }

    public String getCurrentPassword() {
        return isLoggedIn() ? currentPassword : (context == null ? null : stored(CommonDb.GOOGLE_PASSWORD));
    }

    /** Sends a JsonCommand text to a companion's full address. */
    public void sendXmpp(String uri, String json) {
        XMPPTCPConnection conn = connection;
        // When not signed in, the message is dropped with a log line, and callers get no error.
        if (conn == null || !conn.isAuthenticated()) {
            LogWrapper.e("Not signed in; dropped message to " + uri);
            return;
        }
        try {
            // An invalid address or a send error is logged and the message dropped.
            Message message = conn.getStanzaFactory().buildMessageStanza()
                    .to(JidCreate.from(uri)).setBody(json).build();
            conn.sendStanza(message);
        } catch (Exception e) {
            LogWrapper.e("Sending to " + uri + " failed: " + e);
        }
    }

    /**
     * Opens the virtual channel to the companion at uri (command 40) and waits up to ten seconds
     * for its answer; FileSystem fetches files over the channel opened last.
     */
    public void createVirtualChannels(String uri) {
        // Holding channelLock lets only one channel request wait at a time; wait releases it so
        // the message listener can record the answer.
        synchronized (channelLock) {
            pendingChannel = uri;
            sendXmpp(uri, new JsonCommand(40, 0, "").toJsonString());
            long deadline = System.currentTimeMillis() + 10000L;
            try {
                // The loop covers spurious wakeups and stops once the answer clears pendingChannel
                // or ten seconds pass. Math.max keeps each timeout at least 1 ms, since wait(0)
                // would block without limit.
                while (pendingChannel != null && System.currentTimeMillis() < deadline) {
                    channelLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            // On timeout the request is cancelled, so a late answer is ignored; channelUri keeps
            // its earlier value.
            if (pendingChannel != null) {
                LogWrapper.e("No virtual channel to " + uri);
                pendingChannel = null;
            }
        }
    }

    public String getChannelUri() {
        return channelUri;
    }

    /** Hands each known and each new companion presence to the handler; null stops that. */
    public void setPresenceHandler(PresenceHandler handler) {
        // With the presences lock held, a presence arriving now is reported either in the replay
        // or afterwards, never lost.
        synchronized (presences) {
            presenceHandler = handler;
            if (handler != null) {
                for (Presence presence : presences.values()) {
                    // Replays the cached presences, so a handler set after sign-in still learns of
                    // every known computer.
                    handler.onPresence(presence.getFrom().toString(), presence.isAvailable(), presence.getStatus());
                }
            }
        }
    }

    private final StanzaListener presenceListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            XMPPTCPConnection conn = connection;
            Presence presence = (Presence) stanza;
            // Keeps only presences from other resources of the signed-in account; ones with no
            // sender, from this client itself or from another account are ignored.
            if (conn == null || presence.getFrom() == null || presence.getFrom().equals(conn.getUser())
                    || !presence.getFrom().asBareJid().equals(conn.getUser().asBareJid())) {
                return;
            }
            synchronized (presences) {
                // Keyed by full address, so a newer presence replaces the cached one.
                presences.put(presence.getFrom().toString(), presence);
                if (presenceHandler != null) {
                    presenceHandler.onPresence(presence.getFrom().toString(), presence.isAvailable(), presence.getStatus());
                }
            }
        }
    };

    private final StanzaListener messageListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            Message message = (Message) stanza;
            // Messages without a body or a sender are ignored.
            if (message.getBody() == null || message.getFrom() == null) {
                return;
            }
            String from = message.getFrom().toString();
            // The body is parsed as JsonCommand text, and its command id decides the route.
            JsonCommand command = new JsonCommand(message.getBody());
            switch (command.getCmdId()) {
                // File chunk replies go to FileSystem's queue, handed over on this listener's
                // thread.
                case 30:
                    FileSystem.getInstance().onChunk(command.getData());
                    break;
                case 40:
                    synchronized (channelLock) {
                        // Only an answer from the address being waited for opens the channel; any
                        // other command 40 is ignored.
                        if (from.equals(pendingChannel)) {
                            channelUri = from;
                            pendingChannel = null;
                            channelLock.notifyAll();
                        }
                    }
                    break;
                // These replies are broadcast whole, together with the sender's address, for the
                // file browser screens.
                case 16:
                case 17:
                case 25:
                case 44:
                    Intent intent = new Intent(ACTION_FILEBROWSER);
                    intent.putExtra("FILE_BROWSER_RETUNED_FILES", message.getBody());
                    intent.putExtra(Aux.JINGE_REMOTE_MACHINE_URI, from);
                    context.sendBroadcast(intent);
                    break;
                default:
                    // Any other id is only logged.
                    LogWrapper.w("Unhandled reply from " + from + ": " + message.getBody());
            }
        }
    };
}
