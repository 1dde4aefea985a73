package com.quavofen.dailyautorestart;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateApi;

class DailyAutoRestartTest {
    @TempDir Path dir;
    Path config;
    /**
     * Every server a test starts prints into this one buffer, so output from an earlier start can
     * satisfy a later check unless the buffer is reset.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    TimeZone zone = TimeZone.getDefault();
    com.sun.net.httpserver.HttpServer api;

    @BeforeEach void setUp() throws IOException {
        config = dir.resolve("plugins/DailyAutoRestart/config.yml");
        System.setOut(new PrintStream(out, true));
        // Each test begins with 1.0.0 published, which the plugin reports as its own version, so
        // by default the check finds nothing newer.
        publish("1.0.0");
    }

    @AfterEach void tearDown() {
        System.setOut(console);
        TimeZone.setDefault(zone);
        // Only the latest API server is stopped here, so updateCheckAndNotice stops its first one
        // itself before publishing again.
        api.stop(0);
    }

    void publish(String version) throws IOException {
        // Port 0 lets the system choose a free port, which is read back to build the property.
        api = UpdateApi.start(0, "130634=" + version);
        System.setProperty("dailyautorestart.update-url", "http://127.0.0.1:" + api.getAddress().getPort() + "/legacy/update.php?resource=");
    }

    Bukkit start(String yml) throws Exception {
        // With null, any config already in the folder stays as it is, and on the first start the
        // plugin writes its default.
        if (yml != null) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, yml);
        }
        Bukkit server = new Bukkit(dir.toFile());
        server.load(getClass().getClassLoader());
        return server;
    }

    void has(String text) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, before the final assertion fails
        // with the whole output as its message.
        for (int i = 0; i < 100 && !out.toString().contains(text); i++) {
            Thread.sleep(50); // update checks answer on their own threads
        }
        assertTrue(out.toString().contains(text), out.toString());
    }

    /** Moves LocalTime.now() to hour:minute:second by changing the default time zone. */
    void at(int hour, int minute, int second) {
        // Example: for a target of 02:29:30 (8970 s) while UTC reads 23:00:00 (82800 s), 8970 -
        // 82800 + 129600 = 55770, and 55770 % 86400 - 43200 = 12570 s, i.e. UTC+03:29:30. Adding
        // 129600 keeps the dividend positive, and subtracting 43200 keeps the offset within twelve
        // hours either side.
        int offset = (hour * 3600 + minute * 60 + second - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() + 129600) % 86400 - 43200;
        // Only the zone changes, so the clock keeps advancing in real time after this call.
        TimeZone.setDefault(new SimpleTimeZone(offset * 1000, ZoneOffset.ofTotalSeconds(offset).getId()));
    }

    void ticks(Bukkit server, int count) {
        while (count-- > 0) {
            server.tick();
        }
    }

    @Test void enableWritesConfigAndFallsBackOnBadTime() throws Exception {
        start(null);
        assertTrue(Files.exists(config));
        // Clearing the buffer keeps the first start's messages from satisfying the checks on the
        // second.
        out.reset();
        start("restart-time: \"4:00\"");
        has("[WARNING] [DailyAutoRestart] Invalid restart-time");
        has("Server will restart at 04:00");
    }

    @Test void infoAndReloadNeedPermission() throws Exception {
        Bukkit server = start("restart-time: \"05:30\"");
        server.command("dailyautorestart");
        has("Scheduled restart time: 05:30");
        Files.writeString(config, "restart-time: \"06:45\"");
        server.command("dailyautorestart reload");
        has("reloaded! Next restart at 06:45");
        server.command("join Alex");
        server.command("as Alex /dailyautorestart");
        has("[Alex] You don't have permission");
    }

    @Test void serverTimeAndTimeUntilRestart() throws Exception {
        Bukkit server = start(null);
        at(2, 29, 30);
        server.command("/servertime");
        server.command("timeuntilrestart");
        has("Current Server Time: 2:29:3");
        // At 02:29:30 the 04:00 default restart is 1 h 30 min 30 s away; matching only the leading
        // "2" of the seconds tolerates a few seconds passing.
        has("Time until restart: 1 hour, 30 minutes, 2");
        at(4, 0, 30);
        server.command("timeuntilrestart");
        // Past 04:00 the restart moves to the next day, nearly 24 hours ahead.
        has("23 hours, 59 minutes, 3");
    }

    @Test void warningsWithSound() throws Exception {
        Bukkit server = start(null);
        server.command("join Steve");
        for (int minutes : new int[] {60, 30, 15, 5, 1}) {
            // Puts the clock 30 s before each warning's minute mark, e.g. 02:59:30 for the
            // 60-minute warning; ticks run back to back, so the real clock barely moves during the
            // 1200.
            at(3, 59 - minutes, 30);
            ticks(server, 1200);
            has("Server will restart in " + minutes + (minutes > 1 ? " minutes!" : " minute!"));
        }
        // split gives one more piece than there are matches, so 6 pieces mean five sounds, one per
        // warning.
        assertEquals(6, out.toString().split("Steve] sound BLOCK_NOTE_BLOCK_PLING").length);
    }

    @Test void countdownKicksAndShutsDown() throws Exception {
        // The clock is set before start so that the plugin's startup already sees 03:59:30.
        at(3, 59, 30);
        Bukkit server = start(null);
        server.command("join Steve");
        ticks(server, 20);
        at(3, 59, 55);
        // These counts pin the countdown to the tick: 202 ticks after start give the 10-second
        // message and the 203rd gives the 1-second one, so changing the countdown's delay or
        // period breaks them.
        ticks(server, 182);
        has("Restarting in 10 seconds!");
        assertFalse(out.toString().contains("in 1 second!"));
        server.tick();
        has("[Steve] [DailyAutoRestart] Restarting in 1 second!");
        ticks(server, 20);
        has("The server will now restart.");
        has("Steve was kicked: Server Restarting\n\nWe will be back shortly!");
        // Disabling must come exactly 40 ticks after the restart message: after 39 it has not
        // happened, and the 40th triggers it.
        ticks(server, 39);
        assertFalse(out.toString().contains("disabled"));
        server.tick();
        has("DailyAutoRestart has been disabled!");
    }

    @Test void updateCheckAndNotice() throws Exception {
        start(null);
        has("You are running the latest version (1.0.0).");
        api.stop(0);
        publish("9.9");
        // Steve is an operator on a server with checks turned off; the final assertions require
        // that he gets no notice.
        start("check-for-updates: false").command("join Steve op");
        // Removing the config makes the next start write the default again, with checks on.
        Files.delete(config);
        Bukkit server = start(null);
        has("New version available: 9.9 (running 1.0.0)");
        server.command("join Alex");
        server.command("join Notch op");
        has("[Notch] [DailyAutoRestart] Version 9.9 is available, this server runs 1.0.0");
        // Three pieces mean exactly two mentions of 9.9: the log line and Notch's notice.
        assertEquals(3, out.toString().split("9\\.9").length);
        assertFalse(out.toString().contains("[Alex]") || out.toString().contains("[Steve]"));
        api.stop(0);
        // With the API stopped the check fails, yet the server must still answer commands.
        start(null).command("servertime");
        has("[WARNING] [DailyAutoRestart] Could not check for updates");
        has("Current Server Time");
    }
}
