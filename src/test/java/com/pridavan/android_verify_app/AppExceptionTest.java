/*
 * Checks that an uncaught exception on a background thread ends in an uploaded crash report. The
 * report must carry both the last saved log line and the exception. The test saves a log line,
 * lets a worker thread die with an IllegalStateException and takes the service the app started as
 * a result. It runs LogUploadService until the service stops itself. The server's report list is
 * counted before and after because the server is shared across the run. The local error log file
 * must be gone once the upload is done.
 */
package com.pridavan.android_verify_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.pridavan.android_verify_app.service.LogUploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import standin.verify.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class AppExceptionTest {

    @Test
    public void anUncaughtExceptionUploadsItsReportWithTheSavedLog() throws Exception {
        VerifyServer server = StandIn.server();
        // The server lives for the whole run, so reports from earlier tests are skipped by
        // remembering the count before this one.
        int before = server.reports().size();
        LogUtil.saveLog("query code success! to verify:T20261231");
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("no such ticket");
        });
        worker.start();
        // Joining ensures the uncaught-exception handling on the worker has finished before the
        // started service is looked up.
        worker.join();

        // The service is built from the intent the app queued when the exception was caught, then
        // driven through create and one start command.
        LogUploadService service = Robolectric.buildService(LogUploadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        StandIn.until(() -> shadowOf(service).isStoppedBySelf()); // the upload runs off the main thread
        List<String> reports = server.reports();
        assertEquals(before + 1, reports.size());
        // The new report is the first one after the earlier count.
        String report = reports.get(before);
        assertTrue(report, report.contains("query code success! to verify:T20261231"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: no such ticket"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "LVXIAOBAO/Log/errorlog.txt").exists());
    }
}
