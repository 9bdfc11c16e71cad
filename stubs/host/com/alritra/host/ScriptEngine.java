/*
 * Stand-in for the game's script engine (host, see README "Stand-ins" and "Start"). It starts the
 * app under Robolectric with the account server stand-in, then reads bridge calls from a file
 * (-Dcalls=..., one `Method arg ...` a line, double quotes for arguments with spaces, `$sms` for
 * the last SMS code the server sent, `#` for comments), calls each on SNSDelegate.getInstance(),
 * runs the main looper until the answers arrive, and prints every JSON handed to
 * SDKResponseCallback.onCallJSFunction. With -Dpick=<picture file> the picture picker answers
 * with that picture; with -Dwechat=off the WeChat app is not installed. Run it with the README's start command.
 */
package com.alritra.host;

import com.alritra.alonesdk.AloneSdk;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.libs.sdk.SDKResponseCallback;
import com.alritra.libs.sdk.SNSDelegate;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptEngine {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")), StandardCharsets.UTF_8);
        AccountServer server = AccountServer.start(WeChatApp.appId());
        server.listenFeedback();
        if (!"off".equals(System.getProperty("wechat"))) {
            WeChatApp.install();
        }
        WeChatApi weChatApi = WeChatApi.start();
        final AtomicInteger answers = new AtomicInteger();
        SDKResponseCallback.setScriptEngine(json -> {
            answers.incrementAndGet();
            System.out.println("  <- " + json);
        });
        try {
            Device.start();
            SNSDelegate.getInstance().updateServer(server.url());
            System.out.println("clientId: " + AloneSdk.getConfigs().getClientId());
            System.out.println("server: " + AloneSdk.getConfigs().getServer());
            System.out.println("plug-ins: " + ThirdSDKManager.get().getSdkNames());
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                List<String> words = new ArrayList<>();
                Matcher m = TOKEN.matcher(line.replace("$sms", String.valueOf(server.lastSms())));
                while (m.find()) {
                    words.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
                System.out.println("-> " + String.join(" ", words));
                int before = answers.get();
                if (System.getProperty("pick") != null) {
                    Device.pickAnswers(new java.io.File(System.getProperty("pick")));
                }
                Object ret = call(words.get(0), words.subList(1, words.size()));
                if (ret != null) {
                    System.out.println("  = " + ret);
                    continue;
                }
                // wait for the first answer, then a little longer for any that follow it
                if (Device.waitFor(() -> answers.get() > before, 10000)) {
                    int seen;
                    do {
                        seen = answers.get();
                        Device.idleFor(400);
                    } while (answers.get() != seen);
                } else {
                    System.out.println("  (no answer)");
                }
            }
        } finally {
            server.stop();
            weChatApi.stop();
        }
    }

    private static Object call(String name, List<String> args) throws Exception {
        for (Method method : SNSDelegate.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String a = args.get(i);
                    values[i] = types[i] == int.class ? Integer.valueOf(a) : types[i] == boolean.class ? Boolean.valueOf(a) : a;
                }
                return method.invoke(SNSDelegate.getInstance(), values);
            }
        }
        throw new IllegalArgumentException("SNSDelegate has no method " + name + " with " + args.size() + " arguments");
    }
}
