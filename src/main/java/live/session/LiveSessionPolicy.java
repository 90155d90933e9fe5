/*
 * Checks whether an entered session is ready for its chat.
 */
package live.session;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public abstract class LiveSessionPolicy {
   public static final boolean isLiveSessionReady(@NotNull LiveEnterSession session) {
      Intrinsics.checkNotNullParameter(session, "session");
      // A null chat passes outright; otherwise the mode must be "live" and the IM token, user id
      // and channel must all be non-blank, so preset mode always fails.
      return session.getChat() == null || Intrinsics.areEqual(session.getChat().getMode(), "live") && !StringsKt.isBlank(session.getImToken()) && !StringsKt.isBlank(session.getImUserId()) && !StringsKt.isBlank(session.getImChannel());
   }
}
