/*
 * Exposes ECAS authentication operations to a Cordova web app. execute maps the JavaScript action
 * name to a PluginAction and dispatches to one handler per action. Each handler checks its
 * JSONArray arguments and reports bad input as JSON error objects from ErrorBuilder; otherwise it
 * hands the work to the shared ECASClient, whose callbacks reach JavaScript through
 * PluginCallbackHandler or an inline handler. Successful results are wrapped by JSONDataBuilder
 * under a data key. Interactive login inflates a web view overlay on the activity's content view,
 * which stays until a result, an exception or a cancel removes it.
 */
package eu.europa.ec.ecasmobile.client.cordova.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import eu.europa.ec.ecasmobile.client.ECASClient;
import eu.europa.ec.ecasmobile.client.ECASMobile;
import eu.europa.ec.ecasmobile.client.R;
import eu.europa.ec.ecasmobile.client.util.Logger;
import eu.europa.ec.ecasmobile.client.util.StringUtils;
import eu.europa.ec.ecasmobile.client.view.ECASWebView;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECASMobilePlugin extends CordovaPlugin {

    private static final String TAG = ECASMobilePlugin.class.getSimpleName();
    /**
     * Fetched once when the class loads and shared by every call and every plugin instance, so the
     * configured base URL used as a fallback comes from this single client.
     */
    private static final ECASClient ECAS_CLIENT = ECASMobile.getECASMobileClient();

    /**
     * Returns true whenever the action name resolves, even when the handler has already reported
     * an error. The real outcome goes through callbackContext, sometimes later from another
     * thread. Cordova treats false as an unrecognised action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Resolution is an exact, case-sensitive match on the JavaScript name; an unknown or null
        // name yields null.
        PluginAction pluginAction = PluginAction.resolve(action);
        if (pluginAction != null) {

            if (pluginAction.equals(PluginAction.REQUEST_DESKTOP_PROXY_TICKET)) {

                requestDesktopProxyTicket(args, callbackContext);
            } else if (pluginAction.equals(PluginAction.REQUEST_ECAS_MOBILE_APP_AUTHENTICATION)) {

                requestECASMobileAppAuthentication(args, callbackContext);
            } else if (pluginAction.equals(PluginAction.VALIDATE_SERVICE_TICKET)) {

                validateServiceTicket(args, callbackContext);
            } else if (pluginAction.equals(PluginAction.REQUEST_ECAS_AUTHENTICATION)) {

                requestECASAuthentication(callbackContext);
            } else if (pluginAction.equals(PluginAction.IS_ECAS_MOBILE_INSTALLED)) {

                isECASMobileInstalled(callbackContext);
            }

            return true;
        } else {
            Logger.d(TAG, "Unable to resolve action with name (%s)", action);
            return false;
        }

    }

    /**
     * Completes the callback at once: success with no payload if the app check passes, otherwise
     * an error carrying a plain string rather than a JSON object.
     */
    private void isECASMobileInstalled(CallbackContext callbackContext) {
    	
    	if (ECASMobile.isECASMobileAppInstalled(cordova.getActivity())) {
    		callbackContext.success();
    	} else {
    		callbackContext.error("ECAS Mobile not installed on this device");
    	}	
    }
    
    /**
     * Shows an ECAS login page over the Cordova content and resolves callbackContext when the
     * page's result handler fires or the user presses close. All view work is posted to the UI
     * thread, because Android views may only be touched there.
     */
    private void requestECASAuthentication(final CallbackContext callbackContext) {
    	
    	final Context context  = cordova.getActivity();
    	cordova.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
		    	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// android.R.id.content is the activity's content frame, the parent that receives
				// the overlay.
				final ViewGroup rootContainer = (ViewGroup) cordova.getActivity().findViewById(android.R.id.content);
				
				// With attachToRoot true, inflate adds the layout to rootContainer and returns
				// rootContainer itself. So rootView is the content frame and later findViewById
				// calls search the whole content tree, which is why removal targets the inflated
				// ecas_webview_container by id.
				final View rootView = layoutInflater.inflate(R.layout.activity_ecasweb_view_authentication, rootContainer, true);
				final Button btnCancel = (Button) rootView.findViewById(R.id.button_close);
				ECASWebView ecasWebView = (ECASWebView) rootView.findViewById(R.id.webView);
				
				// listen for the ECASWebView page loading events
				final IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_COMPLETED.getEvent());
				intentFilter.addAction(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_START.getEvent());
				
				// The wait indicator is driven by page-loading broadcasts from ECASWebView. A load
				// start shows it and a load completion hides it. The receiver is unregistered when
				// the overlay is removed.
				final BroadcastReceiver waitReceiver = new BroadcastReceiver() {
					
					@Override
					public void onReceive(Context context, Intent intent) {
						// Intents with no action are ignored, and an action matching neither event
						// changes nothing.
						if(StringUtils.isNotEmptyOrNull(intent.getAction())) {							
							if (intent.getAction().equals(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_COMPLETED.getEvent())) {
								Logger.d(TAG, "Received event: %s, trigger hide", intent.getAction());
								hideWait();
							} else if (intent.getAction().equals(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_START.getEvent())) {
								Logger.d(TAG, "Received event: %s, trigger wait", intent.getAction());
								showWait();
							}
						}
					}
					
					private void showWait() {
						Logger.d(TAG, "Showing wait");
						displayWait(true);
					}
					
					private void hideWait() {
						Logger.d(TAG, "Hiding wait");
						displayWait(false);
					}
					
					private void displayWait(boolean show) {
						// The wait container is looked up on each event; if the layout has none,
						// the visibility change is skipped.
						if (rootView.findViewById(R.id.waitContainer) != null) {
							rootView.findViewById(R.id.waitContainer).setVisibility(show ? View.VISIBLE : View.GONE);
						}
					}
					
				};
				// Registered before loading starts, so the first load-start broadcast can reach
				// it. Each path below that removes the overlay also unregisters this receiver.
				LocalBroadcastManager.getInstance(context).registerReceiver(waitReceiver, intentFilter);
			
				
				btnCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Cancel removes the overlay and stops listening before it rejects with
						// the AUTHENTICATION_CANCELLED error object.
						rootContainer.removeView(rootView.findViewById(R.id.ecas_webview_container));
						LocalBroadcastManager.getInstance(context).unregisterReceiver(waitReceiver);
						callbackContext.error(ErrorBuilder.buildCancelMessage());
					}
				});
				
				// The handler completes the callback and tears down the overlay.
				// processValidationError and connection errors other than an unsupported scheme
				// are routed through processException, so they share its teardown.
				ecasWebView.loadECASProtectedResource(new ECASClient.ECASResultCallbackHandler() {
					
					@Override
					public void processData(Map<String, String> resolvedParams) {
						// Success is sent before the overlay is removed; the payload has the form
						// {"data": resolvedParams}.
						callbackContext.success(JSONDataBuilder.build(resolvedParams));
						rootContainer.removeView(rootView.findViewById(R.id.ecas_webview_container));
						LocalBroadcastManager.getInstance(context).unregisterReceiver(waitReceiver);
					}
					
					@Override
					public void processConnectionError(int statusCode) {
						// ERROR_UNSUPPORTED_SCHEME only shows a toast. The callback is not completed
						// and the overlay stays open. Any other status is treated as an exception.
						if (statusCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
							Toast.makeText(context, R.string.on_mobile_toast_message, Toast.LENGTH_LONG).show();
						} else {
							processException(new Exception("Unexpected statuscode: " + statusCode));
						}
					}
					
					@Override
					public void processException(Exception exception) {
						callbackContext.error(ErrorBuilder.buildExceptionMessage(exception));
						rootContainer.removeView(rootView.findViewById(R.id.ecas_webview_container));
						LocalBroadcastManager.getInstance(context).unregisterReceiver(waitReceiver);
					}
					
					@Override
					public void processValidationError() {
						processException(new Exception("Ticket validation failed"));
					}
				});
				
			}
    		
		});
    }
    
    private void validateServiceTicket(JSONArray args, CallbackContext context) {
        Logger.d(TAG, "Validating service ticket");

        if (args.length() < 2 || args.length() > 3) {
            context.error(ErrorBuilder.buildInvalidParameters(args));
        } else {
            try {
                String serviceTicket = args.getString(0);
                String service = args.getString(1);
                String eCASBaseUrl = null;
                if (args.length() == 3) {
                    eCASBaseUrl = args.getString(2);
                }

                if (StringUtils.isEmptyOrNull(eCASBaseUrl)) {
                    eCASBaseUrl = ECAS_CLIENT.getProperties().getBaseUrl();
                }

                if(StringUtils.isEmptyOrNull(serviceTicket)) {
                    //invalid serviceTicket param
                    context.error(ErrorBuilder.buildInvalidParameterMessage(0, "Service Ticket"));
                } else if (StringUtils.isEmptyOrNull(service) ||
                        Uri.parse(service) == null) {
                    //invalid service uri
                    context.error(ErrorBuilder.buildInvalidParameterMessage(1, "Service"));
                } else {
                    // The validation result comes back through PluginCallbackHandler. The
                    // application context is passed rather than the activity.
                    ECAS_CLIENT.validate(cordova.getActivity().getApplicationContext(),
                            serviceTicket, Uri.parse(service), Uri.parse(eCASBaseUrl),
                            new PluginCallbackHandler(context));
                }
            } catch (JSONException e) {
                context.error(ErrorBuilder.buildExceptionMessage(e));
            }
        }

    }

    /**
     * Takes exactly one argument, the callback URL, and starts authentication through the ECAS
     * Mobile app on Cordova's thread pool.
     */
    private void requestECASMobileAppAuthentication(JSONArray args, CallbackContext context) {
        Logger.d(TAG, "Requesting ECAS Mobile App authentication");
        if (args.length() != 1) {
            context.error(ErrorBuilder.buildInvalidParameters(args));
        } else {
            try {
                String callbackUrlString = args.getString(0);
                if (StringUtils.isEmptyOrNull(callbackUrlString)) {
                    //invalid parameter
                    context.error(ErrorBuilder.buildInvalidParameterMessage(0, "Callback url"));
                } else {
                    final Uri callbackUrl = Uri.parse(callbackUrlString);
                    if (callbackUrl == null) {
                        //invalid parameter
                        context.error(ErrorBuilder.buildInvalidParameterMessage(0, "Callback URL"));
                    } else {
                        //valid start
                        cordova.getThreadPool().submit(new Runnable() {
                            @Override
                            public void run() {
                                ECAS_CLIENT.requestECASMobileAppAuthentication(
                                        cordova.getActivity().getApplicationContext(),
                                        callbackUrl
                                );

                            }
                        });
                        // Success is reported as soon as the task is submitted, so it only means
                        // the request was started. The authentication outcome does not come back
                        // through this callback context.
                        context.success();
                    }
                }

            } catch (JSONException e) {
                context.error(ErrorBuilder.buildExceptionMessage(e));
            }
        }
    }

    /**
     * Takes exactly [desktopPGT, service], and both must be non-empty. The ticket result reaches
     * JavaScript through PluginCallbackHandler. Unlike validation, the client is called directly
     * on the calling thread and gets no Android context.
     */
    private void requestDesktopProxyTicket(JSONArray args, CallbackContext context) {
        Logger.d(TAG, "Requesting Desktop Proxy Ticket");
        if (args.length() != 2) {
            context.error(ErrorBuilder.buildInvalidParameters(args));
        } else {
            try {
                String desktopPGT = args.getString(0);
                String service = args.getString(1);

                if (StringUtils.isEmptyOrNull(desktopPGT)) {
                    //empty parameter
                    context.error(ErrorBuilder.buildInvalidParameterMessage(0, "Desktop PGT"));
                } else if (StringUtils.isEmptyOrNull(service)) {
                    //invalid parameter
                    context.error(ErrorBuilder.buildInvalidParameterMessage(1, "Service URL"));
                } else {
                    Uri serviceUri = Uri.parse(service);

                    if (serviceUri == null) {
                        context.error(ErrorBuilder.buildInvalidParameterMessage(1, "Service URL"));
                    } else {
                        //valid params
                        ECAS_CLIENT.requestDesktopProxyTicket(
                                desktopPGT,
                                serviceUri,
                                new PluginCallbackHandler(context));
                    }
                }
            } catch (JSONException e) {
                context.error(ErrorBuilder.buildExceptionMessage(e));
            }
        }
    }

    /**
     * Adapts ECASClient results to one CallbackContext. Data becomes a success wrapped under data,
     * and every failure becomes an EXCEPTION error object whose message describes the cause.
     */
    private class PluginCallbackHandler implements ECASClient.ECASResultCallbackHandler {

        private CallbackContext callbackContext;

        public PluginCallbackHandler(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void processData(Map<String, String> resolvedParams) {
            callbackContext.success(JSONDataBuilder.build(resolvedParams));
        }

        @Override
        public void processConnectionError(int statusCode) {
            // The status code is folded into the message, so 401 gives "Validation failed,
            // received statusCode: 401". The same text is used for both validation and proxy
            // ticket requests.
            callbackContext.error(ErrorBuilder.buildExceptionMessage(
                    new Exception("Validation failed, received statusCode: " + statusCode)));
        }

        @Override
        public void processException(Exception e) {
            callbackContext.error(ErrorBuilder.buildExceptionMessage(e));
        }

        @Override
        public void processValidationError() {
            callbackContext.error(ErrorBuilder.buildExceptionMessage(
                    new Exception("Failed to validate service ticket")));
        }
    }

    private static class JSONDataBuilder {

        /**
         * Builds {"data": {...}} from the map entries. If building throws, the EXCEPTION error
         * object is returned in its place, and the caller still passes it to success.
         */
        public static JSONObject build(Map<String, String> resolvedParams) {
            JSONObject result = new JSONObject();
            try {
                result.accumulate("data", new JSONObject(resolvedParams));
            } catch (JSONException e) {
                Logger.e(TAG, e);
                result = ErrorBuilder.buildExceptionMessage(e);
            }

            return result;
        }
    }

    /**
     * Builds the JSON error objects sent to JavaScript, each with an error code string under
     * "error". A JSONException while building is only logged, and the partly filled object is
     * still returned.
     */
    static final class ErrorBuilder {

        /**
         * For args ["a", "b", "c"] this yields
         * {"error":"INVALID_PARAMETERS","params":{"PARAM0":"a","PARAM1":"b","PARAM2":"c"}}; an
         * empty array gives an empty params object.
         */
        public static JSONObject buildInvalidParameters(JSONArray args) {
            JSONObject errorMessage = new JSONObject();
            try {
                errorMessage.accumulate("error", "INVALID_PARAMETERS");
                JSONObject params = new JSONObject();
                for(int i = 0; i < args.length(); i ++) {
                    params.accumulate("PARAM"+ i, args.getString(i));
                }

                errorMessage.accumulate("params", params);
            } catch (JSONException e) {
                Logger.e(TAG, e);
            }

            return errorMessage;
        }

        public static JSONObject buildExceptionMessage(Exception e) {
            JSONObject errorMessage = new JSONObject();
            try {
                errorMessage.accumulate("error", "EXCEPTION");
                // Only the message is kept, not the stack or type. With org.json, a null message
                // leaves the "exception" key out.
                errorMessage.accumulate("exception", e.getMessage());
            } catch (JSONException e1) {
                Logger.e(TAG, e1);
            }

            return errorMessage;
        }

        /**
         * index is the position in the JavaScript argument array and code holds a readable
         * parameter name. For example, (1, "Service") gives
         * {"error":"INVALID_PARAMETER","index":1,"code":"Service"}.
         */
        public static JSONObject buildInvalidParameterMessage(int index, String parameterName) {
            JSONObject errorMessage = new JSONObject();
            try {
                errorMessage.accumulate("error", "INVALID_PARAMETER");
                errorMessage.accumulate("index", index);
                errorMessage.accumulate("code", parameterName);
            } catch (JSONException e) {
                Logger.e(TAG, e);
            }

            return errorMessage;
        }

        /**
         * Within this class it is used only when the user closes the authentication overlay.
         */
        public static JSONObject buildCancelMessage() {
            JSONObject errorMessage = new JSONObject();
            try {
                errorMessage.accumulate("error", "AUTHENTICATION_CANCELLED");
                
            } catch (JSONException e1) {
                Logger.e(TAG, e1);
            }
            return errorMessage;
        }
    }

    /**
     * Maps JavaScript action names to handlers. These name strings are the contract with the
     * JavaScript side; note that IS_ECAS_MOBILE_INSTALLED is called as isECASMobileAppInstalled.
     */
    private enum PluginAction {

        REQUEST_ECAS_AUTHENTICATION("requestECASAuthentication"),
        REQUEST_ECAS_MOBILE_APP_AUTHENTICATION("requestECASMobileAppAuthentication"),
        REQUEST_DESKTOP_PROXY_TICKET("requestDesktopProxyTicket"),
        VALIDATE_SERVICE_TICKET("validateServiceTicket"),
        IS_ECAS_MOBILE_INSTALLED("isECASMobileAppInstalled");

        private String name;

        private PluginAction(String name) {
            this.name = name;
        }

        /**
         * Linear scan over values(). equals is called on the stored name, so a null action matches
         * nothing and returns null, which execute reports as an unknown action.
         */
        public static PluginAction resolve(String action) {
			for (PluginAction pluginAction : PluginAction.values()) {
				if (pluginAction.getName().equals(action)) {
					return pluginAction;
				}
			}
            return null;
        }


        public String getName() {
            return name;
        }
    }
}
