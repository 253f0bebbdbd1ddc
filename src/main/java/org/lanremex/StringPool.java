/*
 * Holds string constants used in requests: relative endpoint paths and the parameter names that go
 * with them, grouped into accounts, public-key exchange, feedback and version updates. Only values
 * are defined here; nothing in the class builds a request.
 */
package org.lanremex;

public class StringPool {

    public static final String PARAM_IDENTIFIER = "identifier";

    public static final String PARAM_CHECK_CODE = "check_code";

    public static final String URL_ADD_ACCOUNT = "account/add.do";

    public static final String URL_CHECK_ACCOUNT = "account/check.do";

    public static final String URL_GET_PUBLIC_KEY = "key/getpk.do";

    public static final String URL_CHANGE_PASSWD = "account/changepw.do";

    public static final String PARAM_PUBLIC_KEY = "public_key";

    public static final String PARAM_PUBLIC_KEY_INITIATOR = "initiator";

    public static final String PARAM_PUBLIC_KEY_RESPONDER = "responder";

    public static final String PARAM_PUBLIC_KEY_INITIATOR_ID = "idI";

    public static final String PARAM_PUBLIC_KEY_INITIATOR_PK = "pkI";

    public static final String PARAM_PUBLIC_KEY_INITIATOR_VERIFICATION = "vI";

    public static final String PARAM_PUBLIC_KEY_RESPONDER_ID = "idR";

    public static final String PARAM_PUBLIC_KEY_RESPONDER_PK = "pkR";

    public static final String PARAM_PUBLIC_KEY_RESPONDER_VERIFICATION = "vR";

    public static final String PARAM_PASSWD = "passwd";

    public static final String PARAM_MODIFY_OLD_PASSWD = "old_passwd";

    public static final String PARAM_MODIFY_NEW_PASSWD = "new_passwd";

    /**
     * 反馈相关接口、属性
     */
    public static final String URL_POST_FEEDBACK_ADVICE = "feedback/add.do";

    public static final String PARAM_FEEDBACK_CONTENT = "content";

    public static final String PARAM_FEEDBACK_CONTACT = "contact";

    public static final String PARAM_FEEDBACK_DEVICE_MODEL = "devicemodel";

    public static final String PARAM_FEEDBACK_APP_VERSION = "appversion";

    public static final String PARAM_FEEDBACK_OS = "os";

    /**
     * 升级相关接口、属性
     */
    public static final String URL_GET_NEW_VERSION_INFO = "version/load.do";
    
    /**
     * Unlike the other paths, this one is a bare prefix ending in a slash, with no .do endpoint.
     */
    public static final String URL_GET_NEW_VERSION_UPDATE = "apk/";

    public static final String PARAM_UPDATE_APP_NAME = "appname";

    /**
     * Despite the constant's name, the parameter sent is vercode.
     */
    public static final String PARAM_UPDATE_NEW_VERSION_NAME = "vercode";
    
    public static final String PARAM_UPDATE_NEW_VERSION_INFO = "verinfo";
    
    public static final String PARAM_UPDATE_APK_NAME = "apkname";
}
