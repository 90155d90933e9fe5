/*
 * Keeps each canvas with at most one owner and each owner with at most one canvas, both compared by
 * identity. claim hands a canvas to an owner and says who held that canvas before and which canvas
 * the owner held before; release frees an owner's canvas.
 */
package app.rtc;

import java.util.IdentityHashMap;

public final class CanvasRegistry {
    private final IdentityHashMap<Object, Object> canvasByOwner = new IdentityHashMap<>();
    private final IdentityHashMap<Object, Object> ownerByCanvas = new IdentityHashMap<>();

    /** The outcome of a claim: the canvas's previous owner and the owner's previous canvas. */
    public static final class Claim {
        private final Object owner;
        private final Object canvas;

        Claim(Object owner, Object canvas) {
            this.owner = owner;
            this.canvas = canvas;
        }

        public Object getOwner() {
            return owner;
        }

        public Object getCanvas() {
            return canvas;
        }
    }

    public Claim claim(Object owner, Object canvas) {
        Object previousOwner = ownerByCanvas.put(canvas, owner);
        Object previousCanvas = canvasByOwner.put(owner, canvas);
        if (previousOwner != null && previousOwner != owner) {
            canvasByOwner.remove(previousOwner);
        }
        if (previousCanvas != null && previousCanvas != canvas) {
            ownerByCanvas.remove(previousCanvas);
        }
        return new Claim(previousOwner, previousCanvas);
    }

    public void release(Object owner) {
        Object canvas = canvasByOwner.remove(owner);
        if (canvas != null) {
            ownerByCanvas.remove(canvas);
        }
    }

    public Object canvasOf(Object owner) {
        return canvasByOwner.get(owner);
    }
}
