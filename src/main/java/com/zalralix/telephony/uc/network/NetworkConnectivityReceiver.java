/*
 * Logs the device's network state each time a connectivity broadcast arrives. It asks
 * ConnectivityManager for the active network and always writes one summary line for it. For Wi-Fi
 * it adds connection and DHCP details, and for the mobile types it adds operator and radio
 * technology. It also tags a background event as none, wifi or mobile. Other network types get
 * only the summary line. The whole of onReceive sits in one try block, so a failing system call is
 * logged rather than thrown out of the receiver.
 */
package com.zalralix.telephony.uc.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zalralix.telephony.uc.logging.Log;

/**
 * A broadcast receiver that logs when network connectivity changes
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {
    
    private static final String LOG_TAG = "NetworkConnectivityReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null active network, with nothing connected, is handled by the first branch. Any
            // failure in these lookups is caught at the bottom.
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connMgr.getActiveNetworkInfo();
            
            if (network == null) {
                Log.con(LOG_TAG, "No active network.");
                Log.d(LOG_TAG, "No active network");
                Log.event(Log.EventTag.BACKGROUND, "network,none");
            } else {                
                // The extras fall back to false when the broadcast omits them. A missing reason is
                // concatenated as the text "null", and so is a missing extra info.
                Log.con(LOG_TAG, network.getTypeName() + " " + network.getSubtypeName()
                    + " : DState=" + network.getDetailedState()
                    + " State=" + network.getState()
                    + " Discon=" + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                    + " Failover=" + intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false)
                    + " Reason=" + intent.getStringExtra(ConnectivityManager.EXTRA_REASON)
                    + " Extras=" + network.getExtraInfo());
                
                // Only TYPE_WIFI and the five mobile types below get detail and an event. Any
                // other type stops after the summary line.
                if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifi.getConnectionInfo();
                    // Each part is appended only when non-null, so a missing DhcpInfo still yields
                    // "Wifi: Info=..." rather than an exception.
                    DhcpInfo dhcp = wifi.getDhcpInfo();

                    StringBuilder msg = new StringBuilder();
                    msg.append("Wifi:");
                    if (info != null) {
                        msg.append(" Info=");
                        msg.append(info.toString());
                    }
                    if (dhcp != null) {
                        msg.append(" DHCP=");
                        msg.append(dhcp.toString());
                    }
                    
                    Log.con(LOG_TAG, msg.toString());
                    Log.event(Log.EventTag.BACKGROUND, "network,wifi");
                } else if (network.getType() == ConnectivityManager.TYPE_MOBILE
                        || network.getType() == ConnectivityManager.TYPE_MOBILE_DUN
                        || network.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI
                        || network.getType() == ConnectivityManager.TYPE_MOBILE_MMS
                        || network.getType() == ConnectivityManager.TYPE_MOBILE_SUPL) {
                    
                    TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    StringBuilder msg = new StringBuilder();
                    msg.append("Mobile:");
                    // Without a TelephonyManager the message stays as just "Mobile:", and the
                    // event is still logged.
                    if (teleMgr != null) {
                        msg.append(" Operator=");
                        msg.append(teleMgr.getNetworkOperatorName());
                        msg.append(",");
                        msg.append(teleMgr.getNetworkOperator());
                        msg.append(" Data=");
                        // The raw radio-type code is turned into a readable label through the
                        // table below.
                        msg.append(getNetworkTypeName(teleMgr.getNetworkType()));
                    }
                    
                    Log.con(LOG_TAG, msg.toString());
                    Log.event(Log.EventTag.BACKGROUND, "network,mobile");
                }
            }
        } catch (Exception e) {
            // Logs the exception's toString(), which is its class name and message, with no stack
            // trace.
            Log.e(LOG_TAG, "Failed to report connectivity: " + e);
        }
    }
    
    /**
     * Maps a TelephonyManager radio-type constant to a display label through a plain switch.
     */
    private String getNetworkTypeName(int type) {
        String result;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = "CDMA: Either IS95A or IS95B";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                result = "EVDO revision 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                result = "EVDO revision A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                result = "EVDO revision B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                result = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                result = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                result = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                result = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = "UMTS";
                break;
            // The explicit unknown constant gives lowercase "unknown", kept apart from codes the
            // switch does not list.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                result = "unknown";
                break;
            // A code not listed above keeps its number visible, so 99 becomes "Unknown (99)".
            default:
                result = "Unknown (" + type + ")";
                break;
        }
        return result;
    }

}
