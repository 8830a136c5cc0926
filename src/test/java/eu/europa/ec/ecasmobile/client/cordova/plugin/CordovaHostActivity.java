package eu.europa.ec.ecasmobile.client.cordova.plugin;

import android.os.Bundle;

import eu.europa.ec.ecasmobile.client.TestSupport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;

/**
 * A Cordova app: its config.xml (src/test/res/xml) declares the plugin as plugin.xml does. The
 * answers that would reach the JavaScript side are kept by callback id.
 */
public class CordovaHostActivity extends CordovaActivity {

    private final Map<String, PluginResult> answers = new ConcurrentHashMap<>();
    private int calls;

    /** As a Cordova app's main activity does. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                answers.put(callbackId, result);
            }
        };
    }

    /** Sends the action as the JavaScript bridge would; gives the callback id. */
    public String send(String action, String jsonArgs) {
        String callbackId = "ECASMobile" + ++calls;
        appView.getPluginManager().exec("ECASMobile", action, callbackId, jsonArgs);
        return callbackId;
    }

    public PluginResult answer(String callbackId) throws InterruptedException {
        TestSupport.await(() -> answers.containsKey(callbackId));
        return answers.get(callbackId);
    }

    public PluginResult call(String action, String jsonArgs) throws InterruptedException {
        return answer(send(action, jsonArgs));
    }
}
