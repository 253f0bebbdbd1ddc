package org.lanremex;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One lazily created shared instance. address holds the callee of the latest makeCall, which
 * handleJsonObject later dials when the reply is for that callee.
 */
public class LanremexCryptoCall {
    private static LanremexCryptoCall instance;
    private Lanremex.LanremexAddressType address;
    private Handler handler = new Handler();
    public static LanremexCryptoCall getInstance() {
        if (instance == null) {
            instance = new LanremexCryptoCall();
        }
        return instance;
    }
    /**
     * Asks the server for keys only when no call is active. Otherwise it shows a toast and leaves
     * address unchanged.
     */
    public void makeCall(Lanremex.LanremexAddressType address) {
        if(LanremexManager.getLc().getCallsNb()>0){
            ToastUtil.showShort("正在通话中，请稍候再试");
        }else {
            String idI = CacheUtils.getUsername();
            String idR = address.getNumber();
            // Stored before the request so the reply handler dials this callee. A second makeCall
            // before the reply arrives replaces it, and the earlier reply is then refused.
            this.address=address;
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            NameValuePair pair1 = new BasicNameValuePair("initiator", idI);
            NameValuePair pair2 = new BasicNameValuePair("responder", idR);
            pairs.add(pair1);
            pairs.add(pair2);
            try {
                // The reply handler is found by name through reflection. Renaming handleJsonObject
                // or changing its parameter type makes this throw NoSuchMethodException, which is
                // only printed, and no request is made.
                KeyUtils.handleHttpsResult(this, getClass().getDeclaredMethod(
                        "handleJsonObject", JSONObject.class), "key/getpk.do",
                        pairs);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Callback for key/getpk.do. A null reply is reported at once. Otherwise parsing is posted to
     * handler, so it runs on the thread that created this instance.
     */
    public void handleJsonObject(final JSONObject json) {
        if(json==null){
            ToastUtil.showShort("服务器数据错误");
            Log.e("handleJsonObject", "json == null");
        }else{
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        // Any result other than "failed" is handled as success. A "failed" reply
                        // with any other reason shows nothing.
                        if (json.getString("result").equals("failed")) {
                            String reason = json.getString("reason");
                            if (reason.equals("params_error")) {
                                ToastUtil.showShort("服务器数据错误");
                                Log.e("handleJsonObject", "params_error");
                            } else if (reason.equals("wrong_id")) {
                                ToastUtil.showShort("该号码不存在");
                                Log.e("handleJsonObject", "wrong_id");
                            }
                        } else {
                            JSONObject data = json.getJSONObject("data");
                            // Throws if the field is missing, though the value itself is not used
                            data.getString("idI");
                            String pk_I_Base = data.getString("pkI");
                            String v_I_Base = data.getString("vI");
                            String idR = data.getString("idR");
                            String pk_R_Base = data.getString("pkR");
                            String v_R_Base = data.getString("vR");
                            byte[] pk_R = CryptoUtil.base64Decoder(pk_R_Base
                                    .getBytes());
                            // The call goes ahead only if the reply is for the dialled callee
                            // and the responder's key passes the check against vR. A reply for an
                            // earlier callee, or for another id, is refused. pkR is already decoded
                            // above, so bad base64 there fails before the check.
                            boolean isValid = idR.equals(address.getNumber())
                                    && KeyUtils.verifyPK(idR, pk_R_Base, v_R_Base);
                            if (!isValid) {
                                ToastUtil.showShort("服务器数据错误");
                                Log.e("handleJsonObject", "verifyPK is wrong");
                            } else {
                                byte v_I[] = CryptoUtil.base64Decoder(v_I_Base
                                        .getBytes());
                                byte pk_I[] = CryptoUtil.base64Decoder(pk_I_Base
                                        .getBytes());
                                // idR here equals the dialled address's number.
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("vI", v_I);
                                map.put("idR", idR);
                                map.put("pkR", pk_R);
                                map.put("pkI", pk_I);
                                System.out.println("vI=" + v_I + "\n" + "idR="
                                        + idR + "\n" + "pkR=" + pk_R + "\n"
                                        + "pkI=" + pk_I);
                                Lanremex.makeCall(address, map);
                            }
                        }
                    } catch (JSONException e) {
                        ToastUtil.showShort("服务器数据错误");
                        Log.e("handleJsonObject", "json is wrong");
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
