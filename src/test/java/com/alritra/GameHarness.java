/*
 * Base for the end-to-end tests. Each test starts its own account server for the WeChat app id and
 * routes every JSON answer the SDK hands the script engine into two shared lists. It then starts
 * the device, clears the login status and points the SNS delegate at that server. Subclasses drive
 * the game through sns calls and read results either with answer, which takes the first matching
 * answer out of the list, or with call, which gives an API method a callback and waits until it
 * fires. loginGuest and registerPhone chain these steps into common flows, and the server is
 * stopped after each test.
 */
package com.alritra;

import static org.junit.Assert.assertNotNull;

import com.alritra.alonesdk.Callback;
import com.alritra.alonesdk.Response;
import com.alritra.alonesdk.internal.login.AloneLoginStatus;
import com.alritra.host.AccountServer;
import com.alritra.host.Device;
import com.alritra.host.WeChatApp;
import com.alritra.libs.sdk.SDKResponseCallback;
import com.alritra.libs.sdk.SNSDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game as the tests drive it: the app started under Robolectric against the account server
 * stand-in, with the script's answers collected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    /**
     * Replaced in every startGame, so each test talks to its own server.
     */
    protected AccountServer server;
    protected final SNSDelegate sns = SNSDelegate.getInstance();
    /**
     * Answers not yet taken by answer. The list is copy-on-write, so adds from the engine callback
     * and the removal inside answer's loop never throw ConcurrentModificationException.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    /** Every answer's cmd, in the order the script got them. */
    protected final List<String> cmds = new CopyOnWriteArrayList<>();

    @Before
    public void startGame() {
        server = AccountServer.start(WeChatApp.appId());
        SDKResponseCallback.setScriptEngine(json -> {
            try {
                JSONObject answer = new JSONObject(json);
                // The cmd is recorded before the answer joins the list, so cmds keeps every answer
                // even after answer removes it. An answer without a cmd is recorded as the empty
                // string.
                cmds.add(answer.optString("cmd"));
                answers.add(answer);
            } catch (org.json.JSONException e) {
                // JSONException is checked, so it is rethrown unchecked rather than dropped.
                throw new IllegalStateException(e);
            }
        });
        Device.start();
        // Clearing the login status keeps a user from an earlier test from carrying over.
        AloneLoginStatus.get().clear();
        sns.updateServer(server.url());
    }

    @After
    public void stopGame() {
        server.stop();
    }

    /**
     * Waits for the next answer with this cmd and takes it.
     */
    protected JSONObject answer(String cmd) {
        // The lambda must hand the match back out, but the locals it captures have to be
        // effectively final, hence the AtomicReference.
        AtomicReference<JSONObject> found = new AtomicReference<>();
        Device.waitFor(() -> {
            for (JSONObject json : answers) {
                if (cmd.equals(json.optString("cmd"))) {
                    // Only the first match is taken and removed, so several answers with one cmd
                    // come out in arrival order, and a later answer(cmd) waits for a new one.
                    answers.remove(json);
                    found.set(json);
                    return true;
                }
            }
            return false;
        }, 20000);
        // If nothing came, the message lists the answers still waiting, to show what arrived
        // instead.
        assertNotNull("no " + cmd + " in " + answers, found.get());
        return found.get();
    }

    /**
     * Calls an AloneApi method and waits for its callback; returns the outer code and the response.
     */
    protected <T> Answer<T> call(Consumer<Callback<T>> api) {
        Answer<T> answer = new Answer<>();
        // Completion is judged on the response alone, so a callback that passes a null response
        // counts as no callback.
        api.accept((code, response) -> {
            answer.code = code;
            answer.response = response;
        });
        Device.waitFor(() -> answer.response != null, 20000);
        assertNotNull("no callback", answer.response);
        return answer;
    }

    protected String loginGuest() {
        // Waits for login_success_ret. The userId is read as a string, empty if absent.
        sns.Login(false);
        return answer("login_success_ret").optString("userId");
    }

    protected String registerPhone(String phone) {
        // Requests an SMS code, waits for its acknowledgement, then registers with the code the
        // server sent last.
        sns.GetAuthCode(phone, "0");
        answer("get_authcode_result_ret");
        sns.registPhone(phone, server.lastSms(), "1");
        return answer("switchaccount_success_ret").optString("userId");
    }

    /**
     * A code of -1 marks a code that no callback has set.
     */
    protected static class Answer<T> {
        public int code = -1;
        public Response<T> response;
    }
}
