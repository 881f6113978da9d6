package com.dormelio.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.extra.ExTRA;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExTRASupportTest {
	@Test
	void reportsRunTheFiltersThenReachExTRAWithListenerFields() {
		List<String> filtered = new ArrayList<String>();
		ExTRASupport.ExceptionFilter filter = new ExTRASupport.ExceptionFilter() {
			@Override
			public boolean checkException(Throwable t) {
				return t instanceof UnsupportedOperationException;
			}

			@Override
			public void processException(String where, Throwable t, String msg) {
				filtered.add(where + ":" + t.getMessage());
			}
		};
		ExTRASupport.ExceptionListener listener = ev -> ev.getExtraFields().put("caught", ev.getCatcher());
		ExTRASupport.addExceptionFilter(filter);
		ExTRASupport.addExceptionListener(listener);
		try {
			assertTrue(ExTRASupport.isExtraConfigured());
			int before = ExTRA.getReports().size();

			ExTRASupport.reportException("here", new RuntimeException(new UnsupportedOperationException("inner")), "m");
			assertEquals(List.of("here:java.lang.UnsupportedOperationException: inner"), filtered);
			assertEquals(before, ExTRA.getReports().size());

			IllegalStateException ex = new IllegalStateException("posted");
			LogSupport.exception(this, "job", ex, false, "while testing");
			List<Map<String, Object>> reports = ExTRA.getReports();
			Map<String, Object> report = reports.get(reports.size() - 1);
			assertSame(ex, report.get("exception"));
			assertEquals("ExTRASupportTest.job", report.get("where"));
			assertEquals("while testing", report.get("message"));
			assertEquals("ExTRASupportTest.job", report.get("caught"));
			assertTrue(report.containsKey("memory") && report.containsKey("details"));
		} finally {
			ExTRASupport.removeExceptionFilter(filter);
			ExTRASupport.removeExceptionListener(listener);
		}
	}
}
