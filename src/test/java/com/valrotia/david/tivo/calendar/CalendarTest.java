/*
 * Builds iCalendar text from dates relative to today and serves it from a local HTTP server, then
 * checks the calendar app's day view. The view covers timed, all-day, recurring, excluded and
 * moved events, paging by day and by week, a merged view, and switching between calendars. A
 * calendar URL that cannot be read must still give an empty day.
 */
package com.valrotia.david.tivo.calendar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class CalendarTest {
    /**
     * Shared by day() and the scenario; set before each run and set again if midnight passes.
     */
    private static LocalDate today;

    /**
     * Formats today plus the offset as eight digits (year, month, day), the form that DTSTART and
     * EXDATE use here.
     */
    private static String day(int days) {
        return today.plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Wraps each event body in VEVENT lines inside one VCALENDAR, with every line ended by CRLF.
     */
    private static String calendar(String... events) {
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n");
        for (String event : events) {
            // Event bodies are written with \n, and this turns them into CRLF.
            ics.append("BEGIN:VEVENT\r\n").append(event.replace("\n", "\r\n")).append("\r\nEND:VEVENT\r\n");
        }
        return ics.append("END:VCALENDAR\r\n").toString();
    }

    /** The app takes its today when it starts: a run the midnight crossed is done again on the new day. */
    @Test
    void showsADayOfEachCalendarAndPagesThroughDaysWeeksAndCalendars() throws Exception {
        today = LocalDate.now();
        try {
            showsADayOfEachCalendar();
        } catch (AssertionError e) {
            // The run is repeated only when the date changed since the start; on the same day the
            // failure stands.
            if (today.equals(LocalDate.now())) {
                throw e;
            }
            today = LocalDate.now();
            showsADayOfEachCalendar();
        }
    }

    @Test
    void aCalendarThatCannotBeReadShowsAnEmptyDay() throws Exception {
        // Nothing answers on port 1 of localhost, yet the app must still draw a day with its
        // paging arrows.
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.calendar.Calendar", "Gone|http://127.0.0.1:1/gone.ics")) {
            assertTrue(host.screen().contains("  << < "), "a day of the calendar is shown: " + host.screen());
        }
    }

    private static void showsADayOfEachCalendar() throws Exception {
        // Home holds a 9am one-off today and an 11am daily series starting a week back, with
        // tomorrow excluded and the day after moved to 2pm. It also holds an all-day holiday
        // today.
        String home = calendar(
            "UID:one\nDTSTART:" + day(0) + "T090000\nDTEND:" + day(0) + "T100000\nSUMMARY:Dentist",
            "UID:daily\nDTSTART:" + day(-7) + "T110000\nDTEND:" + day(-7) + "T120000\nRRULE:FREQ=DAILY\nEXDATE:"
                + day(1) + "T110000\nSUMMARY:Standup",
            "UID:daily\nRECURRENCE-ID:" + day(2) + "T110000\nDTSTART:" + day(2) + "T140000\nDTEND:" + day(2)
                + "T150000\nSUMMARY:Standup moved",
            "UID:free\nDTSTART;VALUE=DATE:" + day(0) + "\nDTEND;VALUE=DATE:" + day(1) + "\nSUMMARY:Holiday");
        // Club holds only a 1-3pm event today, so seeing Football shows whether Club is part of
        // the view.
        String club = calendar("UID:two\nDTSTART:" + day(0) + "T130000\nDTEND:" + day(0) + "T150000\nSUMMARY:Football");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than /home.ics gets the Club calendar.
            byte[] body = (path.equals("/home.ics") ? home : club).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Calendars are given as name|url, separated by commas; the Bad entry has no usable URL
        // and comes first, yet the screen opens on Home.
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.calendar.Calendar",
                "Bad|no url," + "Home|" + base + "/home.ics,Club|" + base + "/club.ics")) {
            String screen = host.screen();
            assertTrue(screen.contains("\"Home  << < "), screen);
            // <R> marks an occurrence of a recurring series.
            assertTrue(screen.contains("\"Holiday\"") && screen.contains("\"9-10am - Dentist\"")
                && screen.contains("\"11am-12pm - <R> Standup\""), screen);
            // Tomorrow is the excluded date, so no Standup appears.
            host.command("right");
            assertFalse(host.screen().contains("Standup"), host.screen());
            host.command("right");
            screen = host.screen();
            // <E> marks the moved occurrence, which replaces the 11am one on that day.
            assertTrue(screen.contains("\"2-3pm - <E> Standup moved\"") && !screen.contains("<R> Standup"), screen);
            host.command("forward");
            // Forward pages a week, from today+2 to today+9, shown as month/day/year before the
            // forward arrows.
            LocalDate later = today.plusDays(9);
            assertTrue(host.screen().contains(later.getMonthValue() + "/" + later.getDayOfMonth() + "/" + later.getYear()
                + " > >>"), host.screen());
            // The next three keys bring the view back to today with Home and Club merged, as the
            // checks below show.
            host.command("reverse");
            host.command("replay");
            host.command("play");
            screen = host.screen();
            assertTrue(screen.contains("\"Home+Club  << < ") && screen.contains("Dentist")
                && screen.contains("\"1-3pm - Football\""), screen);
            // Advance then steps through the calendars one at a time: Home alone, then Club alone.
            host.command("advance");
            assertTrue(host.screen().contains("\"Home  << < ") && !host.screen().contains("Football"), host.screen());
            host.command("advance");
            screen = host.screen();
            assertTrue(screen.contains("\"Club  << < ") && screen.contains("Football") && !screen.contains("Dentist"), screen);
        } finally {
            server.stop(0);
        }
    }
}
