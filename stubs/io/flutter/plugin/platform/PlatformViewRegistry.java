// Stand-in for the Flutter embedding (not served by the registries): the view factories by view
// type. The Dart side creates and disposes views by id (createView, disposeView); each created view
// is shown in the host activity's frame, where the Flutter view would place it.
package io.flutter.plugin.platform;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private ViewGroup hostView;

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    public void setHostView(ViewGroup hostView) {
        this.hostView = hostView;
    }

    public PlatformView createView(int viewId, String viewTypeId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null || hostView == null || views.containsKey(viewId)) {
            throw new IllegalStateException("cannot create platform view " + viewId + " of " + viewTypeId);
        }
        PlatformView view = factory.create(hostView.getContext(), viewId, args);
        views.put(viewId, view);
        View content = view.getView();
        if (content != null && content.getParent() == null) {
            hostView.addView(content, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view == null) {
            return;
        }
        View content = view.getView();
        view.dispose();
        if (content != null && content.getParent() == hostView) {
            hostView.removeView(content);
        }
    }

    public void disposeAll() {
        for (Integer id : new ArrayList<>(views.keySet())) {
            disposeView(id);
        }
    }
}
