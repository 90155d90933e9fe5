/*
 * Stands in for the IM service (its servers and the client SDK an app links), which can't be had
 * here. In-process, with real state: the accounts the live API issues (app key, user id, token),
 * the logged-in clients, chat rooms with their members and history, and custom messages (an event
 * name and string extensions) delivered to the logged-in clients they are addressed to.
 * sendToRoom and sendToUser send as any user, as the service's server-side send does; they
 * return how many connections the message reached.
 */
package im;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImService {
    public static final int OK = 0;
    public static final int AUTH_FAILED = 401;
    public static final int NOT_LOGGED_IN = 403;
    public static final String ROOM = "chatroom";
    public static final String SINGLE = "single";

    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, List<Message>> history = new HashMap<>();
    private static final List<Client> online = new ArrayList<>();
    private static long lastId;

    private ImService() {
    }

    public static synchronized void registerAccount(String appKey, String userId, String token) {
        tokens.put(appKey + "/" + userId, token);
    }

    public static int sendToRoom(String appKey, String fromUserId, String roomId, String event, Map<String, String> exts) {
        return send(appKey, fromUserId, ROOM, roomId, event, exts);
    }

    public static int sendToUser(String appKey, String fromUserId, String toUserId, String event, Map<String, String> exts) {
        return send(appKey, fromUserId, SINGLE, toUserId, event, exts);
    }

    private static int send(String appKey, String from, String chatType, String to, String event, Map<String, String> exts) {
        boolean room = ROOM.equals(chatType);
        Message message;
        List<Client> reached = new ArrayList<>();
        synchronized (ImService.class) {
            message = new Message("m" + (++lastId), chatType, from, to, event, new LinkedHashMap<>(exts), System.currentTimeMillis());
            if (room) {
                history.computeIfAbsent(appKey + "/" + to, k -> new ArrayList<>()).add(message);
            }
            for (Client client : online) {
                if (appKey.equals(client.appKey) && (room ? client.rooms.contains(to) : to.equals(client.userId))) {
                    reached.add(client);
                }
            }
        }
        // Delivered outside the service's lock, on the sender's thread.
        for (Client client : reached) {
            client.listener.onMessage(message);
        }
        return reached.size();
    }

    public interface Listener {
        void onMessage(Message message);
    }

    public static final class Message {
        public final String id;
        public final String chatType;
        public final String from;
        public final String to;
        public final String event;
        public final Map<String, String> exts;
        public final long createdAt;

        Message(String id, String chatType, String from, String to, String event, Map<String, String> exts, long createdAt) {
            this.id = id;
            this.chatType = chatType;
            this.from = from;
            this.to = to;
            this.event = event;
            this.exts = exts;
            this.createdAt = createdAt;
        }
    }

    /** One app's connection to the service. */
    public static final class Client {
        final Listener listener;
        final Set<String> rooms = new HashSet<>();
        String appKey;
        String userId;

        public Client(Listener listener) {
            this.listener = listener;
        }

        public int login(String appKey, String userId, String token) {
            synchronized (ImService.class) {
                if (token == null || !token.equals(tokens.get(appKey + "/" + userId))) {
                    return AUTH_FAILED;
                }
                online.remove(this);
                rooms.clear();
                this.appKey = appKey;
                this.userId = userId;
                online.add(this);
                return OK;
            }
        }

        public int renewToken(String token) {
            synchronized (ImService.class) {
                if (!online.contains(this)) {
                    return NOT_LOGGED_IN;
                }
                return token.equals(tokens.get(appKey + "/" + userId)) ? OK : AUTH_FAILED;
            }
        }

        public int logout() {
            synchronized (ImService.class) {
                if (!online.remove(this)) {
                    return NOT_LOGGED_IN;
                }
                rooms.clear();
                return OK;
            }
        }

        public boolean isLoggedIn() {
            synchronized (ImService.class) {
                return online.contains(this);
            }
        }

        public int joinRoom(String roomId) {
            synchronized (ImService.class) {
                if (!online.contains(this)) {
                    return NOT_LOGGED_IN;
                }
                rooms.add(roomId);
                return OK;
            }
        }

        public int leaveRoom(String roomId) {
            synchronized (ImService.class) {
                rooms.remove(roomId);
                return online.contains(this) ? OK : NOT_LOGGED_IN;
            }
        }

        /** The room's last count messages, oldest first. */
        public List<Message> roomHistory(String roomId, int count) {
            synchronized (ImService.class) {
                List<Message> all = history.getOrDefault(appKey + "/" + roomId, new ArrayList<>());
                return new ArrayList<>(all.subList(Math.max(0, all.size() - count), all.size()));
            }
        }
    }
}
