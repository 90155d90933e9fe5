/*
 * Carries a numeric code together with a message, as an unchecked IllegalStateException.
 */
package live.session;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class LiveSessionException extends IllegalStateException {
   public final int code;
   @NotNull
   public final String message;

   public LiveSessionException(int code, @NotNull String message) {
      super(message);
      Intrinsics.checkNotNullParameter(message, "message");
      this.code = code;
      this.message = message;
   }

   public final int getCode() {
      return this.code;
   }

   /**
    * Returns the stored field, which the constructor checked as non-null, so the message is never
    * null.
    */
   @NotNull
   public String getMessage() {
      return this.message;
   }
}
