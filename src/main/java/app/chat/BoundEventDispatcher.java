/*
 * Sends a payload to a listener through GenerationalExecutor, behind two guards. The task is
 * dropped if the executor was invalidated after posting. It is also dropped if, at run time, the
 * binding supplied by current no longer names the same room and generation that were given at
 * publish time.
 */
package app.chat;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class BoundEventDispatcher {
    public final GenerationalExecutor dispatcher;
    public final Function0 current;

    public BoundEventDispatcher(GenerationalExecutor dispatcher, Function0 current) {
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(current, "current");
        this.dispatcher = dispatcher;
        this.current = current;
    }

    /**
     * A null listener means nothing is posted, because post returns early on a null value.
     * Otherwise the listener arrives in deliver as bound.
     */
    public final void publishIfCurrent(String roomId, long generation, Function1 listener, Map payload) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(payload, "payload");
        // Delivers the payload only while the current binding still matches the room and generation.
        final class DeliverIfCurrent extends Lambda implements Function1 {
            public DeliverIfCurrent() {
                super(1);
            }

            public final void deliver(Function1 bound) {
                Intrinsics.checkNotNullParameter(bound, "bound");
                // The binding is read when the task runs, not when it is posted. So a payload
                // posted for room "r1" at generation 2 is dropped if the binding has since moved
                // to generation 3.
                RoomBinding binding = (RoomBinding) current.invoke();
                if (Intrinsics.areEqual(binding.getRoomId(), roomId) && binding.getGeneration() == generation) {
                    bound.invoke(payload);
                }
            }

            @Override
            public Object invoke(Object o) {
                deliver((Function1) o);
                return Unit.INSTANCE;
            }
        }
        // The listener is the value handed to the action and DeliverIfCurrent is the action, so
        // the listener is invoked only after both checks pass.
        this.dispatcher.post(listener, new DeliverIfCurrent());
    }

    /**
     * Pairs a room id, which may be null as hashCode allows, with a generation; equality needs
     * both to match.
     */
    public static final class RoomBinding {
        public final String roomId;
        public final long generation;

        public RoomBinding(String roomId, long generation) {
            this.roomId = roomId;
            this.generation = generation;
        }

        public final long getGeneration() {
            return generation;
        }

        public final String getRoomId() {
            return roomId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RoomBinding)) {
                return false;
            }
            RoomBinding other = (RoomBinding) o;
            if (!Intrinsics.areEqual(roomId, other.roomId)) {
                return false;
            }
            return generation == other.generation;
        }

        public int hashCode() {
            return (roomId == null ? 0 : roomId.hashCode()) * 31 + Long.hashCode(generation);
        }

        public String toString() {
            return "RoomBinding(roomId=" + roomId + ", generation=" + generation + ")";
        }
    }
}
