package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DebugFlagTest {
	@Test
	void flagsAreSwitchedListedAndCleared() {
		System.setProperty("com.dormelio.debugFlag.test.fromProperty", "true");
		DebugFlag fromProp = DebugFlag.get("test.fromProperty");
		assertTrue(fromProp.show());

		List<Object> changes = new ArrayList<Object>();
		DebugFlag flag = DebugFlag.get("test.switched", e -> changes.add(e.getNewValue()));
		assertFalse(flag.show());
		assertTrue(DebugFlag.exists("test.switched"));
		flag.setEnabled(true);
		assertEquals(List.of(Boolean.TRUE), changes);
		assertTrue(DebugFlag.getList(false).contains("test.switched+"));

		DebugFlag.clearAll();
		assertFalse(flag.show());
		assertFalse(fromProp.show());
		assertTrue(DebugFlag.getList(true).contains("test.switched-"));
		assertFalse(DebugFlag.getList(false).contains("test.switched"));
	}
}
