package com.sellevex.omnipost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import standin.BackEndServer;

/**
 * Test and start helper: the stand-in back end on 127.0.0.1 (a free port), its folder holding the
 * sample customer database built from src/main/sql/schema.sql and stubs/server/sample.sql.
 */
public class BackEnd {

    public static final String CUSTOMER = "Demo Customer";
    public static File folder;
    public static String url;
    private static HttpServer server;

    /**
     * Prepares the folder and starts the server once per run; points the app's service setting at it.
     */
    public static synchronized void start(Context context) throws Exception {
        if (server == null) {
            folder = Files.createTempDirectory("backend").toFile();
            build(new File(folder, CUSTOMER + ".sqlite"));
            server = BackEndServer.start(0, folder);
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        MainActivity.SetConfig(context, new JSONObject().put("ServiceURL", url).toString());
    }

    public static void build(File database) throws Exception {
        database.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
        try {
            for (String file : new String[] {"src/main/sql/schema.sql", "stubs/server/sample.sql"}) {
                String sql = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
                for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                    if (statement.trim().length() > 0) db.execSQL(statement);
                }
            }
        } finally {
            db.close();
        }
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds (ten seconds at most).
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
