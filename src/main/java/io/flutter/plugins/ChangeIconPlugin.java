/*
 * Switches the launcher icon by toggling activity aliases on request from Dart. The plugin stores
 * the application context when attached and registers a handler on the "com.yinse/change_icon"
 * channel. On "changeAppIcon" the handler enables the one alias whose suffix equals the appId
 * argument, disables all the others, then replies true.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ChangeIconPlugin implements FlutterPlugin {
    /**
     * Set in onAttachedToEngine and read by the handler, so the handler relies on attachment
     * having happened first.
     */
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // 附加到 Flutter 引擎时初始化 context
        context = flutterPluginBinding.getApplicationContext();

        FlutterEngine flutterEngine = flutterPluginBinding.getFlutterEngine();
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();

        MethodChannel channel = new MethodChannel(dartExecutor, "com.yinse/change_icon");

        // 设置 MethodCallHandler
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("changeAppIcon")) {
                    // 启用 appId 对应的图标别名，禁用其余别名
                    String appId = call.argument("appId");

                    PackageManager myPackageManager = context.getPackageManager();

                    // Each suffix is appended to a fixed package name to form the component class
                    // name, so every entry has to name an existing component; ".MainActivity" is
                    // handled the same way as the others.
                    List<String> aliasList = Arrays.asList(
                        ".MainActivity",
                        ".AppIcon2",
                        ".AppIcon3",
                        ".AppIcon4",
                        ".AppIcon5",
                        ".AppIcon6",
                        ".App_icon_holiday1",
                        ".App_icon_holiday2",
                        ".App_icon_holiday3",
                        ".App_icon_holiday4",
                        ".App_icon_holiday5",
                        ".App_icon_holiday6",
                        ".App_icon_holiday7"
                    );

                    for (int i = 0; i < aliasList.size(); i++) {
                      ComponentName myComponentName = new ComponentName(
                        context.getApplicationContext(),
                        "com.example.qysqclient" + aliasList.get(i)
                      );

                      // Every alias passes DONT_KILL_APP and gets an explicit state on every
                      // call, so an earlier choice never lingers.
                      if (Objects.equals(appId, aliasList.get(i))) {
                        myPackageManager.setComponentEnabledSetting(
                        myComponentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                      } else {
                        myPackageManager.setComponentEnabledSetting(
                        myComponentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                      }
                    }

                    // The reply is sent only after all thirteen components have been given their
                    // state.
                    result.success(true);
                }
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

    }
}
