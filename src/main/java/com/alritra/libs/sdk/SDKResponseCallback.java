/*
 * Delivers SDK results to the game's script side: the host installs a ScriptEngine through
 * setScriptEngine, and onCallJSFunction passes each JSON string to it.
 */
package com.alritra.libs.sdk;

/**
 * 把sdk的结果交给游戏脚本引擎。
 */
public class SDKResponseCallback {

    /**
     * Each constant's name is sent verbatim as the cmd value by JsonWrapper.setCmd, so renaming
     * one changes the string that scripts match on.
     */
    public enum SDKResponseType {
        login_success_ret,
        login_failed_ret,
        login_cancel_ret,
        switchaccount_success_ret,
        get_authcode_result_ret,
        set_password_success_ret,
        set_password_failed_ret,
        delete_phone_record_success_ret,
        delete_phone_record_failed_ret,
        third_app_install_ret,
        upgrade_account_success_ret,
        upgrade_account_failed_ret,
        upgrade_account_cancel_ret,
        check_accountmobile,
        check_accountthirdsdk,
        set_pre_head_success_ret,
        set_pre_head_failed_ret,
        set_user_avatar_success_ret,
        set_user_avatar_failed_ret,
        weixin_share_success_ret,
        weixin_share_failed_ret
    }

    /**
     * 游戏的脚本引擎，由宿主在启动时设置。
     */
    public interface ScriptEngine {
        void evalString(String json);
    }

    private static ScriptEngine sEngine;

    public static void setScriptEngine(ScriptEngine engine) {
        sEngine = engine;
    }

    public static void onCallJSFunction(String json) {
        // Reading the static field once means a setScriptEngine call from another thread cannot
        // null it between the check and the call.
        ScriptEngine engine = sEngine;
        if (engine != null) {
            engine.evalString(json);
        } else {
            // With no engine set, the message is only logged and then lost.
            com.alritra.framework.util.Log.e("SDKResponseCallback", "no script engine for " + json);
        }
    }
}
