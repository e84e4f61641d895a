/*
 * Stand-in for the account server: it replaces the back end that the request connectors of
 * com.dalvato.service.request call (RequestManager's ServiceUrl http://127.0.0.1:8181/user and the
 * URLs its get-user reply hands out, all on 8181) and the application status server that
 * SyncAppStatusManager reads (http://127.0.0.1:8183/appstatus). Written from what the connectors
 * send and parse. It keeps its accounts in memory and answers from them.
 * Start it with AccountServer.start(); the tests set accounts, plans and commands through the
 * static calls below and read what it received.
 */
package stubs.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public final class AccountServer {

    public static final String BASE = "http://127.0.0.1:8181";
    /** The plan a new account gets: the basic one. */
    public static final int BASIC_COS = 101;
    /** Application status answered on 8183 (SyncAppStatusManager's APP_STATUS_BASIC). */
    public static final int BASIC_APP_STATUS = 50;

    /** An account and the data the server keeps for it. */
    public static final class Account {
        public String login;
        public String password;
        public String email;
        public String msisdn;
        public String deviceId;
        public int cos = BASIC_COS;
        /** ACTIVE or TERMINATED; BLOCKED_ACCOUNT and INELIGIBLE are answered as errors to a log-in. */
        public String userStatus = "ACTIVE";
        public int profileId;
        public final Map<String, String> profile = new LinkedHashMap<String, String>();
        public final List<Command> commands = new ArrayList<Command>();
        public final List<Map<String, String>> locations = new ArrayList<Map<String, String>>();
        /** The occupied-space summary: availableSpace, usedSpace, imageUsedSpace, ..., eventNb. */
        public final Map<String, Long> summary = new LinkedHashMap<String, Long>();
        public int passwordResets;

        Account() {
            for (String lKey : new String[] {"availableSpace", "usedSpace", "imageUsedSpace", "videoUsedSpace",
                    "audioUsedSpace", "imageNb", "videoNb", "audioNb", "contactNb", "eventNb"}) {
                summary.put(lKey, 0L);
            }
            summary.put("availableSpace", 5L << 30);
        }
    }

    /** A remote handset command (lock, wipe, locate, ...) waiting for the device. */
    public static final class Command {
        public int id;
        public String action;
        public String status = "PENDING";
        public String sourceType = "WEB";
        public String param;
    }

    private static HttpServer sApi;
    private static HttpServer sAppStatus;
    private static final Map<String, Account> sAccounts = new LinkedHashMap<String, Account>();
    private static final List<String> sReceived = new ArrayList<String>();
    private static int sNextId = 1;
    private static int sAppStatusValue = BASIC_APP_STATUS;
    private static byte[] sKey;
    /** The number of the mobile line the phone calls over, as the operator's network tells it. */
    private static String sLine;

    private AccountServer() {
    }

    /**
     * Starts both ports; does nothing when already started. Another run on this machine may hold
     * them: it waits for them (at most a quarter of an hour), so callers stop() as soon as they are
     * done, in their @After.
     */
    public static synchronized void start() throws IOException {
        if (sApi != null) {
            return;
        }
        sKey = readKey().getBytes(StandardCharsets.UTF_8);
        for (long lEnd = System.currentTimeMillis() + 900000; sApi == null;) {
            try {
                sApi = listen(8181);
                try {
                    sAppStatus = listen(8183);
                } catch (BindException e) {
                    sApi.stop(0);
                    sApi = null;
                    throw e;
                }
            } catch (BindException e) {
                if (System.currentTimeMillis() > lEnd) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e2) {
                    throw new IOException(e2);
                }
            }
        }
    }

    private static HttpServer listen(int a_Port) throws IOException {
        HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", a_Port), 0);
        lServer.createContext("/", AccountServer::handle);
        lServer.setExecutor(Executors.newCachedThreadPool());
        lServer.start();
        return lServer;
    }

    /** Stops both ports and forgets all accounts; does nothing when stopped. */
    public static synchronized void stop() {
        if (sApi == null) {
            return;
        }
        sApi.stop(0);
        sAppStatus.stop(0);
        sApi = null;
        sAppStatus = null;
        sAccounts.clear();
        sReceived.clear();
        sNextId = 1;
        sAppStatusValue = BASIC_APP_STATUS;
        sLine = null;
    }

    /** The phone calls over the mobile line of this number: a device the server does not know gets it back. */
    public static synchronized void setLine(String a_Msisdn) {
        sLine = a_Msisdn;
    }

    public static synchronized Account addAccount(String a_Login, String a_Password, String a_Email, String a_Msisdn) {
        Account lAccount = new Account();
        lAccount.login = a_Login;
        lAccount.password = a_Password;
        lAccount.email = a_Email;
        lAccount.msisdn = a_Msisdn;
        sAccounts.put(a_Login, lAccount);
        return lAccount;
    }

    public static synchronized Account account(String a_Login) {
        return sAccounts.get(a_Login);
    }

    public static synchronized void setCos(String a_Login, int a_Cos) {
        sAccounts.get(a_Login).cos = a_Cos;
    }

    /** Queues a pending command (LOCK, WIPE, LOCATE, RESET_PASSCODE, ALARM) and returns its id. */
    public static synchronized int queueCommand(String a_Login, String a_Action) {
        Command lCommand = new Command();
        lCommand.id = sNextId++;
        lCommand.action = a_Action;
        sAccounts.get(a_Login).commands.add(lCommand);
        return lCommand.id;
    }

    public static synchronized void setAppStatus(int a_Status) {
        sAppStatusValue = a_Status;
    }

    /** The calls received so far, each "METHOD /path". */
    public static synchronized List<String> received() {
        return new ArrayList<String>(sReceived);
    }

    // --------------------------------------------------------------------------------------------

    private static void handle(HttpExchange a_Exchange) throws IOException {
        String lMethod = a_Exchange.getRequestMethod();
        String lPath = a_Exchange.getRequestURI().getPath();
        Map<String, String> lParams = parse(a_Exchange.getRequestURI().getRawQuery());
        lParams.putAll(parse(new String(readAll(a_Exchange.getRequestBody()), StandardCharsets.UTF_8)));
        Reply lReply;
        synchronized (AccountServer.class) {
            sReceived.add(lMethod + " " + lPath);
            lReply = answer(a_Exchange, lMethod, lPath, lParams);
        }
        byte[] lBody = lReply.body.getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> lHeader : lReply.headers.entrySet()) {
            a_Exchange.getResponseHeaders().set(lHeader.getKey(), lHeader.getValue());
        }
        a_Exchange.sendResponseHeaders(lReply.status, lBody.length == 0 ? -1 : lBody.length);
        OutputStream lOut = a_Exchange.getResponseBody();
        lOut.write(lBody);
        lOut.close();
    }

    private static Reply answer(HttpExchange a_Exchange, String a_Method, String a_Path, Map<String, String> a_Params) {
        if (a_Exchange.getLocalAddress().getPort() == 8183) {
            return new Reply(200, Integer.toString(sAppStatusValue));
        }
        if (a_Path.equals("/user") && a_Method.equals("GET")) {
            return getUserStatus(a_Exchange, a_Params);
        }
        if (a_Path.equals("/provisionning") && a_Method.equals("POST")) {
            return createAccount(a_Params);
        }
        if (a_Path.equals("/forgotpassword") && a_Method.equals("GET")) {
            Account lAccount = byMsisdn(a_Params.get("msisdn"));
            if (a_Params.get("msisdn") == null) {
                return error(400, 20, "msisdn missing");
            }
            if (lAccount == null) {
                return error(404, 1000, "no user");
            }
            lAccount.passwordResets++;
            return new Reply(200, "");
        }
        Account lAccount = authenticate(a_Exchange);
        if (lAccount == null) {
            Reply lReply = error(401, 401, "authentication required");
            lReply.headers.put("WWW-Authenticate", "Basic realm=\"account\"");
            return lReply;
        }
        String[] lSegments = a_Path.substring(1).split("/");
        String lResource = lSegments[0];
        Integer lId = lSegments.length > 1 ? Integer.valueOf(lSegments[1]) : null;
        if (lResource.equals("account") && a_Method.equals("PUT")) {
            return updateAccount(lAccount, a_Params);
        }
        if (lResource.equals("profile") && a_Method.equals("POST")) {
            lAccount.profileId = sNextId++;
            lAccount.profile.clear();
            putProfile(lAccount, a_Params);
            Reply lReply = new Reply(201, "");
            lReply.headers.put("Location", BASE + "/profile/" + lAccount.profileId);
            return lReply;
        }
        if (lResource.equals("profile") && a_Method.equals("PUT")) {
            if (lId == null || lId != lAccount.profileId) {
                return error(404, 404, "no profile");
            }
            putProfile(lAccount, a_Params);
            return new Reply(200, "");
        }
        if (lResource.equals("command") && a_Method.equals("GET")) {
            return commandList(lAccount, a_Params.get("status"));
        }
        if (lResource.equals("command") && a_Method.equals("PUT")) {
            for (Command lCommand : lAccount.commands) {
                if (lId != null && lCommand.id == lId) {
                    lCommand.status = a_Params.get("status");
                    return new Reply(200, "");
                }
            }
            return error(404, 404, "no command");
        }
        if (lResource.equals("location") && a_Method.equals("POST")) {
            if (a_Params.get("latitude") == null || a_Params.get("longitude") == null) {
                return error(400, 20, "position missing");
            }
            lAccount.locations.add(a_Params);
            return new Reply(201, "");
        }
        if (lResource.equals("summary") && a_Method.equals("GET")) {
            return summary(lAccount);
        }
        if (lResource.equals("summary") && a_Method.equals("DELETE")) {
            String lTarget = a_Params.get("target");
            if (lTarget == null) {
                return error(400, 20, "target missing");
            }
            for (String lType : lTarget.split(",")) {
                String lName = lType.trim().toLowerCase();
                lAccount.summary.put(lName + "Nb", 0L);
                if (lAccount.summary.containsKey(lName + "UsedSpace")) {
                    lAccount.summary.put(lName + "UsedSpace", 0L);
                }
            }
            lAccount.summary.put("usedSpace", lAccount.summary.get("imageUsedSpace")
                    + lAccount.summary.get("videoUsedSpace") + lAccount.summary.get("audioUsedSpace"));
            return new Reply(200, "");
        }
        return error(404, 404, "unknown resource");
    }

    /** Get user status: key=value lines; identifies the user by login and password, else by device. */
    private static Reply getUserStatus(HttpExchange a_Exchange, Map<String, String> a_Params) {
        String lLogin = a_Params.get("login");
        String lDeviceId = a_Params.get("deviceId");
        StringBuilder lOut = new StringBuilder();
        Account lAccount = null;
        if (lLogin != null && a_Params.get("password") != null) {
            String lAuth = a_Exchange.getRequestHeaders().getFirst("Authorization");
            String lExpected = "Basic " + Base64.getEncoder().encodeToString(
                    (lLogin + ":" + a_Params.get("password")).getBytes(StandardCharsets.UTF_8));
            if (!lExpected.equals(lAuth)) {
                Reply lReply = error(401, 401, "authentication required");
                lReply.headers.put("WWW-Authenticate", "Basic realm=\"account\"");
                return lReply;
            }
            lAccount = sAccounts.get(lLogin);
            if (lAccount == null) {
                return new Reply(200, "error=UNKNOWN_USER\nmessage=unknown user\n");
            }
            if (!lAccount.password.equals(a_Params.get("password"))) {
                return new Reply(200, "error=INCORRECT_PASSWORD\nmessage=incorrect password\n");
            }
            if (lAccount.userStatus.equals("BLOCKED_ACCOUNT") || lAccount.userStatus.equals("INELIGIBLE")) {
                return new Reply(200, "error=" + lAccount.userStatus + "\nmessage=" + lAccount.userStatus + "\n");
            }
            lAccount.deviceId = lDeviceId;
        } else {
            for (Account lCandidate : sAccounts.values()) {
                if (lDeviceId != null && lDeviceId.equals(lCandidate.deviceId)) {
                    lAccount = lCandidate;
                }
            }
        }
        line(lOut, "existing-user", Boolean.toString(lAccount != null || (lLogin == null && byMsisdn(sLine) != null)));
        line(lOut, "provisionning-url", BASE + "/provisionning");
        line(lOut, "forgot-password-url", BASE + "/forgotpassword");
        if (lAccount != null) {
            line(lOut, "device-key", "dk-" + lAccount.login.hashCode());
            if (lAccount.msisdn != null) {
                line(lOut, "msisdn", encrypt(lAccount.msisdn));
            }
            line(lOut, "user-status", lAccount.userStatus);
            line(lOut, "cos", Integer.toString(lAccount.cos));
            line(lOut, "email-id", lAccount.email);
            line(lOut, "sync-status", lAccount.summary.get("usedSpace") > 0 || lAccount.summary.get("contactNb") > 0
                    ? "SYNC_DATA_SAME_DEVICE" : "NO_SYNC_DATA");
            line(lOut, "summary-url", BASE + "/summary");
            line(lOut, "profile-url", BASE + "/profile");
            if (lAccount.profileId != 0) {
                line(lOut, "current-profile-url", BASE + "/profile/" + lAccount.profileId);
            }
            line(lOut, "location-url", BASE + "/location");
            line(lOut, "command-url", BASE + "/command");
            line(lOut, "user-url", BASE + "/account");
        } else if (sLine != null) {
            line(lOut, "msisdn", encrypt(sLine));
        }
        return new Reply(200, lOut.toString());
    }

    /** Provisioning: login, password, email and msisdn come Blowfish-encrypted with the app's key. */
    private static Reply createAccount(Map<String, String> a_Params) {
        String lLogin = decrypt(a_Params.get("login"));
        String lPassword = decrypt(a_Params.get("password"));
        String lEmail = decrypt(a_Params.get("email"));
        String lMsisdn = decrypt(a_Params.get("msisdn"));
        if (lLogin == null || lLogin.isEmpty()) {
            return error(200, 1090, "username empty");
        }
        if (lPassword == null || lPassword.isEmpty()) {
            return error(200, 10200, "password empty");
        }
        if (lEmail == null || lEmail.isEmpty()) {
            return error(200, 101005, "email blank");
        }
        if (!lEmail.contains("@")) {
            return error(200, 101006, "email not valid");
        }
        if (lPassword.equals(lLogin)) {
            return error(200, 1030, "login equals password");
        }
        if (lPassword.length() < 8) {
            return error(200, 1040, "password rules");
        }
        for (Account lOther : sAccounts.values()) {
            if (lOther.login.equals(lLogin) || lEmail.equals(lOther.email)) {
                return error(409, 1002, "email already in use");
            }
            if (lMsisdn != null && lMsisdn.equals(lOther.msisdn)) {
                return error(200, 1010, "msisdn already has an account");
            }
        }
        Account lAccount = addAccount(lLogin, lPassword, lEmail, lMsisdn);
        lAccount.deviceId = a_Params.get("deviceId");
        return new Reply(201, "");
    }

    /** Change password or e-mail (user-url). */
    private static Reply updateAccount(Account a_Account, Map<String, String> a_Params) {
        String lPassword = a_Params.get("password");
        String lEmail = a_Params.get("email");
        if (lPassword == null && lEmail == null) {
            return error(400, 20, "nothing to change");
        }
        if (lPassword != null && lPassword.length() < 8) {
            return error(200, 1040, "password rules");
        }
        if (lEmail != null) {
            if (!lEmail.contains("@")) {
                return error(200, 101006, "email not valid");
            }
            for (Account lOther : sAccounts.values()) {
                if (lOther != a_Account && lEmail.equals(lOther.email)) {
                    return error(409, 1002, "email already in use");
                }
            }
            a_Account.email = lEmail;
        }
        if (lPassword != null) {
            a_Account.password = lPassword;
        }
        return new Reply(200, "");
    }

    private static void putProfile(Account a_Account, Map<String, String> a_Params) {
        for (String lKey : new String[] {"passCode", "lockEnabled", "wipeEnabled", "locateEnabled"}) {
            if (a_Params.containsKey(lKey)) {
                a_Account.profile.put(lKey, a_Params.get(lKey));
            }
        }
    }

    private static Reply commandList(Account a_Account, String a_Status) {
        StringBuilder lOut = new StringBuilder("<array>");
        for (Command lCommand : a_Account.commands) {
            if (a_Status == null || a_Status.equals(lCommand.status)) {
                lOut.append("<RemoteHandsetCommand id=\"").append(lCommand.id).append("\" url=\"").append(BASE)
                        .append("/command/").append(lCommand.id).append("\">")
                        .append("<status>").append(lCommand.status).append("</status>")
                        .append("<action>").append(lCommand.action).append("</action>")
                        .append("<sourceType>").append(lCommand.sourceType).append("</sourceType>")
                        .append("<failureCount>0</failureCount>")
                        .append(lCommand.param == null ? "" : "<param>" + lCommand.param + "</param>")
                        .append("<deviceId>").append(a_Account.deviceId).append("</deviceId>")
                        .append("</RemoteHandsetCommand>");
            }
        }
        return new Reply(200, lOut.append("</array>").toString());
    }

    private static Reply summary(Account a_Account) {
        Map<String, Long> lSummary = a_Account.summary;
        StringBuilder lOut = new StringBuilder("<summary><storage>");
        lOut.append("<availableSpace>").append(lSummary.get("availableSpace")).append("</availableSpace>");
        lOut.append("<usedSpace>").append(lSummary.get("usedSpace")).append("</usedSpace></storage>");
        for (Map.Entry<String, Long> lEntry : lSummary.entrySet()) {
            if (!lEntry.getKey().equals("availableSpace") && !lEntry.getKey().equals("usedSpace")) {
                lOut.append('<').append(lEntry.getKey()).append('>').append(lEntry.getValue())
                        .append("</").append(lEntry.getKey()).append('>');
            }
        }
        return new Reply(200, lOut.append("</summary>").toString());
    }

    // --------------------------------------------------------------------------------------------

    private static Account authenticate(HttpExchange a_Exchange) {
        String lAuth = a_Exchange.getRequestHeaders().getFirst("Authorization");
        if (lAuth == null || !lAuth.startsWith("Basic ")) {
            return null;
        }
        String lPair = new String(Base64.getDecoder().decode(lAuth.substring(6)), StandardCharsets.UTF_8);
        int lColon = lPair.indexOf(':');
        Account lAccount = lColon < 0 ? null : sAccounts.get(lPair.substring(0, lColon));
        return lAccount != null && lAccount.password.equals(lPair.substring(lColon + 1)) ? lAccount : null;
    }

    private static Account byMsisdn(String a_Msisdn) {
        for (Account lAccount : sAccounts.values()) {
            if (a_Msisdn != null && a_Msisdn.equals(lAccount.msisdn)) {
                return lAccount;
            }
        }
        return null;
    }

    private static Reply error(int a_Status, int a_Code, String a_Message) {
        return new Reply(a_Status, "<Error><errorCode>" + a_Code + "</errorCode><errorMessage>" + a_Message
                + "</errorMessage></Error>");
    }

    private static void line(StringBuilder a_Out, String a_Key, String a_Value) {
        a_Out.append(a_Key).append('=').append(a_Value).append('\n');
    }

    private static Map<String, String> parse(String a_Encoded) {
        Map<String, String> lParams = new LinkedHashMap<String, String>();
        if (a_Encoded != null && !a_Encoded.isEmpty()) {
            for (String lPair : a_Encoded.split("&")) {
                int lEquals = lPair.indexOf('=');
                if (lEquals > 0) {
                    lParams.put(lPair.substring(0, lEquals),
                            URLDecoder.decode(lPair.substring(lEquals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return lParams;
    }

    private static byte[] readAll(InputStream a_In) throws IOException {
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        byte[] lBuffer = new byte[4096];
        for (int lRead; (lRead = a_In.read(lBuffer)) > 0;) {
            lOut.write(lBuffer, 0, lRead);
        }
        return lOut.toByteArray();
    }

    /** The app's key: the keyboard value of servicefactory.xml's Main section. */
    private static String readKey() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File("src/main/res/xml/servicefactory.xml"))
                    .getElementsByTagName("keyboard").item(0).getAttributes().getNamedItem("value").getNodeValue();
        } catch (Exception e) {
            throw new IOException("no keyboard value in servicefactory.xml", e);
        }
    }

    /** Hex text of an 8-byte IV and the Blowfish/CBC/PKCS5 cipher text. */
    private static String encrypt(String a_Text) {
        try {
            byte[] lIv = new byte[8];
            new java.security.SecureRandom().nextBytes(lIv);
            Cipher lCipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            lCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sKey, "Blowfish"), new IvParameterSpec(lIv));
            byte[] lData = lCipher.doFinal(a_Text.getBytes(StandardCharsets.UTF_8));
            StringBuilder lOut = new StringBuilder();
            for (byte lByte : lIv) {
                lOut.append(String.format("%02x", lByte));
            }
            for (byte lByte : lData) {
                lOut.append(String.format("%02x", lByte));
            }
            return lOut.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decrypt(String a_Hex) {
        if (a_Hex == null || a_Hex.length() < 32 || a_Hex.length() % 16 != 0) {
            return null;
        }
        try {
            byte[] lData = new byte[a_Hex.length() / 2];
            for (int i = 0; i < lData.length; i++) {
                lData[i] = (byte) Integer.parseInt(a_Hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher lCipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
            lCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sKey, "Blowfish"), new IvParameterSpec(lData, 0, 8));
            return new String(lCipher.doFinal(lData, 8, lData.length - 8), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Reply {
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int a_Status, String a_Body) {
            status = a_Status;
            body = a_Body;
        }
    }
}
